package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.db.IRecordsPromise;

import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Thread safe queue.
 */
@ThreadSafe
class TransactionPromiseQueue {

    /**
     * End-of-stream marker. Its getters throw, so consumers must check isPoison() before reading a
     * taken promise. Cancelling it does nothing.
     */
    private static final class Poison implements ITransactionPromise {

        @Override
        public Map<String, ITransactionEvent> getEvents() {

            throw new UnsupportedOperationException("poison");
        }

        @Override
        public List<IRecordsPromise> getRecordsPromises() {

            throw new UnsupportedOperationException("poison");
        }

        @Override
        public String getTenant() {

            throw new UnsupportedOperationException("poison");
        }

        @Override
        public String getTransactionId() {

            throw new UnsupportedOperationException("poison");
        }

        @Override
        public Instant getTransactionInstant() {

            throw new UnsupportedOperationException("poison");
        }

        @Override
        public String getOriginatorId() {

            throw new UnsupportedOperationException("poison");
        }

        @Override
        public void cancel() {

        }

        @Override
        public void cancel(String reason) {

        }
    }

    private static final ITransactionPromise POISON = new Poison();

    /**
     * Capacity is measured in events summed over queued promises, not in promises.
     */
    private final int maxNbEventsCapacity;

    private final ReentrantLock nbEventsLock = new ReentrantLock();

    private final Condition nbEventsCondition = nbEventsLock.newCondition();

    private int nbEvents;

    private final BlockingQueue<ITransactionPromise> queue;

    /**
     *
     * @param maxNbEventsCapacity
     */
    public TransactionPromiseQueue(int maxNbEventsCapacity) {

        // Clamped so that zero or negative values still allow progress.
        this.maxNbEventsCapacity = Math.max(1, maxNbEventsCapacity);
        this.nbEvents = 0;
        this.queue = new LinkedBlockingQueue<>();
    }

    public boolean isPoison(ITransactionPromise promise) {

        // Poison does not override equals, so only the single POISON instance matches.
        return POISON.equals(promise);
    }

    public void poison() throws InterruptedException {

        // Poison skips the capacity wait and the event count, so it can always be queued.
        put(POISON);
    }

    /**
     * Add {@code promise} to the queue waiting for results. If the queue is full, the thread will be blocked until
     * space is available
     *
     * @param promise
     *            promise to be added to the queue
     *
     * @throws InterruptedException
     *             If interrupted while waiting
     * @throws NullPointerException
     *             if {@code promise} is {@code null}
     */
    public void put(ITransactionPromise promise) throws InterruptedException {

        nbEventsLock.lock();

        try {

            // The wait is only while the count strictly exceeds the maximum, so a promise is
            // admitted whatever its size. With a maximum of 10 and a count of 10, a 50-event
            // promise still enters and the count becomes 60.
            if (!isPoison(promise)) {

                // if there is no free space left
                while (nbEvents > maxNbEventsCapacity) {
                    nbEventsCondition.await();
                }

                nbEvents += promise.getEvents().size();
            }

            // The backing queue is unbounded, so this never blocks while the lock is held.
            queue.put(promise);

        } finally {
            nbEventsLock.unlock();
        }
    }

    /**
     * Retrieves and removes the head of the queue, waiting if necessary until {@code promise} becomes available.
     *
     * @return the promise on the head of the queue
     *
     * @throws InterruptedException
     *             if interrupted while waiting
     */
    public ITransactionPromise take() throws InterruptedException {

        // Taken outside the lock so that producers are not blocked while a consumer waits.
        ITransactionPromise promise = queue.take();

        if (!isPoison(promise)) {

            nbEventsLock.lock();

            try {

                nbEvents -= promise.getEvents().size();

                // signal the new free space to waiting producers
                nbEventsCondition.signalAll();

            } finally {
                nbEventsLock.unlock();
            }
        }

        return promise;
    }

    public Iterator<ITransactionPromise> iterator() {

        // Weakly consistent iterator over the backing queue. It may include the poison.
        return queue.iterator();
    }
}
