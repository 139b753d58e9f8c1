/*
 * Runs an initial and then an incremental crawl of the global tenant into a CloudDFS end point and
 * checks what a DataFactoryStub records: each object's item with its attributes, then the deletion
 * of one object. Setup writes the test data into the temporary folder and starts the stub with an
 * agent and an index unit. It then sets system properties so the service reads that copy, keeps
 * its state in its own catalina.base and finds the stub through the registry. Teardown closes both
 * servers and restores the properties. All waiting polls the stub's recorded events, for up to a
 * minute.
 */
package com.ds.apollo.er.crawler.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ds.apollo.er.crawler.dfs.stub.DataFactoryStub;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Crawls of the on-premise service (its tenant "global" of the test data) to a CloudDFS end point: the Data Factory
 * stand-in, found through the registry stand-in, with the CLM agent of the test home's supplemental configuration.
 * The test crawls a copy of the test data (which it changes) and keeps its crawl state in its own catalina.base.
 */
class DFSCrawlTest
{
    private static final String API = "/er-crawler/api/2/crawl/";
    /**
     * The same index unit is given to the stub and named in the end point configuration, and
     * events are read back under it.
     */
    private static final String INDEX_UNIT = "er-global";

    @TempDir
    static Path workDir;

    /**
     * The properties' previous values, null for those that were unset, for stop to restore.
     */
    private static final Map<String, String> savedProperties = new HashMap<>();
    private static DataFactoryStub dataFactory;
    private static WebAppServer server;
    private static JsonObject data;

    @BeforeAll
    static void start() throws Exception
    {
        data = JsonParser.parseString(Files.readString(Path.of("src/test/resources/enovia-test-db.json")))
            .getAsJsonObject();
        // The file is written from the parsed object, so the file and the object start the same;
        // the test later rewrites the file from the edited object.
        Files.writeString(workDir.resolve("enovia-db.json"), data.toString(), StandardCharsets.UTF_8);
        dataFactory = DataFactoryStub.start(Map.of("agentId", "crawler-agent", "agentPassword", "test-agent-pwd",
            "indexUnits", INDEX_UNIT, "eventsFile", workDir.resolve("dfs-events.jsonl").toString()));
        // The properties are set before the server is built, so it starts with them.
        setProperty("enovia.stub.db", workDir.resolve("enovia-db.json").toString());
        setProperty("catalina.base", workDir.resolve("catalina-base").toString());
        setProperty("registry.stub.services", "datafactory=" + dataFactory.getUrl());
        server = new WebAppServer(workDir);
    }

    @AfterAll
    static void stop() throws Exception
    {
        // With the nested try and finally, the stub is still closed and the properties restored if
        // closing the server throws. The null checks cover a start that failed midway.
        try
        {
            if (server != null)
            {
                server.close();
            }
        }
        finally
        {
            if (dataFactory != null)
            {
                dataFactory.close();
            }
            // A property that had no value before is cleared, because setProperty refuses null.
            savedProperties.forEach((name, value) -> {
                if (value == null)
                {
                    System.clearProperty(name);
                }
                else
                {
                    System.setProperty(name, value);
                }
            });
        }
    }

