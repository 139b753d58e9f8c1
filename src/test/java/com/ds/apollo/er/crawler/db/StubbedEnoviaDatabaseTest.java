/*
 * Copies the JSON test database into a fresh temporary directory before each test, so tests that
 * rewrite the file never affect each other. setUp sets the system property to the copy and builds
 * the context factory; every context made through context() is recorded and then closed in
 * tearDown. The tests check tenant states, date-filtered id queries, record loading by id and
 * admin record loading by name, and check that edits written to the data file come out of the
 * event monitor as a single transaction.
 */
package com.ds.apollo.er.crawler.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.event.DeleteRecordEvent;
import com.ds.apollo.er.crawler.db.event.EventMonitorManagementHelper;
import com.ds.apollo.er.crawler.db.event.ITransactionEvent;
import com.ds.apollo.er.crawler.db.event.PutRecordEvent;
import com.ds.apollo.er.crawler.db.event.StdEventMonitorManager;
import com.ds.apollo.er.crawler.db.event.Transaction;
import com.ds.apollo.er.crawler.db.event.TransactionDetails;
import com.ds.apollo.er.crawler.db.event.UnknownEventMonitorException;
import com.ds.apollo.er.crawler.db.query.IQueryTaskResultHandler;
import com.ds.apollo.er.crawler.db.query.QueryContext;
import com.ds.apollo.er.crawler.db.query.QueryTask;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.db.tenant.TenantState;
import com.ds.apollo.er.crawler.db.tenant.TenantStateFactory;
import com.ds.apollo.er.crawler.job.MqlDateTimeFilter;
import com.ds.apollo.er.crawler.job.MqlDateTimeFilter.ComparisonOperator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.ContentID;
import matrix.db.PathWithSelect;
import matrix.db.RelationshipWithSelect;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * The crawler's database code (contexts, queries, loaders, event monitors) run against the ENOVIA stand-in, on the
 * data file src/test/resources/enovia-test-db.json.
 */
class StubbedEnoviaDatabaseTest
{
    /**
     * T1 is the tenant the tests work on; the data file also holds T2, which the tests leave
     * untouched.
     */
    private static final String TENANT = "T1";
    private static final String MONITOR = "ERCrawler";

    @TempDir
    Path dir;

    private Path dataFile;
    private TenantDatabaseContextFactory factory;
    private final List<TenantDatabaseContext> contexts = new ArrayList<>();

    @BeforeEach
    void setUp() throws IOException
    {
        // Files.copy fails when the target exists; the temporary directory is new for each test,
        // so the copy always starts from the resource.
        this.dataFile = this.dir.resolve("enovia-db.json");
        try (InputStream in = getClass().getResourceAsStream("/enovia-test-db.json"))
        {
            Files.copy(in, this.dataFile);
        }
        // The property is set before the factory is built. It stays set for the rest of the JVM,
        // and each test overwrites it with the path of its own copy.
        System.setProperty("enovia.stub.db", this.dataFile.toString());
        this.factory = new TenantDatabaseContextFactory("localhost", "crawler", "crawler-pwd", null, false);
    }

    @AfterEach
    void tearDown() throws IOException
    {
        for (TenantDatabaseContext context : this.contexts)
        {
            context.close();
        }
    }

    /**
     * Tests make their contexts here rather than through the factory directly, so that tearDown
     * closes each one.
     */
    private TenantDatabaseContext context(String tenant)
    {
        TenantDatabaseContext context = this.factory.makeContext(tenant);
        this.contexts.add(context);
        return context;
    }

