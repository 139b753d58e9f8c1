/*
 * Runs the transaction event processor over the event monitor transactions of the database stub.
 * Before each test the bundled JSON database is copied into a temporary folder and the stub is
 * pointed at the copy, so the edits made here stay local to the test. changeThenLoadTransactions
 * creates the event monitor, edits the copy, lists the resulting transactions in id order and
 * loads them with their records. process then visits each event into an order list and reduces
 * every order to a short text that the tests compare.
 */
package com.ds.apollo.er.crawler.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.bus.DeleteDataModelClassOrder;
import com.ds.apollo.er.crawler.bus.DeleteRecordOrder;
import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.bus.PutDataModelClassOrder;
import com.ds.apollo.er.crawler.bus.PutRecordOrder;
import com.ds.apollo.er.crawler.db.RecordDataLoaderService;
import com.ds.apollo.er.crawler.db.event.CloseableLoadedTransactionIterator;
import com.ds.apollo.er.crawler.db.event.LoadedTransaction;
import com.ds.apollo.er.crawler.db.event.StdEventMonitorManager;
import com.ds.apollo.er.crawler.db.event.TransactionDetails;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The transactions of the ENOVIA stand-in's event monitor (src/test/resources/enovia-test-db.json), loaded as the
 * incremental crawl loads them, turned into indexing orders.
 */
class TransactionEventProcessorTest
{
    private static final String TENANT = "T1";
    /**
     * Name of the event monitor created on the tenant and then used to list its transactions.
     */
    private static final String MONITOR = "ERCrawler";

    @TempDir
    Path dir;

    private Path dataFile;

    @BeforeEach
    void setUp() throws Exception
    {
        this.dataFile = this.dir.resolve("enovia-db.json");
        try (InputStream in = getClass().getResourceAsStream("/enovia-test-db.json"))
        {
            Files.copy(in, this.dataFile);
        }
        // Points the stub at the fresh copy through this system property, so each test starts from
        // the unedited data.
        System.setProperty("enovia.stub.db", this.dataFile.toString());
    }

    /**
     * A changed business object becomes a put of its loaded record, a removed one a delete; a changed or removed type
     * also becomes, ahead of the other orders, a put or delete of its data model class.
     */
    @Test
    void eventsBecomeOrdersWithDataModelClassesFirst() throws Exception
    {
        final List<String> orders = new ArrayList<>();
        for (LoadedTransaction transaction : changeThenLoadTransactions())
        {
            // Each transaction gets a processor built from its own loaded records, so its put
            // events find the record they need.
            orders.addAll(process(new TransactionEventProcessor(transaction.getRecords()), transaction));
        }

        // Only the first two orders are compared as a set: the two class orders must lead, in
        // either order.
        assertEquals(Set.of("DELETE CLASS er.bo.`Document`", "PUT CLASS er.bo.`Part`"),
                     Set.copyOf(orders.subList(0, 2)));
        assertEquals(Set.of("DELETE CLASS er.bo.`Document`", "PUT CLASS er.bo.`Part`",
                            "PUT BUSINESS_OBJECT_TYPE T.Part Part", "DELETE BUSINESS_OBJECT_TYPE T.Document T.Document",
                            "PUT BUSINESS_OBJECT PID-P2 P2", "DELETE BUSINESS_OBJECT PID-D1 2.1"),
                     Set.copyOf(orders));
        // Six orders against six distinct descriptions means that no order is produced twice.
        assertEquals(6, orders.size());
    }

    /**
     * Without their loaded records, the put events give no order and count as loading failures; deletes still go.
     */
    @Test
    void putEventsWhoseRecordIsNotLoadedAreCountedAndSkipped() throws Exception
    {
        // An empty record map, so every put event misses its record. The one processor is reused
        // over all transactions, so its counters add up across them.
        final TransactionEventProcessor processor = new TransactionEventProcessor(Map.of());
        final List<String> orders = new ArrayList<>();
        for (LoadedTransaction transaction : changeThenLoadTransactions())
        {
            orders.addAll(process(processor, transaction));
        }

        assertEquals(Set.of("DELETE CLASS er.bo.`Document`", "DELETE BUSINESS_OBJECT_TYPE T.Document T.Document",
                            "DELETE BUSINESS_OBJECT PID-D1 2.1"),
                     Set.copyOf(orders));
        // The two put events, P2 and the Part type, had no record. The four events are those two
        // plus the removals of D1 and the Document type.
        assertEquals(2, processor.getNbPutRecordLoadingFailure());
        assertEquals(4, processor.getNbEvents());
    }

