/*
 * Worker loop that runs on one pool thread: it takes orders from the shared queue and dispatches
 * each through a visitor to its own end point, until it takes the poison order or is interrupted.
 * A flush order makes it count down a latch shared by all workers and wait there until every
 * worker has flushed.
 */
package com.ds.apollo.er.crawler.endpoint;

import java.util.Objects;

import org.slf4j.Logger;

public class CrawlEndPointOrderExecutor implements Runnable {

    private final Logger logger;
    private final ICrawlEndPoint crawlEndPoint;
    private final CrawlEndPointOrderQueue sharedOrderQueue;

    public CrawlEndPointOrderExecutor(Logger logger, ICrawlEndPoint crawlEndPoint, CrawlEndPointOrderQueue sharedOrderQueue) {
        this.logger = Objects.requireNonNull(logger, "logger");
        this.crawlEndPoint = Objects.requireNonNull(crawlEndPoint, "crawlEndPoint");
        this.sharedOrderQueue = Objects.requireNonNull(sharedOrderQueue, "sharedOrderQueue");
    }

    @Override
    public void run() {
        final Thread t = Thread.currentThread();
        try {
            final CrawlEndPointOrderProcessor processor = new CrawlEndPointOrderProcessor();
            while (!t.isInterrupted()) {
                try {
                    ICrawlEndPointOrder order = sharedOrderQueue.take();
                    if (logger.isTraceEnabled()) {
                        logger.trace("Received '{}'", order.getClass().getSimpleName());
                    }

                    // Checked before accept, because the poison order's accept throws.
                    if (sharedOrderQueue.isPoison(order)) {
                        logger.debug(getClass().getSimpleName() + " has been poisoned");
                        return;
                    }

                    order.accept(processor,null);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that take or the latch await cleared.
                    t.interrupt();
                    logger.debug(getClass().getSimpleName() + " has been interrupted");
                    return;
                } catch (Exception e) {
                    // Other failures are logged and the loop continues, so one bad order does not
                    // stop the worker.
                    logger.error(e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private final class CrawlEndPointOrderProcessor implements ICrawlEndPointOrderVisitor<Void, Void> {

        @Override
        public Void visit(SendIndexingOrder sendIndexingOrderOrder, Void v) {
            crawlEndPoint.sendIndexingOrders(sendIndexingOrderOrder.getIndexingOrders(), sendIndexingOrderOrder.getTransactionStatusManager());
            return null;
        }

        @Override
        public Void visit(FlushCrawlEndPointOrder flushCrawlEndPointOrder, Void v) throws InterruptedException {
            crawlEndPoint.flush();
            // Waiting after the count-down keeps this worker from taking a second flush order.
            // With N flush orders and N workers, each worker therefore flushes exactly once; for
            // example, 4 workers each take one of 4 orders, and all resume when the count reaches
            // 0.
            flushCrawlEndPointOrder.getDoneSignal().countDown();
            flushCrawlEndPointOrder.getDoneSignal().await();
            return null;
        }

        @Override
        public Void visit(SendNotificationOrder sendNotificationOrder, Void v) {
            crawlEndPoint.sendNotification(sendNotificationOrder.getNotificationOrder());
            return null;
        }
    }
}
