/*
 * Hands record promises from producers to consumers through a bounded blocking queue, and marks
 * the end of the stream with one shared sentinel instance. put blocks while the queue is full and
 * take blocks while it is empty. A consumer tests each taken element with isPoison to detect the
 * end marker.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;

class RecordsPromiseQueue {

	/**
	 * Every getter and setter throws UnsupportedOperationException, so misusing the sentinel fails
	 * at once. useCache returns false and both cancel overloads do nothing, so code that cancels
	 * or checks the cache on every queued element can pass over it.
	 */
	private final static class Poison implements IRecordsPromise {
		@Override
		public int getId() {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public String getOriginatorId() {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public Optional<String> getTransactionId() {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public boolean mustLoadDependents() {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public List<RecordDescription> getPromisedRecords() {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public String getPromisedRecordsIdsAsString() {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public RecordKind getPromisedRecordsKind() {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public Result getResult() throws InterruptedException, ExecutionException {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public String getTenant() {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public boolean isDone() {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public boolean isSuccess() {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public void setFailure(Throwable failureCause) {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public void setSuccess(List<com.ds.apollo.er.crawler.data.Record> records,
				List<com.ds.apollo.er.crawler.data.Record> dependentRecords) {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public void setSuccess(List<com.ds.apollo.er.crawler.data.Record> records,
				List<com.ds.apollo.er.crawler.data.Record> dependentRecords, List<Throwable> exceptions) {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public boolean useCache() {
			return false; // default value
		}

		@Override
		public Instant getCreationInstant() {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public void cancel() {}

		@Override
		public void cancel(String message) {}
	}

	// the poison is not a real promise: it never resolves to a Result,
	// it only marks the end of the queue for the consumer
	private static final IRecordsPromise POISON = new Poison();

	private final ArrayBlockingQueue<IRecordsPromise> queue;

	public RecordsPromiseQueue() {
		// Capacity is twice the processor count, for example 16 slots on 8 processors.
		this(Runtime.getRuntime().availableProcessors() * 2);
	}

	public RecordsPromiseQueue(int capacity) {
		// A capacity below 1 makes ArrayBlockingQueue throw IllegalArgumentException.
		this.queue = new ArrayBlockingQueue<IRecordsPromise>(capacity);
	}

	public boolean isPoison(IRecordsPromise promise) {
		// Poison does not override equals, so this is an identity test against the single POISON
		// instance.
		return POISON.equals(promise);
	}

	public void poison() throws InterruptedException {
		// Blocks like any put while the queue is full; each call enqueues one more sentinel.
		put(POISON);
	}

	public void put(IRecordsPromise promise) throws InterruptedException {
		this.queue.put(promise);
	}

	public IRecordsPromise take() throws InterruptedException {
		return this.queue.take();
	}

	public Iterator<IRecordsPromise> iterator() {
		// Returns a weakly consistent view over pending elements, which may include the sentinel;
		// iterating removes nothing.
		return queue.iterator();
	}

}
