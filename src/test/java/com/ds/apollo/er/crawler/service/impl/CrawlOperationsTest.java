/*
 * Tests a crawler web service by posting JSON to its crawl API over HTTP, and checks each answer
 * against figures counted directly from a JSON data file. The start method copies that file into a
 * temporary folder, points a system property at the copy, parses its "global" object for the
 * expected counts, and starts the server. The stop method closes the server and restores the
 * property. Each test registers an activity of its own, then starts crawls and polls job or tenant
 * statuses until a condition holds or a timeout passes. The post and error helpers assert the HTTP
 * status before returning the body, so an unexpected answer fails the test at the call.
 */
package com.ds.apollo.er.crawler.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.common.hash.Hashing;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Every crawl operation of the Crawl API v2 over HTTP, the service started on-premise on a copy of the ENOVIA
 * stand-in's test data file (its tenant "global"), each operation group on an activity of its own with a Void end
 * point. The expected figures are computed from the data file.
 */
class CrawlOperationsTest
{
    /**
     * Prefix of every request path; post and error append the operation name, e.g.
     * "/er-crawler/api/2/crawl/startCrawl".
     */
    private static final String API = "/er-crawler/api/2/crawl/";
    /**
     * System property carrying the path of the data file copy; it is set before the server is
     * built and restored in stop.
     */
    private static final String DB_PROPERTY = "enovia.stub.db";

    /**
     * Static, so JUnit gives all tests one shared folder; it holds the data file copy and is also
     * the server's working folder.
     */
    @TempDir
    static Path workDir;

    private static WebAppServer server;
    /**
     * The property's value before the tests, which may be null; stop puts it back.
     */
    private static String originalDb;
    /**
     * The incremental test rewrites this copy while a crawl runs and writes the original text back
     * in its finally block.
     */
    private static Path db;
    /**
     * Parsed once at start, before any rewrite, so every expected count comes from the unmodified
     * data.
     */
    private static JsonObject global;
    private static Path dataSetsRoot;

    @BeforeAll
    static void start() throws Exception
    {
        // Read before the override so stop can restore it.
        originalDb = System.getProperty(DB_PROPERTY);
        // The temporary folder is new, so the copy never collides with an existing file.
        db = Files.copy(Path.of("src/test/resources/enovia-test-db.json"), workDir.resolve("enovia-db.json"));
        global = JsonParser.parseString(Files.readString(db)).getAsJsonObject().getAsJsonObject("global");
        // Set before the server is constructed so the property is already in place when the server
        // starts.
        System.setProperty(DB_PROPERTY, db.toString());
        server = new WebAppServer(workDir);
        // catalina.base is read after the server is built. Its SHA-256 hex digest names the folder
        // under java.io.tmpdir/er-crawler/datasets whose subfolders the move and delete tests
        // inspect.
        dataSetsRoot = Path.of(System.getProperty("java.io.tmpdir"), "er-crawler", "datasets", Hashing.sha256()
            .hashString(System.getProperty("catalina.base"), StandardCharsets.UTF_8).toString());
    }

    @AfterAll
    static void stop() throws Exception
    {
        server.close();
        // compute removes the key when the function returns null, so an absent property is removed
        // again instead of being set to null.
        System.getProperties().compute(DB_PROPERTY, (k, v) -> originalDb);
    }

    @Test
    void initialCrawlLoadsEveryRecordOfTheDataAndInitializesTheEventMonitor() throws Exception
    {
        register("initial");
        final JsonObject status = runToEnd("initial", "{\"type\":\"InitialCrawlStrategy\",\"reset\":true}");

        final JsonObject tenantStatus = tenantStatus(status);
        // One record per business object, connection and path, per entry of every admin array, and
        // per key of the system object. count treats a missing array as zero.
        assertEquals(count("businessobjects") + count("connections") + count("paths") + adminCount()
            + global.getAsJsonObject("system").size(), tenantStatus.get("nbLoadedRecords").getAsInt(), status.toString());
        assertEquals(0, tenantStatus.get("nbLoadFailures").getAsInt());
        // Every partition of the crawl must have been processed.
        assertEquals(tenantStatus.get("nbPartitions").getAsInt(), tenantStatus.get("nbProcessedPartitions").getAsInt());
        final Path dataSet = dataSets("initial").resolve("initial-crawl_global");
        assertTrue(Files.exists(dataSet.resolve(".initialized")));
        try (var partitions = Files.list(dataSet))
        {
            // The folder holds one entry per partition plus the ".initialized" marker, so 3
            // partitions give 4 entries. The try-with-resources closes the listing stream.
            assertEquals(tenantStatus.get("nbPartitions").getAsInt() + 1, partitions.count());
        }
        // crawlInitialized may only show once the tenant status cache is refreshed, so the wait
        // lasts the cache interval plus a margin.
        awaitTenantStatus("initial", s -> s.get("crawlInitialized").getAsBoolean(), statusCacheSeconds());
    }

