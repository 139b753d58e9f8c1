package com.ds.apollo.er.crawler.endpoint.dfs;

import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.annotation.concurrent.NotThreadSafe;
import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.bus.TransactionOrder;
import com.ds.apollo.er.crawler.db.event.TransactionStatusManager;
import com.ds.apollo.er.crawler.dfs.CloseableDataFactoryClient;
import com.ds.apollo.er.crawler.endpoint.AbstractCrawlEndPoint;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPointEventListener;
import com.ds.apollo.er.crawler.endpoint.MutableCrawlEndPointStats;
import com.ds.apollo.er.crawler.endpoint.SentTransactionRegistrant;
import com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model.Event;
import com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model.Notifications;
import com.ds.apollo.er.crawler.util.ICASCookiesProvider;
import com.ds.apollo.er.crawler.util.ObjectMapper;
import com.ds.apollo.er.crawler.util.Strings;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;

/**
 * Data Factory crawl end point.
 *
 */
@ThreadSafe
public class DFSCrawlEndPoint
    extends AbstractCrawlEndPoint {

    /**
     * Serializer used to pre-compute indexing order size in bytes.
     */
    private static final ObjectMapper JSON_OBJECT_MAPPER = new ObjectMapper( // pretty mode is only helpful for debugging
        false);

    /**
     * Max number of consecutive send errors before closing client end point.
     */
    private static final int MAX_CONSECUTIVE_SEND_ERRORS = 5;

    /**
     * Max ingest number of events in DFS.
     */
    private static final int MAX_INGEST_EVENTS = 50000;

    /**
     * Max ingest data size on DFS.
     */
    private static final long MAX_INGEST_EVENTS_SIZE_IN_BYTES = 400_000_000L;

    /**
     * Last ping instant reference. May be null if never performed.
     */
    private final AtomicReference<Instant> lastPingInstantRef = new AtomicReference<>(null);

    /**
     * Thread-local indexing order serializer used to create events.
     */
    private static final ThreadLocal<IndexingOrderEventSerializer> LOCAL_INDEXING_ORDER_SERIALIZER = new ThreadLocal<IndexingOrderEventSerializer>() {

        // Each thread gets its own serializer, so serialization needs no locking.
        @Override
        protected IndexingOrderEventSerializer initialValue() {
            return new IndexingOrderEventSerializer();
        }

    };

    /**
     * Local thread orders events buffer.
     */
    private static final ThreadLocal<OrdersEventsBuffer> LOCAL_ORDERS_EVENTS_BUFFER = new ThreadLocal<OrdersEventsBuffer>() {

        // The buffer is static and per thread, so one buffer serves every DFSCrawlEndPoint
        // instance used on that thread, and only that thread's flush() sends it.
        @Override
        protected OrdersEventsBuffer initialValue() {
            return new OrdersEventsBuffer();
        }

    };

    /**
     * Closeable data factory client.
     */
    private final CloseableDataFactoryClient dataFactoryClient;

    /**
     * Index unit ID.
     */
    private final String indexUnitId;

    /**
     * Mutable end point stats.
     */
    private final MutableCrawlEndPointStats endPointStats = new MutableCrawlEndPointStats();

    /**
     * DFS crawl end point buffer max size.
     */
    private final int maxEventsBufSize;

    /**
     * Delegates with a null SSL context.
     */
    public DFSCrawlEndPoint(final String indexUnitName, final URL dataFactoryApiUrl, final String apiLoginName, final String apiPassword) {
        this(indexUnitName, dataFactoryApiUrl, apiLoginName, apiPassword, null);
    }

    public DFSCrawlEndPoint(final String indexUnitName, final URL dataFactoryApiUrl, final String apiLoginName, final String apiPassword, final SSLContext sslContext) {
        super();
        Strings.requireNotNullOrEmpty(indexUnitName, "indexUnitName");
        this.dataFactoryClient = new CloseableDataFactoryClient(dataFactoryApiUrl, apiLoginName, apiPassword, sslContext);
        // The index unit ID is resolved once from the name and reused for every ingest call.
        this.indexUnitId = dataFactoryClient.getIndexUnitId(indexUnitName);
        // Read once at construction; later changes to the variable do not affect this instance.
        this.maxEventsBufSize = CrawlerVariable.IntVariable.DFS_CRAWL_END_POINT_MAX_EVENTS_BUF_SIZE.getValue();
    }

    public DFSCrawlEndPoint(final String indexUnitName, final URL dataFactoryApiV1Url, final URL dataFactoryApiV2Url, final String apiLoginName, final String apiPassword) {
        this(indexUnitName, dataFactoryApiV1Url, dataFactoryApiV2Url, apiLoginName, apiPassword, null);
    }

    /**
     * Cookie-based variant: the cookies provider is required and no SSL context is passed.
     */
    public DFSCrawlEndPoint(final String indexUnitName, final URL dataFactoryApiUrl, final ICASCookiesProvider casCookiesProvider) {
        super();
        Strings.requireNotNullOrEmpty(indexUnitName, "indexUnitName");
        Objects.requireNonNull(casCookiesProvider, "casCookiesProvider");
        this.dataFactoryClient = new CloseableDataFactoryClient(dataFactoryApiUrl, casCookiesProvider, null);
        this.indexUnitId = dataFactoryClient.getIndexUnitId(indexUnitName);
        this.maxEventsBufSize = CrawlerVariable.IntVariable.DFS_CRAWL_END_POINT_MAX_EVENTS_BUF_SIZE.getValue();
    }

    public DFSCrawlEndPoint(final String indexUnitName, final URL dataFactoryApiV1Url, final URL dataFactoryApiV2Url, final String apiLoginName,
        final String apiPassword, final SSLContext sslContext) {
        super();
        Strings.requireNotNullOrEmpty(indexUnitName, "indexUnitName");
        this.dataFactoryClient = new CloseableDataFactoryClient(dataFactoryApiV1Url, dataFactoryApiV2Url, apiLoginName, apiPassword, sslContext);
        this.indexUnitId = dataFactoryClient.getIndexUnitId(indexUnitName);
        this.maxEventsBufSize = CrawlerVariable.IntVariable.DFS_CRAWL_END_POINT_MAX_EVENTS_BUF_SIZE.getValue();
    }

    @Override
    public String toDebugString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getSimpleName());
        sb.append(" [dataFactoryApiUrl='");
        sb.append(dataFactoryClient.getDataFactoryApiUrl().toExternalForm());
        sb.append("']");
        return sb.toString();
    }

    @Override
    public void flush() {
        if (logger.isTraceEnabled()) {
            logger.trace("flush");
        }
        // Only the calling thread's buffer is flushed; orders buffered by other threads wait for
        // their own flush.
        final OrdersEventsBuffer ordersEventsBufer = LOCAL_ORDERS_EVENTS_BUFFER.get();
        // send order events if we have any
        if (ordersEventsBufer.getEvents().size() > 0) {
            // clone orders list, then recycle orders/events buffer for current thread
            final List<IndexingOrderWithTransactionStatusManager> ordersCopy = new ArrayList<>(ordersEventsBufer.getOrders());
            final List<Event> eventsCopy = new ArrayList<>(ordersEventsBufer.getEvents());
            // The buffer is recycled before any ingest call, so events of a failed chunk are not
            // kept for a later flush; they are only reported to listeners as failures.
            ordersEventsBufer.recycle();
            // spread events into chunks
            final AtomicInteger sentChunksCounter = new AtomicInteger(0);
            // One counter is shared by all chunks of this flush; orders are registered and
            // reported as sent only once every chunk has succeeded.
            final List<Chunk> chunks = chunkEvents(eventsCopy);
            for (int i = 0; i < chunks.size(); i++) {
                final Chunk chunk = chunks.get(i);
                if (logger.isTraceEnabled()) {
                    // A separate pretty-printing mapper is used only for trace output; an event
                    // that fails to serialize is logged as an empty string.
                    final ObjectMapper tempObjectMapper = new ObjectMapper(true);
                    logger.trace("Send chunk '{}':{}{}", i, System.lineSeparator(),
                        chunk.getOrderEvents().stream().map(event -> {
                            try {
                                return tempObjectMapper.serialize(event);
                            } catch (final IOException ignoredException) {
                                return "";
                            }
                        }).collect(Collectors.joining(System.lineSeparator())));
                }
                // Every chunk callback gets the full order list of this flush, not only the orders
                // whose events are in the chunk, so one failed chunk reports a failure for all of
                // them.
                final ChunkSendCallback chunkSendCallback = new ChunkSendCallback(logger, dataFactoryClient, ordersCopy, i, chunks.size(), chunk.getSizeInBytes(),
                    sentChunksCounter, endPointStats, eventListeners);
                try {
                    // Chunks are sent one after another on the calling thread; a failed chunk does
                    // not stop the remaining ones from being sent.
                    final Notifications notifications = dataFactoryClient.getIndexUnitApi().ingest(indexUnitId, chunk.getOrderEvents());
                    chunkSendCallback.onCompletion(notifications);
                } catch (final Exception e) {
                    chunkSendCallback.onFailure(e);
                }
            }
        }
    }

    @Override
    public boolean isReachable() {
        boolean retValue = super.isReachable();
        if (retValue) {
            // A ping runs at most once every five minutes. toMinutes() truncates, so 4 min 59 s
            // counts as 4 and the ping is skipped.
            final Instant lastPingTime = lastPingInstantRef.get();
            // perform a ping when endpoints has never pinged or last ping was at least five minutes ago
            if ((lastPingTime == null) || (Duration.between(lastPingTime, Instant.now()).toMinutes() >= 5)) {
                try {
                    dataFactoryClient.healthCheck();
                    lastPingInstantRef.set(Instant.now());
                } catch (final Exception e) {
                    lastPingInstantRef.set(Instant.now()); // record the ping instant on failure too
                    // The failure instant is recorded too, so a failed health check also waits
                    // five minutes before the next ping.
                    retValue = false;
                    // change state as not reachable
                    this.setAsNotReachable();
                }
            }
        }
        return retValue;
    }

    @Override
    protected void onClose()
        throws IOException {
        dataFactoryClient.close();
    }

    @Override
    protected void sendIndexingOrder(final IIndexingOrder indexingOrder, final TransactionStatusManager transactionStatusManager) {
        if (logger.isTraceEnabled()) {
            logger.trace("sendIndexingOrder()");
        }
        // Stays null when serialization throws; the order then takes the no-event branch below and
        // its transactions are registered as sent.
        List<Event> orderEvents = null;
        try {
            // serialize order events
            orderEvents = LOCAL_INDEXING_ORDER_SERIALIZER.get().serialize(indexingOrder);
        } catch (final RuntimeException e) {
            logger.error("Failed to serialize order {{}{}{}}", System.lineSeparator(), indexingOrder.toString(), System.lineSeparator(), e);
        }
        // if we have no event to send, either it failed to serialize, or it contained no event
        if ((orderEvents != null) && (orderEvents.size() > 0)) {
            if (logger.isTraceEnabled()) {
                logger.trace("Serialized order '{}':{}{}", indexingOrder.getIdentifier(), System.lineSeparator(),
                    orderEvents.stream().map(event -> event.toString()).collect(Collectors.joining(",")));
            }
            // get thread local orders events buffer, and addd current order events
            final OrdersEventsBuffer ordersEventsBuffer = LOCAL_ORDERS_EVENTS_BUFFER.get();
            ordersEventsBuffer.add(new IndexingOrderWithTransactionStatusManager(indexingOrder, transactionStatusManager), orderEvents);
            // The threshold counts events, not orders; one large order can push the buffer well
            // past maxEventsBufSize before the flush.
            if (ordersEventsBuffer.getEvents().size() >= maxEventsBufSize) {
                this.flush();
            }

        } else {
            // if we have no event to ingest, then we must consider order as ingested
            if (transactionStatusManager != null) {
                // register each physical transaction to transaction status manager
                if ((indexingOrder instanceof TransactionOrder)) {
                    // Orders without events are registered at once, and listeners are not notified
                    // for them.
                    final TransactionOrder transactionOrder = (TransactionOrder) indexingOrder;
                    transactionOrder.getPhysicalTransactionsIds()
                        .forEach(physicalTransactionId -> transactionStatusManager.registerSentTransaction(indexingOrder.getTenant(), physicalTransactionId));
                }
            }
        }
    }

    /**
     * spread events into chunks before sending to dfs.
     * @param events order events to be sent to DFS
     * @return list of chunks, split so as to stay below 400000000 bytes and 50000 events per ingest (a single larger event gets its own chunk)
     */
    private static final List<Chunk> chunkEvents(final List<Event> events) {
        // Events are split in input order. A new chunk starts when the current one holds 50,000
        // events, or is non-empty and the event would bring it to 400,000,000 bytes: with
        // 399,999,000 bytes held, a 1,000-byte event starts a new chunk. An event that fails to
        // serialize counts as 0 bytes. Empty input gives an empty list.
        final List<Chunk> eventsChunkList = new ArrayList<>();
        long totalChunkSizeInBytes = 0;
        List<Event> currentOrderEvents = new ArrayList<>();
        for (final Event event : events) {
            // Zero-byte events leave the total at 0, so a run of them is split by event count
            // only.
            int eventSizeInBytes = 0;
            try {
                eventSizeInBytes = JSON_OBJECT_MAPPER.serializeAsBytes(event).length;
            } catch (final IOException e) {
                // size counted as zero
            }
            // create a new chunk for current child, if adding this child will exceed max total size or max number of events
            if (((totalChunkSizeInBytes > 0) && ((totalChunkSizeInBytes + eventSizeInBytes) >= MAX_INGEST_EVENTS_SIZE_IN_BYTES))
                || (currentOrderEvents.size() >= MAX_INGEST_EVENTS)) {
                // push current ingest
                eventsChunkList.add(new Chunk(currentOrderEvents, totalChunkSizeInBytes));
                // A fresh list is needed because the finished chunk keeps a reference to the old
                // one.
                currentOrderEvents = new ArrayList<>();
                totalChunkSizeInBytes = 0;
            }
            // add current event to the current chunk
            totalChunkSizeInBytes += eventSizeInBytes;
            currentOrderEvents.add(event);
        }
        // if there were some events we have not yet added to a chunk, then add current order events as final chunk
        if ((currentOrderEvents != null) && (currentOrderEvents.size() > 0)) {
            eventsChunkList.add(new Chunk(currentOrderEvents, totalChunkSizeInBytes));
            currentOrderEvents = null;
            totalChunkSizeInBytes = 0;
        }
        return eventsChunkList;
    }

    /**
     * DFS chunk, ready to be send to DFS. There may be multiple chunks for the same order.
     */
    private static final class Chunk {

        /**
         * Order events.
         */
        private final List<Event> orderEvents;

        /**
         * Sum of the individually serialized event sizes; it feeds the sent-bytes stats.
         */
        private final long sizeInBytes;

        public Chunk(final List<Event> orderEvents, final long sizeInBytes) {
            super();
            this.orderEvents = Objects.requireNonNull(orderEvents, "orderEvents");
            this.sizeInBytes = sizeInBytes;
        }

        public List<Event> getOrderEvents() {
            return orderEvents;
        }

        public long getSizeInBytes() {
            return sizeInBytes;
        }

    }

    /**
     * Manage callback response when sending order chunk.
     */
    private final class ChunkSendCallback {

        /**
         * List of indexing orders/transaction status manager whose events were part of this chunk.
         */
        private final List<IndexingOrderWithTransactionStatusManager> indexingOrders;

        /**
         * Chunk identifier, starting at 0 for sending first chunk.
         */
        private final int chunkId;

        /**
         * Total chunks to be sent for current indexing order.
         */
        private final int totalChunks;

        /**
         * Serialized chunk size in bytes.
         */
        private final long serializedChunkSizeInBytes;

        /**
         * Sent chunks counter, each callback will inrement it by one, in order to know when all chunks were sent.
         */
        private final AtomicInteger sentChunksCounter;

        public ChunkSendCallback(final Logger logger, final CloseableDataFactoryClient dataFactoryClient,
            final List<IndexingOrderWithTransactionStatusManager> indexingOrders, final int chunkId, final int totalChunks, final long serializedChunkSizeInBytes,
            final AtomicInteger sentChunksCounter, final MutableCrawlEndPointStats endPointStats, final Set<ICrawlEndPointEventListener> eventListeners) {
            super();
            this.indexingOrders = Objects.requireNonNull(indexingOrders, "indexingOrders");
            this.chunkId = chunkId;
            this.totalChunks = totalChunks;
            this.serializedChunkSizeInBytes = serializedChunkSizeInBytes;
            this.sentChunksCounter = Objects.requireNonNull(sentChunksCounter, "sentChunksCounter");
        }

        /**
         * Only the callback that brings the success count to totalChunks registers and notifies.
         * If any chunk of the flush fails, the count never gets there and no order in the flush is
         * reported as sent. Sent bytes are still added for every successful chunk.
         */
        public void onCompletion(final Notifications notifications) {
            // reset consecutive send errors on every successful send
            endPointStats.setConsecutiveSendExceptions(0);
            if (logger.isTraceEnabled()) {
                logger.trace("Indexing orders chunk '{}/{}' sent successfully '{}'", chunkId + 1, totalChunks, indexingOrders.stream().map(order -> order.toString())
                    .collect(Collectors.joining()));
            }
            // increment succeeded sent chunks count
            if (sentChunksCounter.incrementAndGet() == totalChunks) {
                // once all chunks have been sent, register sent transactions and notify listeners
                for (final IndexingOrderWithTransactionStatusManager indexingOrder : indexingOrders) {
                    if (indexingOrder.getTransactionStatusManager() != null) {
                        // The registrant acts only on transaction orders; other orders are visited
                        // but register nothing.
                        indexingOrder.getIndexingOrder().accept(new SentTransactionRegistrant(logger, indexingOrder.getTransactionStatusManager()));
                    }
                }
                endPointStats.addSentOrders(1L);
                for (final ICrawlEndPointEventListener eventListener : eventListeners) {
                    for (final IndexingOrderWithTransactionStatusManager indexingOrder : indexingOrders) {
                        // Each listener call is isolated, so one failing listener does not keep
                        // other listeners or orders from being notified.
                        try {
                            eventListener.onIndexingOrderSent(indexingOrder.getIndexingOrder());
                        } catch (final Exception e) {
                            logger.error("An error happened while notifiying event listener of send success: '" + e.getMessage() + "'", e);
                        }
                    }
                }
            }
            endPointStats.addSentBytes(this.serializedChunkSizeInBytes);
        }

        public void onFailure(final Exception e) {
            // track consecutive errors
            final int consecutiveSendExceptions = endPointStats.addConsecutiveSendExceptionsAndGet(1);
            logger.error("An error happened while sending indexing order chunk '{}/{}': '{}' [consecutiveSendExceptions='{}']", chunkId + 1, totalChunks, e.getMessage(),
                consecutiveSendExceptions, e);
            // notify listeners of the failure for every order in this chunk
            for (final ICrawlEndPointEventListener eventListener : eventListeners) {
                for (final IndexingOrderWithTransactionStatusManager indexingOrder : indexingOrders) {
                    try {
                        eventListener.onIndexingOrderChunkSendFailure(indexingOrder.getIndexingOrder(), e);
                    } catch (final Exception eventListenerException) {
                        logger.error("An error happened while notifiying event listener of send failure: '" + eventListenerException.getMessage() + "'",
                            eventListenerException);
                    }
                }
            }
            // on too many consecutive errors, set end point as not reachable and close client
            if ((consecutiveSendExceptions >= MAX_CONSECUTIVE_SEND_ERRORS) && (!dataFactoryClient.isClosed())) {
                // The isClosed() check keeps failures after the fifth from closing the client
                // again.
                logger.error("Reached '{}' consecutive send errors, closing DFS crawl end point", MAX_CONSECUTIVE_SEND_ERRORS);
                setAsNotReachable();
                dataFactoryClient.close();
            }
        }

    }

    /**
     * Indexing order and transaction status manager tuple, necessary because a buffer may contain events of orders from different transactions.
     */
    private static final class IndexingOrderWithTransactionStatusManager {

        private final IIndexingOrder indexingOrder;

        private final TransactionStatusManager transactionStatusManager;

        public IndexingOrderWithTransactionStatusManager(final IIndexingOrder indexingOrder, final TransactionStatusManager transactionStatusManager) {
            super();
            this.indexingOrder = Objects.requireNonNull(indexingOrder, "indexingOrder");
            // May be null; then no transaction is registered for this order once its chunks
            // succeed.
            this.transactionStatusManager = transactionStatusManager;
        }

        public IIndexingOrder getIndexingOrder() {
            return indexingOrder;
        }

        public TransactionStatusManager getTransactionStatusManager() {
            return transactionStatusManager;
        }

        @Override
        public String toString() {
            return indexingOrder.toString();
        }

    }

    /**
     * Buffers orders events, and recycles lists periodically.
     */
    @NotThreadSafe
    private static final class OrdersEventsBuffer {

        private List<IndexingOrderWithTransactionStatusManager> orders = new ArrayList<>();

        private List<Event> events = new ArrayList<>();

        public OrdersEventsBuffer() {
            super();
        }

        /**
         * Orders and events are appended side by side; an order's events stay contiguous, but
         * chunking splits by event and may spread them across chunks.
         */
        public void add(final IndexingOrderWithTransactionStatusManager order, final List<Event> newEvents) {
            orders.add(order);
            events.addAll(newEvents);
        }

        /**
         * Fresh lists replace the old ones instead of clearing them, so lists obtained earlier
         * through the getters keep their contents.
         */
        public void recycle() {
            this.events = new ArrayList<>();
            this.orders = new ArrayList<>();
        }

        public List<Event> getEvents() {
            return events;
        }

        public List<IndexingOrderWithTransactionStatusManager> getOrders() {
            return orders;
        }

    }

}
