/*
 * Counters that end points update as they send. LongAdder totals handle heavy concurrent writes,
 * and an AtomicInteger tracks the run of consecutive send failures, raised with
 * addConsecutiveSendExceptionsAndGet and reset with setConsecutiveSendExceptions.
 */
package com.ds.apollo.er.crawler.endpoint;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

@ThreadSafe
public class MutableCrawlEndPointStats implements ICrawlEndPointStats {

    private final LongAdder totalSentOrders = new LongAdder();
    private final LongAdder totalSentBytes = new LongAdder();
    private final AtomicInteger totalConsecutiveSendExceptions = new AtomicInteger();

    public void addSentOrders(long delta) {
        totalSentOrders.add(delta);
    }

    public void addSentBytes(long delta) {
        totalSentBytes.add(delta);
    }

    /**
     * Returns the updated value; for example, 2 plus a delta of 1 returns 3.
     */
    public int addConsecutiveSendExceptionsAndGet(int delta) {
        return totalConsecutiveSendExceptions.addAndGet(delta);
    }

    public void setConsecutiveSendExceptions(int value) {
        totalConsecutiveSendExceptions.set(value);
    }

    @Override
    public long getTotalSentOrders() {
        // sum is not an atomic snapshot, so adds made during the call may be missed.
        return totalSentOrders.sum();
    }

    @Override
    public long getTotalSentBytes() {
        return totalSentBytes.sum();
    }

    public int getTotalConsecutiveSendExceptions() {
        return totalConsecutiveSendExceptions.get();
    }

}