    @Test
    void erInitialCrawlKeepsTheTypesAndDatesOfItsFilters() throws Exception
    {
        register("filtered");
        // In the 12-hour pattern of dateFormat, 12:00:00 AM is midnight at the start of that day.
        final String since = "03/01/2024 12:00:00 AM";
        final long sinceMillis = dateFormat().parse(since).getTime();
        final JsonObject status = runToEnd("filtered", "{\"type\":\"ERInitialCrawlStrategy\",\"reset\":true,"
            + "\"filters\":{\"types\":[\"BUSINESS_OBJECT\",\"CONNECTION\"],\"queryDateTimeFilters\":[{\"type\":"
            + "\"BUSINESS_OBJECT\",\"dateTimeSelectable\":\"modified\",\"comparisonOperator\":\"GREATER_THAN_OR_EQUAL\","
            + "\"timeInEpochMilli\":" + sinceMillis + "}]}}");

        // Counts the business objects that the GREATER_THAN_OR_EQUAL filter should keep, using the
        // same parse as the request's epoch value.
        long modifiedSince = 0;
        for (JsonElement bo : global.getAsJsonArray("businessobjects"))
        {
            modifiedSince += dateFormat().parse(bo.getAsJsonObject().get("modified").getAsString()).getTime()
                >= sinceMillis ? 1 : 0;
        }
        // Requires a strict subset, so the equality below separates a date-filtered crawl from an
        // unfiltered or empty one.
        assertTrue(modifiedSince > 0 && modifiedSince < count("businessobjects"));
        // Connections have no date filter, and the types filter leaves out paths, admin and system
        // records.
        assertEquals(modifiedSince + count("connections"), tenantStatus(status).get("nbLoadedRecords").getAsInt());
    }

    @Test
    void incrementalCrawlSendsTheChangedObjectsAndPurgesTheTransactionsItSent() throws Exception
    {
        register("incremental");
        runToEnd("incremental", "{\"type\":\"InitialCrawlStrategy\",\"reset\":true}");
        // Started only after the initial crawl has completed, so only changes made from here on
        // should be sent.
        final String running = startCrawl("incremental", "{\"type\":\"IncrementalCrawlStrategy\"}");
        final String original = Files.readString(db);
        try
        {
            final JsonObject data = JsonParser.parseString(original).getAsJsonObject();
            final JsonArray bos = data.getAsJsonObject("global").getAsJsonArray("businessobjects");
            // One object is changed and one is added, so exactly 2 loaded records are expected.
            final JsonObject changed = bos.get(1).getAsJsonObject();
            changed.addProperty("description", "Screw M4");
            changed.addProperty("modified", "12/01/2024 10:00:00 AM");
            // The copy gets a new id, physicalid and name so it is a distinct new object rather
            // than a duplicate.
            final JsonObject added = bos.get(0).deepCopy().getAsJsonObject();
            added.addProperty("id", "10.3");
            added.addProperty("physicalid", "GP3");
            added.addProperty("name", "GP-3");
            bos.add(added);
            // The data file is rewritten while the incremental crawl is already running.
            Files.writeString(db, data.toString(), StandardCharsets.UTF_8);

            // Waits until both changes are loaded and every transaction found has been processed.
            final JsonObject status = await(running, s -> tenantStatus(s).get("nbLoadedRecords").getAsInt() >= 2
                && tenantStatus(s).get("nbProcessedTransactions").equals(tenantStatus(s).get("nbTransactions")));
            assertEquals(2, tenantStatus(status).get("nbLoadedRecords").getAsInt(), status.toString());
            stopCrawl(running);

            // The transactions sent were purged: the next incremental crawl finds none
            final String next = startCrawl("incremental", "{\"type\":\"IncrementalCrawlStrategy\"}");
            Thread.sleep(2500); // two intervals of the test configuration's incremental crawl
            final JsonObject nextStatus = jobStatus(next);
            assertEquals(0, tenantStatus(nextStatus).get("nbTransactions").getAsInt(), nextStatus.toString());
            stopCrawl(next);
        }
        finally
        {
            Files.writeString(db, original, StandardCharsets.UTF_8);
        }
    }