    /**
     * As the incremental crawl does: every event of the transaction visited into the transaction's order list.
     */
    private static List<String> process(TransactionEventProcessor processor, LoadedTransaction transaction)
    {
        // Orders are collected per transaction under the tenant and the transaction's id.
        final IndexingOrderList list = new IndexingOrderList(TENANT, transaction.getTransactionId());
        transaction.getEvents().values().forEach(event -> event.accept(processor, list));
        return list.getOrders().stream().map(TransactionEventProcessorTest::describe).collect(Collectors.toList());
    }

    private List<LoadedTransaction> changeThenLoadTransactions() throws Exception
    {
        final TenantDatabaseContextFactory factory = new TenantDatabaseContextFactory("localhost", "crawler",
                                                                                      "crawler-pwd", null, false);
        final StdEventMonitorManager manager = new StdEventMonitorManager();
        try (TenantDatabaseContext context = factory.makeContext(TENANT);
             RecordDataLoaderService loader = new RecordDataLoaderService(
                 factory, ERCrawlerConstants.Crawler.DEFAULT_SELECTABLE_SETS, 1, false))
        {
            // The monitor is created before the copy is edited, so the edits below come after it
            // and are what it lists as transactions.
            manager.createEventMonitor(context, MONITOR, ERCrawlerConstants.Crawler.EventMonitor.SUPPORTED_EVENT_TYPES);

            // P2 changes, D1 and the Document type are removed, the Part type changes
            final JsonObject data = JsonParser.parseString(Files.readString(this.dataFile, StandardCharsets.UTF_8))
                .getAsJsonObject();
            final JsonObject tenant = data.getAsJsonObject("tenants").getAsJsonObject(TENANT);
            // Entry 1 is edited before entry 2 is removed, so the removal cannot shift the edited
            // entry.
            tenant.getAsJsonArray("businessobjects").get(1).getAsJsonObject().getAsJsonObject("attributes")
                .addProperty("Weight", "0.3");
            tenant.getAsJsonArray("businessobjects").remove(2);
            // The same order for types: type 0 is edited before type 1 is removed.
            tenant.getAsJsonObject("admin").getAsJsonArray("type").get(0).getAsJsonObject()
                .addProperty("description", "A manufactured part");
            tenant.getAsJsonObject("admin").getAsJsonArray("type").remove(1);
            // The edited JSON replaces the copy that the stub reads.
            Files.writeString(this.dataFile, data.toString(), StandardCharsets.UTF_8);

            // Transactions are sorted by id so they are loaded and processed in that order. Any
            // two sharing an id would collapse into one.
            final TreeSet<TransactionDetails> details = new TreeSet<>(
                Comparator.comparing(TransactionDetails::getTransactionId));
            details.addAll(manager.listTransactions(context, MONITOR));
            final List<LoadedTransaction> transactions = new ArrayList<>();
            // Every tenant name resolves to this test's single context, and records are loaded
            // through the loader opened above.
            try (CloseableLoadedTransactionIterator iterator = new CloseableLoadedTransactionIterator(
                LoggerFactory.getLogger(getClass()), "test-crawl", details, manager, name -> context, loader, 10))
            {
                iterator.forEachRemaining(transactions::add);
            }
            // The loaded transactions are returned after the iterator, context and loader are
            // closed, and the tests read their events and records afterwards.
            return transactions;
        }
    }

    /**
     * Reduces an order to its operation, kind and identifiers. Class orders show the class
     * identifier, record puts add the record's name, and record deletes add the record object id,
     * e.g. "DELETE BUSINESS_OBJECT PID-D1 2.1".
     */
    private static String describe(IIndexingOrder order)
    {
        if (order instanceof PutDataModelClassOrder)
        {
            return "PUT CLASS " + order.getIdentifier();
        }
        if (order instanceof DeleteDataModelClassOrder)
        {
            return "DELETE CLASS " + order.getIdentifier();
        }
        if (order instanceof PutRecordOrder)
        {
            final PutRecordOrder put = (PutRecordOrder) order;
            return "PUT " + put.getRecord().getKind() + " " + put.getIdentifier() + " "
                + put.getRecord().getAttributeValue("name");
        }
        // Any order that is none of the three types above is treated as a record delete, and any
        // other type would fail this cast.
        final DeleteRecordOrder delete = (DeleteRecordOrder) order;
        return "DELETE " + delete.getRecordKind() + " " + delete.getIdentifier() + " " + delete.getRecordObjectId();
    }
}
