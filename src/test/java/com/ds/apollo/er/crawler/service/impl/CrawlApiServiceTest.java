/*
 * Drives the crawl web application end to end over HTTP. One WebAppServer is started on a JUnit
 * temporary folder before the tests and closed after them. Each test posts JSON to the version 2
 * crawl operations, or gets the health page, and checks status codes and fragments of the body.
 * All tests share that server, so the configuration test registers and unregisters its own
 * activity, and the health test puts back the servlet context attribute it removes.
 */
package com.ds.apollo.er.crawler.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Crawl API v2 and the health check over HTTP, the service started on-premise (ER_CRAWLER_HOME and the ENOVIA
 * stand-in's data file are set by the build's test configuration).
 */
class CrawlApiServiceTest
{
    private static final String API = "/er-crawler/api/2/crawl/";
    /**
     * The smallest registration body: an activity named tests with a Void end point and nothing
     * else. The read-back and unregister calls use the same activity name.
     */
    private static final String VOID_CONFIGURATION = "{\"activity\":\"tests\",\"crawlConfiguration\":"
        + "{\"crawlEndPointConfiguration\":{\"type\":\"VoidCrawlEndPointConfiguration\"}}}";

    @TempDir
    static Path workDir;

    private static WebAppServer server;

    @BeforeAll
    static void start() throws Exception
    {
        server = new WebAppServer(workDir);
    }

    @AfterAll
    static void stop() throws Exception
    {
        server.close();
    }

    @Test
    void pingAnswers() throws Exception
    {
        assertEquals(200, server.post(API + "ping", "").statusCode());
    }

    @Test
    void crawlConfigurationIsRegisteredReadBackAndUnregistered() throws Exception
    {
        assertEquals(200, server.post(API + "registerOrUpdateCrawlConfiguration", VOID_CONFIGURATION).statusCode());

        final HttpResponse<String> registered = server.post(API + "getRegisteredCrawlConfiguration",
            "{\"activity\":\"tests\"}");
        assertEquals(200, registered.statusCode());
        assertTrue(registered.body().contains("\"tenant\":\"global\""), registered.body());
        assertTrue(registered.body().contains("VoidCrawlEndPointConfiguration"), registered.body());

        assertEquals(200, server.post(API + "unregisterCrawlConfiguration", "{\"activity\":\"tests\"}").statusCode());
        final HttpResponse<String> unregistered = server.post(API + "getRegisteredCrawlConfiguration",
            "{\"activity\":\"tests\"}");
        // After unregistering, the read-back is still made but its status is not checked; only the
        // absence of the Void end point is asserted.
        assertTrue(!unregistered.body().contains("VoidCrawlEndPointConfiguration"), unregistered.body());
    }

    @Test
    void healthCheckTellsWhetherTheCrawlServicesRun() throws Exception
    {
        assertEquals(200, server.get("/er-crawler/health").statusCode());

        // The health check is driven to failure by removing the attribute that holds the crawl
        // services. The current value is saved first so it can be restored.
        final String attribute = ERCrawlerServiceConstants.ServletContextAttribute.CRAWL_SERVICES.getId();
        final Object crawlServices = server.getWebApp().getServletContext().getAttribute(attribute);
        server.getWebApp().getServletContext().removeAttribute(attribute);
        try
        {
            final HttpResponse<String> unhealthy = server.get("/er-crawler/health");
            assertEquals(503, unhealthy.statusCode());
            assertTrue(unhealthy.body().contains("not available"), unhealthy.body());
        }
        finally
        {
            // This runs in finally so that a failed assertion cannot leave later tests on the
            // shared server without crawl services.
            server.getWebApp().getServletContext().setAttribute(attribute, crawlServices);
        }
    }

    @Test
    void invalidRequestsAreRefused() throws Exception
    {
        final HttpResponse<String> missing = server.post(API + "registerOrUpdateCrawlConfiguration",
            "{\"activity\":\"tests\"}");
        assertEquals(400, missing.statusCode());
        assertTrue(missing.body().contains("crawlConfiguration"), missing.body());

        // An activity name holding a slash is refused with 400, and an operation name the API does
        // not have gets 404.
        assertEquals(400, server.post(API + "getRegisteredCrawlConfiguration", "{\"activity\":\"no/such\"}")
            .statusCode());
        assertEquals(404, server.post(API + "noSuchOperation", "").statusCode());
    }
}