    @Test
    void maintenanceCrawlsRequeryAndSendTheirBatches() throws Exception
    {
        register("maintenance");
        final JsonObject all = runToEnd("maintenance", "{\"type\":\"MaintenanceCrawlStrategy\"}");
        // The untyped maintenance crawl sends the same total as the initial crawl.
        assertEquals(count("businessobjects") + count("connections") + count("paths") + adminCount()
            + global.getAsJsonObject("system").size(), tenantStatus(all).get("nbLoadedRecords").getAsInt());

        // On an end point of its own, restricted to some types
        final JsonObject typed = runToEnd("maintenance", "{\"type\":\"ERMaintenanceCrawlStrategy\","
            + "\"crawlEndPointConfiguration\":{\"type\":\"VoidCrawlEndPointConfiguration\"},"
            + "\"filters\":{\"types\":[\"CONNECTION\",\"ATTRIBUTE\"]}}");
        assertEquals("ERMaintenanceCrawlStatus", tenantStatus(typed).get("type").getAsString());
        // Expected: every connection plus each entry of the admin "attribute" array.
        assertEquals(count("connections") + global.getAsJsonObject("admin").getAsJsonArray("attribute").size(),
            tenantStatus(typed).get("nbLoadedRecords").getAsInt());
    }

    @Test
    void monitoredCrawlLivesWhileMonitoredAndIsStoppedBySupervisorOtherwise() throws Exception
    {
        register("monitored");
        // The job is to be stopped if no monitorCrawl call arrives within 1500 ms.
        final String jobId = id(post("startMonitoredCrawl", "{\"activity\":\"monitored\","
            + "\"maxMonitorIntervalInMilli\":1500,\"crawlStrategy\":{\"type\":\"IncrementalCrawlStrategy\"}}"));
        // Six calls 500 ms apart keep the job alive for about 3 seconds, twice the interval, since
        // each gap stays below 1500 ms.
        for (int i = 0; i < 6; i++)
        {
            Thread.sleep(500);
            post("monitorCrawl", job(jobId));
        }
        // The body is the literal text false while the job runs.
        assertEquals("false", post("isCrawlJobDone", job(jobId)));

        // Once monitoring stops, the job should end by cancellation within await's 20-second
        // limit.
        final JsonObject status = await(jobId, s -> s.get("completed").getAsBoolean());
        assertTrue(status.get("canceled").getAsBoolean(), status.toString());
    }

    @Test
    void stopCrawlStopsARunningJob() throws Exception
    {
        register("stopped");
        final String jobId = startCrawl("stopped", "{\"type\":\"IncrementalCrawlStrategy\"}");
        assertEquals("false", post("isCrawlJobDone", job(jobId)));

        stopCrawl(jobId);
        final JsonObject status = jobStatus(jobId);
        // A stopped job reports both canceled and completed.
        assertTrue(status.get("canceled").getAsBoolean() && status.get("completed").getAsBoolean(), status.toString());
    }

    @Test
    void jobStatusesCarryTheCountsAndStatesOfTheJob() throws Exception
    {
        register("statuses");
        final JsonObject status = runToEnd("statuses", "{\"type\":\"ERMaintenanceCrawlStrategy\","
            + "\"filters\":{\"types\":[\"BUSINESS_OBJECT\"]}}");
        assertEquals("true", post("isCrawlJobDone", job(status.get("jobId").getAsString())));
        assertFalse(status.get("uncompleted").getAsBoolean());
        assertEquals("global", tenantStatus(status).get("tenant").getAsString());
        assertEquals(count("businessobjects"), tenantStatus(status).get("nbLoadedRecords").getAsInt());

        final JsonArray statuses = JsonParser.parseString(post("getCrawlJobsStatuses", "{}")).getAsJsonArray();
        // JsonArray.contains compares with equals, so the completed job's status must appear
        // unchanged in the list of all statuses.
        assertTrue(statuses.contains(status), statuses.toString());
    }