    @Test
    void initialCrawlSendsEveryObjectWithItsAttributesThenIncrementalCrawlSendsTheDeletion() throws Exception
    {
        post("registerOrUpdateCrawlConfiguration", "{\"activity\":\"dfs\",\"crawlConfiguration\":{"
            + "\"crawlEndPointConfiguration\":{\"type\":\"CloudDFSCrawlEndPointConfiguration\",\"indexUnitName\":\""
            + INDEX_UNIT + "\"}}}");
        final String jobId = JsonParser.parseString(post("startCrawl", "{\"activity\":\"dfs\",\"crawlStrategy\":"
            + "{\"type\":\"ERInitialCrawlStrategy\",\"reset\":true}}")).getAsJsonObject().get("crawlJobId").getAsString();
        // isCrawlJobDone answers true or false as text, and trim drops any surrounding whitespace.
        await(() -> "true".equals(post("isCrawlJobDone", "{\"activity\":\"dfs\",\"crawlJobId\":\"" + jobId + "\"}")
            .trim()), "the initial crawl job to be done");

        final JsonObject global = data.getAsJsonObject("global");
        final List<JsonObject> objects = new ArrayList<>();
        global.getAsJsonArray("businessobjects").forEach(o -> objects.add(o.getAsJsonObject()));
        global.getAsJsonArray("connections").forEach(o -> objects.add(o.getAsJsonObject()));
        // An empty list would let the loop below pass without checking anything.
        assertFalse(objects.isEmpty(), "the test data's global tenant has no objects");
        for (JsonObject object : objects)
        {
            final String uri = object.get("physicalid").getAsString();
            // This waits for an event whose item uri is the object's physicalid; events without an
            // item are skipped.
            final JsonObject item = awaitEvent(e -> e.has("item") && uri.equals(e.getAsJsonObject("item")
                .get("uri").getAsString()), "an AddOrReplaceItem of '" + uri + "'").getAsJsonObject("item");
            final JsonObject attributes = object.has("attributes") ? object.getAsJsonObject("attributes")
                : new JsonObject();
            for (Map.Entry<String, JsonElement> attribute : attributes.entrySet())
            {
                // Item keys use sanitized attribute names, so the name is sanitized before the
                // lookup, and values are compared as strings.
                final JsonElement value = item.get(ERCrawlerDataModelHelper.sanitizeAttributeName(attribute.getKey()));
                assertNotNull(value, "attribute '" + attribute.getKey() + "' of " + item);
                assertEquals(attribute.getValue().getAsString(), value.getAsString(), item.toString());
            }
        }

        // delete a business object that no connection ties, then crawl the change
        final JsonArray businessObjects = global.getAsJsonArray("businessobjects");
        // The connections are serialized to text. A business object is free of connections when
        // its id in quotes appears nowhere in that text.
        final String connections = global.getAsJsonArray("connections").toString();
        JsonObject deleted = null;
        for (JsonElement object : businessObjects)
        {
            // When several objects match, the last one is kept.
            if (!connections.contains("\"" + object.getAsJsonObject().get("id").getAsString() + "\""))
            {
                deleted = object.getAsJsonObject();
            }
        }
        assertNotNull(deleted, "no business object of the test data is free of connections");
        // The object is removed from the shared data object, which is then written back so the
        // next crawl finds it gone.
        businessObjects.remove(deleted);
        Files.writeString(workDir.resolve("enovia-db.json"), data.toString(), StandardCharsets.UTF_8);
        // The job id is not kept; the test waits for the stub's DeleteItem event instead.
        post("startCrawl", "{\"activity\":\"dfs\",\"crawlStrategy\":{\"type\":\"IncrementalCrawlStrategy\"}}");
        final String deletedUri = deleted.get("physicalid").getAsString();
        awaitEvent(e -> "DeleteItem".equals(e.get("action").getAsString())
            && deletedUri.equals(e.get("uri").getAsString()), "a DeleteItem of '" + deletedUri + "'");
    }

    private static String post(final String operation, final String json) throws Exception
    {
        final HttpResponse<String> response = server.post(API + operation, json);
        assertEquals(200, response.statusCode(), operation + ": " + response.body());
        return response.body();
    }

    private static void setProperty(final String name, final String value)
    {
        savedProperties.put(name, System.getProperty(name));
        System.setProperty(name, value);
    }

    /**
     * @return the first event of the Data Factory stand-in's record matching the predicate, waited for
     */
    private static JsonObject awaitEvent(final Predicate<JsonObject> predicate, final String what) throws Exception
    {
        final JsonObject[] found = new JsonObject[1];
        await(() -> {
            // Every recorded event is searched on each poll. The array lets the lambda hand the
            // match out, since a local variable it captures cannot be assigned.
            dataFactory.getEvents(INDEX_UNIT).stream().filter(predicate).findFirst().ifPresent(e -> found[0] = e);
            return found[0] != null;
        }, what);
        return found[0];
    }

    /**
     * Waits up to a minute for the condition.
     */
    private static void await(final Condition condition, final String what) throws Exception
    {
        // The condition is tested before any sleep, so one that already holds returns at once. On
        // timeout, the failure message lists the stub's events.
        final long end = System.currentTimeMillis() + 60_000;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("Waited in vain for " + what + "; Data Factory events: " + dataFactory.getEvents(INDEX_UNIT));
            }
            Thread.sleep(200);
        }
    }

    @FunctionalInterface
    private interface Condition
    {
        boolean holds() throws Exception;
    }
}
