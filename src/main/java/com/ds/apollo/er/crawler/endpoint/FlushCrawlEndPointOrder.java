/*
 * Asks one worker to flush its end point; the shared latch is sized to the worker count, so the
 * caller can wait until every worker has flushed.
 */
package com.ds.apollo.er.crawler.endpoint;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

public class FlushCrawlEndPointOrder implements ICrawlEndPointOrder {

    private final CountDownLatch doneSignal;

    public FlushCrawlEndPointOrder(CountDownLatch doneSignal) {
        this.doneSignal = Objects.requireNonNull(doneSignal, "doneSignal");
    }

    public CountDownLatch getDoneSignal() {
        return doneSignal;
    }

    @Override
    public <P, R> R accept(ICrawlEndPointOrderVisitor<P, R> v, P p) throws InterruptedException {
        return v.visit(this, p);
    }
}