    @Test
    void tenantStatesTellActivityAndInitializedEventMonitor() throws Exception
    {
        TenantDatabaseContext tenantContext = context(TENANT);
        // Only T1 gets the monitor and the initialized_crawl property; T2 is left without a
        // monitor, which gives the contrast checked below.
        new StdEventMonitorManager().createEventMonitor(tenantContext, MONITOR,
                                                        ERCrawlerConstants.Crawler.EventMonitor.SUPPORTED_EVENT_TYPES);
        EventMonitorManagementHelper.addProperty(tenantContext, MONITOR, "initialized_crawl", "true");

        // The states are listed through a global-tenant context and keyed by tenant name; the
        // global tenant lists itself too.
        Map<String, TenantState> states = TenantStateFactory.make(context(ERCrawlerConstants.GLOBAL_TENANT), MONITOR)
                                                            .stream()
                                                            .collect(Collectors.toMap(TenantState::getName, s -> s));

        assertEquals(Set.of(TENANT, "T2", ERCrawlerConstants.GLOBAL_TENANT), states.keySet());
        // T1, which now has the monitor, is active and reports the initialized crawl; T2, without
        // one, is inactive and has no monitor state.
        assertTrue(states.get(TENANT).isActive());
        assertTrue(states.get(TENANT).getOptionalEventMonitorState().get().hasInitializedCrawl());
        assertFalse(states.get("T2").isActive());
        assertTrue(states.get("T2").getOptionalEventMonitorState().isEmpty());
    }

    @Test
    void idQueryFiltersOnModificationDatesAndReturnsSelects() throws Exception
    {
        TenantDatabaseContext tenantContext = context(TENANT);
        // The two bounds name different fields, modified and modified.generic. Each is turned into
        // a where clause with both of the context's date formats, and epochMilli reads the limits
        // as system-zone local times.
        String from = new MqlDateTimeFilter("modified", epochMilli("2024-01-20T00:00"),
                                            ComparisonOperator.GREATER_THAN_OR_EQUAL)
            .asMqlWhereClause(tenantContext.getDatabaseDateFormat(), tenantContext.getGenericDatabaseDateFormat());
        String to = new MqlDateTimeFilter("modified.generic", epochMilli("2024-04-01T00:00"),
                                          ComparisonOperator.LESS_THAN_OR_EQUAL)
            .asMqlWhereClause(tenantContext.getDatabaseDateFormat(), tenantContext.getGenericDatabaseDateFormat());
        // Each filter is wrapped in parentheses before the two are joined with &&, so both bounds
        // must hold.
        QueryContext query = new QueryContext.Builder()
            .withQueryWhereClause("(" + from + ") && (" + to + ")")
            .withQuerySelectStmts(ERCrawlerConstants.Crawler.getIdQuerySelectStmts(RecordKind.BUSINESS_OBJECT))
            .build(TENANT, RecordKind.BUSINESS_OBJECT);
        List<BusinessObjectWithSelect> found = new ArrayList<>();

        // The resolver returns the same tenant context for any tenant name. call() returns the
        // number of records found, while the collector keeps the result pages.
        long count = new QueryTask(LoggerFactory.getLogger(getClass()), tenant -> tenantContext, query,
                                   new BusinessObjectCollector(found)).call();

        assertEquals(2, count);
        // Keying by physicalid also checks that the ids are distinct, because toMap throws on a
        // duplicate key.
        assertEquals(Map.of("PID-P1", "Part", "PID-D1", "Document"),
                     found.stream().collect(Collectors.toMap(o -> o.getSelectData("physicalid"),
                                                             o -> o.getSelectData("type"))));
        // found.get(0) relies on the order in which the query returned the pages.
        assertEquals("FALSE", found.get(0).getSelectData("hasinvalidiov"));
    }