    @Test
    void tenantStatusCountsTheCrawlableItemsOfTheData() throws Exception
    {
        register("tenant");
        // The counts may appear only after some time, so this polls for up to 10 seconds.
        final JsonObject status = awaitTenantStatus("tenant", s -> s.has("crawlableItemCounts"), 10);

        assertTrue(status.get("active").getAsBoolean() && status.get("registered").getAsBoolean());
        final Map<String, Integer> counts = new HashMap<>();
        // Maps each reported type name to its count; a repeated type keeps its last count.
        status.getAsJsonArray("crawlableItemCounts").forEach(c -> counts.put(
            c.getAsJsonObject().get("type").getAsString(), c.getAsJsonObject().get("count").getAsInt()));
        // Type names come back backtick-quoted with the "er." prefix.
        assertEquals(count("businessobjects"), counts.get("er.`BusinessObject`"), counts.toString());
        assertEquals(count("connections"), counts.get("er.`Connection`"));
        assertEquals(global.getAsJsonObject("admin").getAsJsonArray("type").size(),
            counts.get("er.`BusinessObjectType`"));
        assertEquals(global.getAsJsonObject("admin").getAsJsonArray("attribute").size(), counts.get("er.`Attribute`"));
    }

    @Test
    void indexDataModelDescribesTheTypesOfTheDataWithOrWithoutText() throws Exception
    {
        // Without useText, the Title attribute is typed String.
        final String standard = post("getIndexDataModel", "{}");
        assertTrue(standard.contains("\"name\":\"`Part`\",\"parents\":[\"er.`BusinessObject`\"],"
            + "\"attributeDefinitions\":[{\"name\":\"`Weight`\",\"parent\":\"Float\"}]"), standard);
        assertTrue(standard.contains("{\"name\":\"`Title`\",\"parent\":\"String\"}"), standard);

        // With useText, String attributes become Text while Float attributes such as Weight keep
        // their type.
        final String text = post("getIndexDataModel", "{\"useText\":true}");
        assertTrue(text.contains("{\"name\":\"`Title`\",\"parent\":\"Text\"}"), text);
        assertTrue(text.contains("{\"name\":\"`Weight`\",\"parent\":\"Float\"}"), text);
    }

    @Test
    void crawlResourcesAreMovedThenDeleted() throws Exception
    {
        register("from");
        register("to");
        runToEnd("from", "{\"type\":\"InitialCrawlStrategy\",\"reset\":true}");
        // A destination whose data sets folder name is too long: the event monitor stays with the source
        assertTrue(error("moveCrawlResources", "{\"sourceActivity\":\"from\",\"destActivity\":\""
            + "x".repeat(300) + "\"}").contains("An error happened while moving datasets"));

        // After a successful move, the source folder is gone and the destination holds the
        // initialized marker.
        post("moveCrawlResources", "{\"sourceActivity\":\"from\",\"destActivity\":\"to\"}");
        assertFalse(Files.exists(dataSets("from")));
        assertTrue(Files.exists(dataSets("to").resolve("initial-crawl_global").resolve(".initialized")));
        // After the move the source activity is unknown to the service.
        assertTrue(error("moveCrawlResources", "{\"sourceActivity\":\"from\",\"destActivity\":\"to\"}")
            .contains("Unknown activity 'from'"));

        // Deleting removes the destination's folder and its activity as well.
        post("deleteCrawlResources", "{\"activity\":\"to\"}");
        assertFalse(Files.exists(dataSets("to")));
        assertTrue(error("moveCrawlResources", "{\"sourceActivity\":\"to\",\"destActivity\":\"from\"}")
            .contains("Unknown activity 'to'"));
    }

    @Test
    void unknownJobsAndUnregisteredTenantsAreRefused() throws Exception
    {
        assertTrue(error("stopCrawl", job("no-such-job")).contains("Unknown crawl job 'no-such-job'"));
        assertTrue(error("getCrawlJobStatus", job("no-such-job")).contains("Unknown crawl job 'no-such-job'"));
        // The refusal names the tenant 'global', not the unregistered activity.
        assertTrue(error("startCrawl", "{\"activity\":\"unregistered\",\"crawlStrategy\":"
            + "{\"type\":\"InitialCrawlStrategy\"}}").contains("Tenant 'global' not registered"));
    }

    private static void register(final String activity) throws Exception
    {
        // Every activity gets a Void end point, so the tests send records nowhere outside the
        // service.
        post("registerOrUpdateCrawlConfiguration", "{\"activity\":\"" + activity + "\",\"crawlConfiguration\":"
            + "{\"crawlEndPointConfiguration\":{\"type\":\"VoidCrawlEndPointConfiguration\"}}}");
    }

    private static String startCrawl(final String activity, final String strategy) throws Exception
    {
        // Returns the crawlJobId field of the start answer.
        return id(post("startCrawl", "{\"activity\":\"" + activity + "\",\"crawlStrategy\":" + strategy + "}"));
    }

