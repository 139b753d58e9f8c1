package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.bus.TransactionOrder;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.job.status.ICrawlStatus;
import com.ds.apollo.er.crawler.job.status.ICrawlStatusProvider;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base class that can be inherited to provide an implementation for an
 * {@link ICrawlStrategy}.
 *
 * @param <CrawlStatusType>
 *            The type of crawl status handled by this class.
 */
@ThreadSafe
abstract class AbstractCrawlStrategy<CrawlStatusType extends ICrawlStatus> implements ICrawlStrategy,
        ICrawlStatusProvider<CrawlStatusType> {

	/**
	 * The buffer is flushed once it holds this many orders, before the next record is added, so
	 * each send carries at most 1024 orders.
	 */
	private static final int FLUSH_SIZE = 1024;

	private static final long CRAWL_PROGRESS_INCREMENT = 10000;

	/**
	 * Ids are the base followed by "_" and a counter that starts at 1. For base "t42" the ids are
	 * "t42_1", "t42_2", and so on.
	 */
	private static final class TransactionIdGenerator {
		private final String base;
		private final AtomicInteger nextTransactionCount = new AtomicInteger();

		public TransactionIdGenerator(String base) {
			this.base = Strings.requireNotNullOrEmpty(base, "baseTransactionId");
		}

		public String generateNewTransactionId() {
			int transactionNumber = nextTransactionCount.incrementAndGet();
			return base + "_" + transactionNumber;
		}
	}

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * One status per tenant, created on first initialization and kept for the lifetime of this
	 * strategy.
	 */
	private final ConcurrentMap<String, CrawlStatusType> statusCachePerTenant = new ConcurrentHashMap<>();

	public AbstractCrawlStrategy() {

	}

	@Override
	public final void crawl(CrawlContext crawlContext) {
		Objects.requireNonNull(crawlContext, "crawlContext");
		// With no tenants, no statuses are initialized and onCrawl() is never called.
		if (crawlContext.getTenants().isEmpty()) {
			// No tenant to index ? Just do nothing, for efficiency sake.
			return;
		}
		for (String tenant : crawlContext.getTenants()) {
			initializeCrawlStatus(tenant, crawlContext.getCrawlCreationTimeInEpochMilli());
		}
		onCrawl(crawlContext);
	}

	@Override
	public final Collection<ICrawlStatus> getCrawlStatuses() {
		return Collections.unmodifiableCollection(statusCachePerTenant.values());
	}

	protected abstract void onCrawl(CrawlContext crawlContext);

	/**
	 * Crawl records, without any specific ordering, using the specified
	 * endpoint.
	 *
	 * @param tenant
	 *            The tenant id to which records belong.
	 * @param crawlEndPoint
	 *            The endpoint into which records should be crawled.
	 * @param recordIterator
	 *            An iterator on records to crawl.
	 *
	 * @return The number of records crawled.
	 */
	protected final int crawlRecords(String tenant, final ICrawlEndPoint crawlEndPoint,
	        Iterator<? extends Record> recordIterator) {

		int count = 0;
		// Without trace logging, progress is logged every 10000 records. Example: 25000 records
		// log at 10000 and 20000, then the final summary, because 25000 < 30000.
		long nextMessage = CRAWL_PROGRESS_INCREMENT;

		IndexingOrderList orderList = new IndexingOrderList(tenant);

		while (recordIterator.hasNext()) {	

			// The size check runs before next(), so the last partial batch is sent after the loop.
			// An empty iterator sends nothing but still flushes the endpoint.
			orderList = tryFlushAndRenewOrderList(orderList, crawlEndPoint, null);

			Record record = recordIterator.next();
			++count;

			if (logger.isTraceEnabled()) {
				logger.trace("Crawled record '{}'", record.getId());
			} else if (count >= nextMessage) {
				logger.info("Crawled '{}' records...", count);
				nextMessage += CRAWL_PROGRESS_INCREMENT;
			}

			orderList.addPutRecordOrder(record);
		}

		if (orderList.size() > 0) {
			flushAndRenewOrderList(orderList, crawlEndPoint, null);
		}

		crawlEndPoint.flush();

		// This is always true unless trace logging is on. In that case nextMessage stays at 10000,
		// and the summary is skipped once 10000 or more records were crawled.
		if (count < nextMessage) {
			logger.info("Crawled '{}' records", count);
		}
		return count;
	}

	/**
	 * Crawl records, grouping them into several transactions of limited size so
	 * that each transaction is effectively executed after each group is
	 * finished.
	 *
	 * @param tenant
	 *            The tenant id to which records belong.
	 * @param crawlEndPoint
	 *            The endpoint into which records should be crawled.
	 * @param recordIterator
	 *            An iterator on records to crawl.
	 * @param currentTransactionId
	 *            The current transaction id.
	 *
	 * @return The number of records crawled.
	 */
	protected final int crawlRecordsAsTransaction(String tenant, final ICrawlEndPoint crawlEndPoint,
	        Iterator<? extends Record> recordIterator, String currentTransactionId) {

		int count = 0;
		long nextMessage = CRAWL_PROGRESS_INCREMENT;

		// The first id is taken by the initial list, so the first batch is sent as "<base>_1".
		// Every flush takes a new id for the next list.
		final TransactionIdGenerator transactionIdGenerator = new TransactionIdGenerator(currentTransactionId);
		IndexingOrderList orderList = new IndexingOrderList(tenant,
		        transactionIdGenerator.generateNewTransactionId());

		while (recordIterator.hasNext()) {	

			orderList = tryFlushAndRenewOrderList(orderList, crawlEndPoint, transactionIdGenerator);

			Record record = recordIterator.next();
			++count;

			if (logger.isTraceEnabled()) {
				logger.trace("Crawled record '{}'", record.getId());
			} else if (count >= nextMessage) {
				logger.info("Crawled '{}' records...", count);
				nextMessage += CRAWL_PROGRESS_INCREMENT;
			}

			orderList.addPutRecordOrder(record);
		}

		if (orderList.size() > 0) {
			flushAndRenewOrderList(orderList, crawlEndPoint, transactionIdGenerator);
		}

		crawlEndPoint.flush();
		return count;
	}

	@Override
	public final CrawlStatusType getCrawlStatus(String tenant) {
		return statusCachePerTenant.get(tenant);
	}

	@Override
	public final void initializeCrawlStatus(String tenant, long creationTimeInEpochMilli) {
		// A second initialization for the same tenant keeps the first status and its creation
		// time.
		statusCachePerTenant.computeIfAbsent(tenant, t -> createCrawlStatus(tenant, creationTimeInEpochMilli));
	}

	protected abstract CrawlStatusType createCrawlStatus(String tenant, long creationTimeInEpochMilli);

	private static final IndexingOrderList flushAndRenewOrderList(IndexingOrderList indexingOrderList,
	        ICrawlEndPoint crawlEndPoint, TransactionIdGenerator transactionIdGenerator) {
		IndexingOrderList newOrderList = null;
		// If the endpoint is unreachable, this throws before anything is sent. A send failure also
		// propagates, which ends the crawl loop.
		crawlEndPoint.assertReachable();
		try {
			// In transaction mode the whole batch is wrapped in a single TransactionOrder.
			// Otherwise the list itself is sent as the orders.
			if (indexingOrderList.getTransactionId() != null) {
				crawlEndPoint.sendIndexingOrders(Arrays.asList(new IIndexingOrder[] {
						new TransactionOrder(
						indexingOrderList.getTenant(), indexingOrderList.getTransactionId(),
						indexingOrderList.getOrders())}));
			} else {
				crawlEndPoint.sendIndexingOrders(indexingOrderList);
			}
		} finally {
			if (transactionIdGenerator != null) {
				newOrderList = new IndexingOrderList(indexingOrderList.getTenant(),
						transactionIdGenerator.generateNewTransactionId());
			} else {
				newOrderList = new IndexingOrderList(indexingOrderList.getTenant());
			}
		}
		return newOrderList;
	}

	private static final IndexingOrderList tryFlushAndRenewOrderList(IndexingOrderList indexingOrderList,
	        ICrawlEndPoint crawlEndPoint, TransactionIdGenerator transactionIdGenerator) {
		if (indexingOrderList.size() >= FLUSH_SIZE) {
			indexingOrderList = flushAndRenewOrderList(indexingOrderList, crawlEndPoint, transactionIdGenerator);
		}
		return indexingOrderList;
	}

}