    @Test
    void recordsLoadByIdWithTheirSelects() throws Exception
    {
        // try-with-resources closes the loader even when an assertion inside fails.
        try (RecordDataLoaderService loader = new RecordDataLoaderService(this.factory,
                                                                          ERCrawlerConstants.Crawler.DEFAULT_SELECTABLE_SETS,
                                                                          1, false))
        {
            List<Record> records = loader.loadRecordsData(RecordKind.BUSINESS_OBJECT, TENANT,
                                                          List.of(new RecordDescription("1.1", "Part", "PID-P1", false),
                                                                  new RecordDescription("2.1", "Document", "PID-D1", false)),
                                                          false)
                                         .getResult()
                                         .getLoadedRecords();

            // Keying by name makes the test independent of the order in which records are loaded;
            // toMap throws if two records share a name.
            Map<String, Record> byName = records.stream().collect(Collectors.toMap(r -> r.getAttributeValue("name"),
                                                                                  r -> r));
            assertEquals(Set.of("P1", "D1"), byName.keySet());
            Record part = byName.get("P1");
            assertEquals("PID-P1", part.getAttributeValue("physicalid"));
            // A relationship select gives the physical id of the object connected through EBOM.
            assertEquals("PID-C1", part.getAttributeValue("from[EBOM].physicalid"));
            // The loaded modified value, written with the index formatter, must parse back to the
            // instant of the given local time in the system zone.
            assertEquals(LocalDateTime.parse("2024-03-02T16:05:06").atZone(ZoneId.systemDefault()).toInstant(),
                         Instant.from(ERCrawlerConstants.INDEX_DEFAULT_DATE_TIME_FORMATTER
                                          .parse(part.getAttributeValue("modified"))));
        }
    }

    @Test
    void adminRecordsLoadByName() throws Exception
    {
        // Admin records are looked up by name through one tenant context, using the default
        // selectable set of the business object type kind.
        List<Record> types = AdminRecordLoaderService.loadAdminRecords(
            context(TENANT), RecordKind.BUSINESS_OBJECT_TYPE,
            List.of(new RecordDescription("Part", "Part"), new RecordDescription("Document", "Document")),
            ERCrawlerConstants.Crawler.DEFAULT_SELECTABLE_SETS.getSelectableSet(RecordKind.BUSINESS_OBJECT_TYPE),
            ERCrawlerConstants.INDEX_DEFAULT_DATE_TIME_FORMATTER, Optional.empty());

        Map<String, Record> byName = types.stream().collect(Collectors.toMap(r -> r.getAttributeValue("name"), r -> r));
        assertEquals(Set.of("Part", "Document"), byName.keySet());
        assertEquals("A part", byName.get("Part").getAttributeValue("description"));
        // The attribute[Weight].id select must come back on the Part type record.
        assertEquals("A.Weight", byName.get("Part").getAttributeValue("attribute[Weight].id"));
    }