    private static JsonObject runToEnd(final String activity, final String strategy) throws Exception
    {
        // Waits for completion and fails if the final status has an executionError, printing the
        // status.
        final JsonObject status = await(startCrawl(activity, strategy), s -> s.get("completed").getAsBoolean());
        assertFalse(status.has("executionError"), status.toString());
        return status;
    }

    private static void stopCrawl(final String jobId) throws Exception
    {
        // Waits for completion after stopping, so callers read a final status.
        post("stopCrawl", job(jobId));
        await(jobId, s -> s.get("completed").getAsBoolean());
    }

    private static JsonObject jobStatus(final String jobId) throws Exception
    {
        return JsonParser.parseString(post("getCrawlJobStatus", job(jobId))).getAsJsonObject();
    }

    /**
     * Polls every 100 ms for at most 20 seconds, fetching a new status after each sleep. The final
     * assertion tests the last status and shows it in the failure message.
     */
    private static JsonObject await(final String jobId, final Predicate<JsonObject> condition) throws Exception
    {
        JsonObject status = jobStatus(jobId);
        for (long end = System.currentTimeMillis() + 20_000; !condition.test(status)
            && System.currentTimeMillis() < end; status = jobStatus(jobId))
        {
            Thread.sleep(100);
        }
        assertTrue(condition.test(status), status.toString());
        return status;
    }

    /**
     * Same polling as await but on the tenant status, every 200 ms. seconds * 1000L is computed in
     * long arithmetic.
     */
    private static JsonObject awaitTenantStatus(final String activity, final Predicate<JsonObject> condition,
        final int seconds) throws Exception
    {
        final String params = "{\"activity\":\"" + activity + "\"}";
        JsonObject status = JsonParser.parseString(post("getTenantStatus", params)).getAsJsonObject();
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.test(status)
            && System.currentTimeMillis() < end;)
        {
            Thread.sleep(200);
            status = JsonParser.parseString(post("getTenantStatus", params)).getAsJsonObject();
        }
        assertTrue(condition.test(status), status.toString());
        return status;
    }

    /**
     * @return the seconds after which the tenant statuses are read again (CrawlerVariable), plus a margin
     */
    private static int statusCacheSeconds()
    {
        // With the variable unset this gives 60 + 5 = 65; "30" gives 35; a non-numeric value
        // throws NumberFormatException.
        return Integer.parseInt(System.getenv().getOrDefault(
            "ER_CRAWLER_TENANT_STATUS_CACHE_UPDATE_INTERVAL_IN_SECONDS", "60")) + 5;
    }

    private static JsonObject tenantStatus(final JsonObject jobStatus)
    {
        // Only the first tenant status is read, which is the single "global" tenant these tests
        // use.
        return jobStatus.getAsJsonArray("tenantStatuses").get(0).getAsJsonObject();
    }

    private static String post(final String operation, final String json) throws Exception
    {
        final var response = server.post(API + operation, json);
        // The failure message names the operation and includes the body.
        assertEquals(200, response.statusCode(), operation + ": " + response.body());
        return response.body();
    }

    private static String error(final String operation, final String json) throws Exception
    {
        final var response = server.post(API + operation, json);
        // Refused requests are expected to answer 500, with the reason in the body.
        assertEquals(500, response.statusCode(), operation + ": " + response.body());
        return response.body();
    }

    private static String id(final String startAnswer)
    {
        return JsonParser.parseString(startAnswer).getAsJsonObject().get("crawlJobId").getAsString();
    }

    private static String job(final String jobId)
    {
        // Built by concatenation without escaping, so job ids must not contain quotes.
        return "{\"crawlJobId\":\"" + jobId + "\"}";
    }

    private static int count(final String objects)
    {
        // A missing array counts as zero, e.g. 0 if the data has no "paths".
        return global.has(objects) ? global.getAsJsonArray(objects).size() : 0;
    }

    private static int adminCount()
    {
        int count = 0;
        // Sums the sizes of all admin arrays; every admin value must be an array, or
        // getAsJsonArray throws.
        for (Map.Entry<String, JsonElement> kind : global.getAsJsonObject("admin").entrySet())
        {
            count += kind.getValue().getAsJsonArray().size();
        }
        return count;
    }

    private static SimpleDateFormat dateFormat()
    {
        // A new instance on each call, because SimpleDateFormat keeps mutable state. The pattern
        // is 12-hour with an English AM/PM marker.
        return new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
    }

    /**
     * @return the service's data sets folder of an activity (BaseThreedSpaceCrawlerEnvironment)
     */
    private static Path dataSets(final String activity)
    {
        // Only resolves the path; the folder may not exist.
        return dataSetsRoot.resolve(activity);
    }
}
