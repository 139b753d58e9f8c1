/*
 * Bounded blocking FIFO shared by producers and workers; each put of the single poison instance
 * stops one worker.
 */
package com.ds.apollo.er.crawler.endpoint;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;

import java.util.concurrent.ArrayBlockingQueue;

@ThreadSafe
class CrawlEndPointOrderQueue {

    /**
     * Never dispatched: its accept throws, so consumers must test isPoison first.
     */
    private static final class Poison implements ICrawlEndPointOrder {

        @Override
        public <P, R> R accept(ICrawlEndPointOrderVisitor<P, R> v, P p) {
            throw new UnsupportedOperationException("poison");
        }
    }

    private static final ICrawlEndPointOrder POISON = new Poison();

    private final ArrayBlockingQueue<ICrawlEndPointOrder> queue;

    public CrawlEndPointOrderQueue() {
        // The default capacity is twice the processor count, for example 16 on 8 processors.
        this(Runtime.getRuntime().availableProcessors() * 2);
    }

    public CrawlEndPointOrderQueue(int queueCapacity) {
        queue = new ArrayBlockingQueue<>(queueCapacity);
    }

    public boolean isPoison(final ICrawlEndPointOrder order) {
        return POISON.equals(order);
    }

    public void poison() throws InterruptedException {
        put(POISON);
    }

    public void put(ICrawlEndPointOrder order) throws InterruptedException {
        // Blocks while the queue is full, which holds producers back until a worker takes an
        // order.
        queue.put(order);
    }

    public ICrawlEndPointOrder take() throws InterruptedException {
        return queue.take();
    }
}