    @Test
    void dataFileChangesBecomeOneTransactionInTheEventMonitor() throws Exception
    {
        TenantDatabaseContext tenantContext = context(TENANT);
        StdEventMonitorManager manager = new StdEventMonitorManager();
        manager.createEventMonitor(tenantContext, MONITOR, ERCrawlerConstants.Crawler.EventMonitor.SUPPORTED_EVENT_TYPES);

        // P2 changes, D1 is removed, the Part type changes
        JsonObject data = JsonParser.parseString(Files.readString(this.dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        // The event monitor sees these changes only through the rewritten file; nothing else tells
        // the manager about them.
        JsonObject tenant = data.getAsJsonObject("tenants").getAsJsonObject(TENANT);
        JsonArray businessObjects = tenant.getAsJsonArray("businessobjects");
        // Index 1 is edited before index 2 is removed. Removing an element only shifts the ones
        // after it, so both indexes refer to the array as it was read.
        businessObjects.get(1).getAsJsonObject().getAsJsonObject("attributes").addProperty("Weight", "0.3");
        businessObjects.remove(2);
        tenant.getAsJsonObject("admin").getAsJsonArray("type").get(0).getAsJsonObject()
              .addProperty("description", "A manufactured part");
        Files.writeString(this.dataFile, data.toString(), StandardCharsets.UTF_8);

        List<TransactionDetails> transactions = manager.listTransactions(tenantContext, MONITOR);
        assertEquals(1, transactions.size());
        // The transaction reports four events, yet the next assertion expects three strings; the
        // set merges events that describe alike.
        assertEquals(4, transactions.get(0).getNbEvents());

        Transaction transaction = manager.loadTransaction(tenantContext, MONITOR, transactions.get(0).getTransactionId());
        // The changed P2 shows up by its record id 1.2, the removed D1 by its physical id, and the
        // type by its name.
        assertEquals(Set.of("PUT BUSINESS_OBJECT 1.2", "DELETE BUSINESS_OBJECT PID-D1", "PUT BUSINESS_OBJECT_TYPE Part"),
                     transaction.getEvents().stream().map(StubbedEnoviaDatabaseTest::describe).collect(Collectors.toSet()));

        // Purging by the listed transaction id must leave no transaction in the monitor.
        manager.purgeTransactions(tenantContext, MONITOR, Set.of(transactions.get(0).getTransactionId()));
        assertEquals(0, manager.countTransactions(tenantContext, MONITOR));
    }

    @Test
    void addingAnExistingEventMonitorIsRefused() throws Exception
    {
        TenantDatabaseContext tenantContext = context(TENANT);
        StdEventMonitorManager manager = new StdEventMonitorManager();
        Set<String> eventTypes = ERCrawlerConstants.Crawler.EventMonitor.SUPPORTED_EVENT_TYPES;

        // A second create with the same name returns false instead of throwing, and the first
        // monitor is kept.
        assertTrue(manager.createEventMonitor(tenantContext, MONITOR, eventTypes));
        assertFalse(manager.createEventMonitor(tenantContext, MONITOR, eventTypes));
    }

    @Test
    void readingAMissingEventMonitorFails()
    {
        TenantDatabaseContext tenantContext = context(TENANT);

        // No monitor was created in this test, and the data file is a fresh copy, so the monitor
        // name is unknown to the manager.
        assertThrows(UnknownEventMonitorException.class,
                     () -> new StdEventMonitorManager().listTransactions(tenantContext, MONITOR));
    }

    /**
     * Any event that is not a put is cast to a delete; these tests expect only those two event
     * kinds.
     */
    private static String describe(ITransactionEvent event)
    {
        if (event instanceof PutRecordEvent)
        {
            return "PUT " + ((PutRecordEvent) event).getRecordKind() + " " + ((PutRecordEvent) event).getRecordId();
        }
        DeleteRecordEvent delete = (DeleteRecordEvent) event;
        return "DELETE " + delete.getRecordKind() + " " + delete.getRecordExternalId();
    }

    private static long epochMilli(String localDateTime)
    {
        // Reads a local date-time in the system zone, the same zone the loader test uses to check
        // modified, and returns epoch milliseconds.
        return LocalDateTime.parse(localDateTime).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Keeps the business objects found by a query.
     */
    private static final class BusinessObjectCollector implements IQueryTaskResultHandler
    {
        /**
         * The list belongs to the test and is filled in place, so the results can be read after
         * call() returns.
         */
        private final List<BusinessObjectWithSelect> found;

        BusinessObjectCollector(List<BusinessObjectWithSelect> found)
        {
            this.found = found;
        }

        @Override
        public void onNewBusinessObjectResultPage(List<BusinessObjectWithSelect> records)
        {
            // Only business object pages are kept, since the query covers business objects; the
            // other callbacks ignore their pages.
            this.found.addAll(records);
        }

        @Override
        public void onNewConnectionResultPage(List<RelationshipWithSelect> records)
        {
        }

        @Override
        public void onNewPathResultPage(List<PathWithSelect> records)
        {
        }

        @Override
        public void onNewAdminResultPage(RecordKind recordKind, List<Record> records)
        {
        }

        @Override
        public void onNewSearchIndexConfigResultPage(List<Record> records)
        {
        }

        @Override
        public void onNewBusinessObjectContentIdResultPage(List<ContentID> records)
        {
        }

        @Override
        public void onNewConnectionContentIdResultPage(List<ContentID> records)
        {
        }

        @Override
        public void onNewPathContentIdResultPage(List<ContentID> records)
        {
        }

        /**
         * Nothing is needed at the end, because the test takes the count from the value that
         * call() returns.
         */
        @Override
        public void onEnd(long recordCount)
        {
        }
    }
}
