/*
 * Runs the crawler webapp end to end against loopback servers (an embedded JMS broker, a Kafka
 * broker, PassportServer, SgiServer and, from the third test on, OnBehalfKeyServer), driving it
 * only through HTTP posts that name the tenant in a forwarded host header. The static fields set
 * up once in start() are shared by every test, and each test builds on the state the earlier ones
 * leave. The first test registers T1, the crawl tests go through register, startCrawl, polling of
 * the job status and reading the Kafka topic back, and the last test rewrites the data file and
 * waits for the webapp to pick the change up.
 */
package com.ds.apollo.er.crawler.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dassault_systemes.passport.stub.OnBehalfKeyServer;
import com.dassault_systemes.passport.stub.PassportServer;
import com.dassault_systemes.registry.client.RegistryClient;
import com.dassault_systemes.sgi.stub.SgiServer;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto;
import com.ds.apollo.er.crawler.service.impl.v2.CrawlServices;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;

/**
 * The service started on the cloud (the build's "cloud-it" test execution sets PodDefinitionName, MX_TRACE_FILE_PATH,
 * the reload interval and the ENOVIA_CLOUD password file), over HTTP, on real servers on loopback: a Kafka broker
 * (child JVM), an Artemis JMS broker (embedded) carrying the on-behalf key requests, and the stand-ins of 3DPassport,
 * of SGI, of the on-behalf key server and of the registry. The ENOVIA stand-in's data
 * (src/test/resources/enovia-cloud-test-db.json) holds the configuration pages, the pod's messaging program, the
 * registry URL and the CAS validation switch (ENOVIA environment), and tenants T1, T3, T4 with their upgrade marker.
 * The tests run in order: T1's crawl runs before the on-behalf key server is up (the fallback login), T3's after.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OnCloudServiceCloudIT
{
    /**
     * Prefix of every crawl operation; post() appends the operation name, such as "ping" or
     * "startCrawl".
     */
    private static final String API = "/er-crawler/api/2/crawl/";
    private static final String POD = "erpod";
    /**
     * POD + "." + POD_ID gives the service id "erpod.pod-1", which maps to SERVICE_KEY both in
     * PassportServer and in OnBehalfKeyServer, so the two must stay equal.
     */
    private static final String POD_ID = "pod-1";
    private static final String SERVICE_KEY = "service-secret-key";
    private static final String ENOVIA_CLOUD_PASSWORD = "enovia-cloud-pwd";
    /**
     * The logger whose level the last test raises to TRACE by editing the logging page.
     */
    private static final String LOGGER_NAME = "com.ds.apollo.er.crawler.service.impl.v2";

    /** The objects of each tenant of the test data: business objects and the connection. */
    private static final Set<String> TENANT_OBJECTS = Set.of("PID-P1", "PID-P2", "PID-D1", "PID-C1");

    /**
     * Static, so JUnit makes one directory for the whole class, and every server below keeps its
     * files under it.
     */
    @TempDir
    static Path workDir;

    /**
     * Shared by all tests. onBehalfKeys stays null until the third test, and stop() skips any that
     * are null.
     */
    private static EmbeddedActiveMQ jms;
    private static String jmsUrl;
    private static KafkaBrokerProcess kafka;
    private static PassportServer passport;
    private static SgiServer sgi;
    private static OnBehalfKeyServer onBehalfKeys;
    private static Path dataFile;
    private static WebAppServer server;

    @BeforeAll
    static void start() throws Exception
    {
        // Reuses the Kafka helper only to pick a free port. Port 0 is not possible here, because
        // the URL must be known before the acceptor is built.
        final int jmsPort = KafkaBrokerProcess.freePort();
        jmsUrl = "tcp://127.0.0.1:" + jmsPort;
        // Without persistence and security, the broker writes nothing to disk and accepts
        // unauthenticated connections from the webapp and the key server.
        jms = new EmbeddedActiveMQ().setConfiguration(new ConfigurationImpl().setPersistenceEnabled(false)
            .setSecurityEnabled(false).addAcceptorConfiguration("tcp", jmsUrl));
        jms.start();

        // The Kafka broker keeps its data under workDir, so each run starts with empty topics.
        kafka = KafkaBrokerProcess.start(workDir.resolve("kafka"));

        // Port 0 picks a free port. The ENOVIA_CLOUD entry uses the same password that is written
        // to the fallback login's file below, so the fallback login succeeds. The second map holds
        // the service id and the key that OnBehalfKeyServer hands out later.
        passport = PassportServer.start(0, PassportServer.DEFAULT_CONTEXT_PATH,
            Map.of("svc_SGI_CloudUser", "unused-password", "ENOVIA_CLOUD", ENOVIA_CLOUD_PASSWORD),
            Map.of(POD + "." + POD_ID, SERVICE_KEY));
        // SgiServer validates against this passport URL and receives the Kafka bootstrap server it
        // passes on to crawl clients.
        sgi = SgiServer.start(0, SgiServer.DEFAULT_CONTEXT_PATH, passport.getUrl().toExternalForm(),
            List.of(kafka.getBootstrapServer()), null);
        // The untenanted entries serve T1 and T3. T4 gets its own semanticgraphindex on a freshly
        // picked port where nothing listens, and that is where the fourth test's "Connection
        // refused" comes from.
        System.setProperty(RegistryClient.SERVICES_PROPERTY, "3DPASSPORT=" + passport.getUrl()
            + ",semanticgraphindex=" + sgi.getUrl()
            + ",T4/semanticgraphindex=http://127.0.0.1:" + KafkaBrokerProcess.freePort() + "/semanticgraphindex");

        // the fallback login's password file (EnoviaCloudInfo, ER_CRAWLER_ENOVIA_CLOUD_PWD_FILE set by the build)
        final Path pwdFile = Path.of(System.getenv("ER_CRAWLER_ENOVIA_CLOUD_PWD_FILE"));
        // The directory named by the environment variable may not exist yet in a fresh build.
        Files.createDirectories(pwdFile.getParent());
        // Writes ENOVIA_CLOUD_PASSWORD followed by a newline into that file.
        Files.writeString(pwdFile, ENOVIA_CLOUD_PASSWORD + "\n");

        dataFile = workDir.resolve("enovia-cloud-db.json");
        // The resource is copied into workDir with the placeholder replaced by the broker URL, so
        // the pod's messaging program reaches this run's broker. The last test can then edit the
        // copy without touching the resource.
        Files.writeString(dataFile, Files.readString(Path.of("src/test/resources/enovia-cloud-test-db.json"))
            .replace("@MESSAGING_URL@", jmsUrl));
        // Points the database component at the copy rather than at the resource.
        System.setProperty("enovia.stub.db", dataFile.toString());
        // the service's storage and data sets (java.io.tmpdir/er-crawler): fresh for each run, like the database
        System.setProperty("java.io.tmpdir", Files.createDirectories(workDir.resolve("tmp")).toString());

        // Built last, so that every server and system property above exists when the webapp starts
        // and reads its configuration.
        server = new WebAppServer(workDir);
    }

    @AfterAll
    static void stop() throws Exception
    {
        // The webapp is closed first, while the services it talks to are still up; the other
        // servers are closed after it.
        for (AutoCloseable c : new AutoCloseable[] {server, onBehalfKeys, sgi, passport, kafka})
        {
            if (c != null)
            {
                c.close();
            }
        }
        // The broker is stopped apart from the loop because EmbeddedActiveMQ is stopped with
        // stop() instead of close().
        if (jms != null)
        {
            jms.stop();
        }
        // Clears the registry property so other test classes in the same JVM do not inherit this
        // run's addresses.
        System.clearProperty(RegistryClient.SERVICES_PROPERTY);
    }

    @Test
    @Order(1)
    void serviceStartsOnTheCloudAndReadsItsConfigurationFromThePages() throws Exception
    {
        // The tenant comes from the host header that post() adds; the health path below is
        // requested without any tenant.
        assertEquals(200, post("T1", "ping", "").statusCode());
        assertEquals(200, server.get("/er-crawler/health").statusCode());

        // the crawler configuration page of the data file (maxQueuedCrawlJobs 77, the default is 1024)
        final CrawlServices crawlServices = (CrawlServices) server.getWebApp().getServletContext()
            .getAttribute(ERCrawlerServiceConstants.ServletContextAttribute.CRAWL_SERVICES.getId());
        assertTrue(crawlServices.getCrawlerEnvironment() instanceof OnCloudThreedSpaceCrawlerEnvironment);
        assertEquals(77, crawlServices.getCrawlerConfiguration().getMaxQueuedCrawlJobs());
        // its logging page (org.apache.kafka at ERROR), and the rolling file loggers in MX_TRACE_FILE_PATH
        assertEquals(Level.ERROR, ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("org.apache.kafka"))
            .getLevel());
        // The rolling file loggers create an "er-crawler" folder under MX_TRACE_FILE_PATH.
        assertTrue(Files.isDirectory(Path.of(System.getenv("MX_TRACE_FILE_PATH"), "er-crawler")),
            "log folder in MX_TRACE_FILE_PATH");

        // on the cloud the tenant is the first part of the host name; without one the request is refused
        assertEquals(400, server.post(API + "ping", "").statusCode());

        // The registered configuration is read back: it must have been stored with the cloud Kafka
        // end point type and tagged with tenant T1, which the webapp took from the host header.
        register("T1", "kafka", "t1-orders");
        final HttpResponse<String> registered = post("T1", "getRegisteredCrawlConfiguration",
            "{\"activity\":\"kafka\"}");
        assertEquals(200, registered.statusCode(), registered.body());
        assertTrue(registered.body().contains("CloudKafkaCrawlEndPointConfiguration"), registered.body());
        assertTrue(registered.body().contains("\"tenant\":\"T1\""), registered.body());
    }

    @Test
    @Order(2)
    void initialCrawlWithoutOnBehalfCredentialsLogsInAsEnoviaCloudAndSendsTheOrdersToKafka() throws Exception
    {
        // Tenant T1's SGI client is made at its first crawl (registered above, activity "kafka").
        // No on-behalf key server yet: the request waits 30 s, then the fallback login as ENOVIA_CLOUD
        crawlToKafkaAndCheckTheTopic("T1", "t1-orders");
    }

    @Test
    @Order(3)
    void initialCrawlWithOnBehalfCredentialsSendsTheOrdersToKafka() throws Exception
    {
        // Started only now, so T1's crawl in the previous test ran without it. A request is
        // answered only when its text equals "pod-secret-key" and its serviceId is "erpod.pod-1".
        onBehalfKeys = OnBehalfKeyServer.start("org.apache.activemq.artemis.jndi.ActiveMQInitialContextFactory",
            jmsUrl, "er.crawler.onbehalf", Map.of(POD + "." + POD_ID, SERVICE_KEY), "pod-secret-key");
        crawlToKafkaAndCheckTheTopic("T3", "t3-orders");
    }

    @Test
    @Order(4)
    void sgiDownMakesTheEndPointUnreachableAndTheJobReportsIt() throws Exception
    {
        // T4 resolves semanticgraphindex to the dead address set in start(), so its SGI client
        // cannot be made.
        register("T4", "kafka", "t4-orders");
        final String jobId = startInitialCrawl("T4", "kafka");
        // isDone also accepts an execution error, so the wait ends even though the job never
        // completes.
        final JsonObject status = awaitJobStatus("T4", jobId, OnCloudServiceCloudIT::isDone, Duration.ofSeconds(120));
        // the job ends with the error of the unreachable SGI server (its SGI client could not be made)
        assertTrue(status.has("executionError"), status.toString());
        assertTrue(status.getAsJsonObject("executionError").get("message").getAsString()
            .contains("Connection refused"), status.toString());
    }

    @Test
    @Order(5)
    void configurationChangeInThePagesIsPickedUpByTheReloader() throws Exception
    {
        final ch.qos.logback.classic.Logger logger =
            (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(LOGGER_NAME);
        // Checked first, so the later assertion shows that the reload changed the level.
        assertFalse(logger.isTraceEnabled(), "trace before the change");

        // the logging page of the data file: LOGGER_NAME from INFO to TRACE, ROOT no longer listed (the stand-in reads
        // the file again)
        final JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        for (JsonElement page : data.getAsJsonObject("global").getAsJsonObject("admin").getAsJsonArray("page"))
        {
            final JsonObject p = page.getAsJsonObject();
            if (p.get("name").getAsString().equals("er-crawler_logging.json"))
            {
                // The page content is a JSON document stored as a string, so it is parsed, edited
                // and serialised back into the page. remove(0) drops whichever logger comes first
                // in the array.
                final JsonObject content = JsonParser.parseString(p.get("content").getAsString()).getAsJsonObject();
                content.getAsJsonArray("loggers").remove(0);
                for (JsonElement l : content.getAsJsonArray("loggers"))
                {
                    if (l.getAsJsonObject().get("name").getAsString().equals(LOGGER_NAME))
                    {
                        l.getAsJsonObject().addProperty("level", "TRACE");
                    }
                }
                p.addProperty("content", content.toString());
            }
        }
        // Rewrites the whole data file; the database component reads it again on the reloader's
        // next pass.
        Files.writeString(dataFile, data.toString());

        // Polls every 500 ms for at most 90 s, then asserts once more so a timeout fails with a
        // message.
        final long deadline = System.nanoTime() + Duration.ofSeconds(90).toNanos();
        while (!logger.isTraceEnabled() && System.nanoTime() < deadline)
        {
            Thread.sleep(500);
        }
        assertTrue(logger.isTraceEnabled(), "the reloader set the level of the logging page");
    }

    // ---

    private static void crawlToKafkaAndCheckTheTopic(final String tenant, final String topic) throws Exception
    {
        register(tenant, "kafka", topic);
        final String jobId = startInitialCrawl(tenant, "kafka");
        // A crawl that ends with an execution error also counts as done here, so the completed
        // flag is asserted separately.
        final JsonObject status = awaitJobStatus(tenant, jobId, OnCloudServiceCloudIT::isDone, Duration.ofSeconds(180));
        assertTrue(status.get("completed").getAsBoolean(), status.toString());

        // The read stops once four PUT orders for the known objects are counted. Other messages on
        // the topic are kept but ignored below.
        final List<IndexingProto.Message> messages = readTopic(topic, m -> m.hasSimpleOrder()
            && m.getSimpleOrder().getOperation() == IndexingProto.Order.Operation.PUT
            && TENANT_OBJECTS.contains(m.getSimpleOrder().getItem().getIdentifier()), TENANT_OBJECTS.size());
        // Sorted, so a failure message lists the objects in a stable order.
        final Map<String, Integer> perObject = new TreeMap<>();
        for (IndexingProto.Message m : messages)
        {
            if (m.hasSimpleOrder() && m.getSimpleOrder().getOperation() == IndexingProto.Order.Operation.PUT)
            {
                perObject.merge(m.getSimpleOrder().getItem().getIdentifier(), 1, Integer::sum);
            }
        }
        for (String object : TENANT_OBJECTS)
        {
            // Each object must get exactly one PUT. Two PUTs for PID-P1 give a count of 2 and
            // fail, and a missing one gives 0 through getOrDefault.
            assertEquals(1, perObject.getOrDefault(object, 0), "PUT orders of " + object + " in " + perObject);
        }
    }

    private static void register(final String tenant, final String activity, final String topic) throws Exception
    {
        // Registers or updates the activity with a cloud Kafka end point that writes to the given
        // topic.
        final HttpResponse<String> r = post(tenant, "registerOrUpdateCrawlConfiguration", "{\"activity\":\""
            + activity + "\",\"crawlConfiguration\":{\"crawlEndPointConfiguration\":"
            + "{\"type\":\"CloudKafkaCrawlEndPointConfiguration\",\"topic\":\"" + topic + "\"}}}");
        assertEquals(200, r.statusCode(), r.body());
    }

    private static String startInitialCrawl(final String tenant, final String activity) throws Exception
    {
        // An initial crawl limited to business objects and connections, the two kinds in
        // TENANT_OBJECTS.
        final HttpResponse<String> r = post(tenant, "startCrawl", "{\"activity\":\"" + activity
            + "\",\"crawlStrategy\":{\"type\":\"ERInitialCrawlStrategy\",\"filters\":{\"types\":[\"BUSINESS_OBJECT\",\"CONNECTION\"]}}}");
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject().get("crawlJobId").getAsString();
    }

    private static JsonObject awaitJobStatus(final String tenant, final String jobId,
        final Predicate<JsonObject> until, final Duration timeout) throws Exception
    {
        // Polls every 500 ms. status keeps the last answer, so a timeout reports how far the job
        // got.
        final long deadline = System.nanoTime() + timeout.toNanos();
        JsonObject status = null;
        while (System.nanoTime() < deadline)
        {
            // The activity is fixed to "kafka", the only one these tests register.
            final HttpResponse<String> r = post(tenant, "getCrawlJobStatus", "{\"activity\":\"kafka\",\"crawlJobId\":\""
                + jobId + "\"}");
            assertEquals(200, r.statusCode(), r.body());
            status = JsonParser.parseString(r.body()).getAsJsonObject();
            if (until.test(status))
            {
                return status;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("Job " + jobId + " of " + tenant + " not there in " + timeout + ": " + status);
    }

    private static boolean isDone(final JsonObject status)
    {
        // "uncompleted" is true until the job is done; done jobs have an end time or an execution error
        return status.has("completed") && status.get("completed").getAsBoolean()
            || status.has("jobEndTimeInEpochMilli") && status.get("jobEndTimeInEpochMilli").getAsLong() > 0
            || status.has("executionError");
    }

    /**
     * Reads the topic from its start and reassembles the chunks (records of one order, in order, ids 0..n-1) into
     * messages, until <code>expected</code> messages match or 60 s passed; then drains what is left for 2 s.
     */
    private static List<IndexingProto.Message> readTopic(final String topic,
        final Predicate<IndexingProto.Message> counted, final int expected) throws Exception
    {
        final Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, kafka.getBootstrapServer());
        // One consumer group per topic, with the earliest offset reset, so orders written before
        // the subscription are still read from the start.
        props.put(ConsumerConfig.GROUP_ID_CONFIG, "cloud-it-" + topic);
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        final List<IndexingProto.Message> messages = new ArrayList<>();
        // Chunks waiting for the rest of their message, keyed by message identifier.
        final Map<String, List<IndexingProto.Chunk>> pending = new HashMap<>();
        try (KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<>(props))
        {
            consumer.subscribe(List.of(topic));
            long deadline = System.nanoTime() + Duration.ofSeconds(60).toNanos();
            boolean draining = false;
            while (System.nanoTime() < deadline)
            {
                for (ConsumerRecord<String, byte[]> record : consumer.poll(Duration.ofMillis(500)))
                {
                    final IndexingProto.Chunk chunk = IndexingProto.Chunk.parseFrom(record.value());
                    final List<IndexingProto.Chunk> chunks = pending.computeIfAbsent(chunk.getIdentifier(),
                        k -> new ArrayList<>());
                    chunks.add(chunk);
                    // A message is complete when the chunk count reaches nbChunks. With nbChunks
                    // 3, chunks with ids 0, 1 and 2 are concatenated in arrival order and then
                    // parsed.
                    if (chunks.size() == chunk.getNbChunks())
                    {
                        pending.remove(chunk.getIdentifier());
                        ByteString bytes = ByteString.EMPTY;
                        for (int i = 0; i < chunks.size(); i++)
                        {
                            // The concatenation follows arrival order, so the ids must arrive as
                            // 0..n-1, or the assertion fails.
                            assertEquals(i, chunks.get(i).getChunkId(), "chunk order of " + chunk.getIdentifier());
                            bytes = bytes.concat(chunks.get(i).getSerializedMessage());
                        }
                        messages.add(IndexingProto.Message.parseFrom(bytes));
                    }
                }
                // Once enough matching messages are in, the deadline shrinks to 2 s, so late
                // duplicates or extra chunks still reach the checks below.
                if (!draining && messages.stream().filter(counted).count() >= expected)
                {
                    draining = true;
                    deadline = System.nanoTime() + Duration.ofSeconds(2).toNanos();
                }
            }
        }
        // Leftover entries are messages whose last chunks never came.
        assertTrue(pending.isEmpty(), "incomplete messages: " + pending.keySet());
        final Set<String> seen = new TreeSet<>();
        messages.forEach(m -> seen.add(m.getIdentifier()));
        // Duplicate message identifiers collapse in the set, so any repeat makes the sizes differ.
        assertEquals(messages.size(), seen.size(), "each message once");
        return messages;
    }

    private static HttpResponse<String> post(final String tenant, final String operation, final String json)
        throws Exception
    {
        // The host header starts with the lowercased tenant, such as "t1-eu1-space...", and the
        // webapp takes that first part as the tenant.
        return server.post(API + operation, json, "X-Forwarded-Host", tenant.toLowerCase() + "-eu1-space.stand-in");
    }
}
