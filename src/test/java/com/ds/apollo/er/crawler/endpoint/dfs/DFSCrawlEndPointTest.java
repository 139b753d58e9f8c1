/*
 * Drives the DFS crawl end point against a DataFactoryStub whose agent password no longer matches
 * the end point's credentials. A first stub that accepts those credentials only supplies a URL
 * with a bound port, and a second stub on the same port then refuses them. Five single-order
 * chunks are sent and flushed. Each chunk must report exactly one chunk send failure and no sent
 * order. The end point must stay reachable up to the fifth failure and turn unreachable after it,
 * and the refusing stub must record no event.
 */
package com.ds.apollo.er.crawler.endpoint.dfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ds.apollo.er.crawler.bus.DeleteRecordOrder;
import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dfs.stub.DataFactoryStub;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPointEventListener;

/**
 * The DFS crawl end point against the Data Factory stand-in, when the server refuses the CLM agent's credentials.
 */
class DFSCrawlEndPointTest
{
    @TempDir
    Path workDir;

    @Test
    void refusedCredentialsFailEachChunkThenMakeTheEndPointUnreachable() throws Exception
    {
        final Map<String, String> settings = Map.of("agentId", "agent", "agentPassword", "old-pwd",
            "eventsFile", workDir.resolve("events.jsonl").toString());
        final URL url;
        final DFSCrawlEndPoint endPoint;
        // The accepting stub is used only to obtain the URL and port. It is closed before any
        // order is sent.
        try (DataFactoryStub accepting = DataFactoryStub.start(settings))
        {
            url = new URL(accepting.getUrl());
            endPoint = new DFSCrawlEndPoint("iu", url, "agent", "old-pwd");
        }
        // the agent's password changed on the server (same URL): it refuses the end point's credentials from now on
        try (DataFactoryStub refusing = DataFactoryStub.start(Map.of("agentId", "agent", "agentPassword", "new-pwd",
            "port", String.valueOf(url.getPort()), "eventsFile", workDir.resolve("events.jsonl").toString())))
        {
            final List<Exception> failures = new ArrayList<>();
            // Failures are collected for counting. Any successful send fails the test at once.
            endPoint.registerEventListener(new ICrawlEndPointEventListener()
            {
                @Override
                public void onIndexingOrderChunkSendFailure(final IIndexingOrder indexingOrder, final Exception e)
                {
                    failures.add(e);
                }

                @Override
                public void onIndexingOrderSent(final IIndexingOrder indexingOrder)
                {
                    fail("sent despite the refused credentials: " + indexingOrder);
                }
            });
            final IIndexingOrder order = new DeleteRecordOrder("GP1", RecordKind.BUSINESS_OBJECT, "global", "10.1", null);
            for (int chunk = 1; chunk <= 5; chunk++)
            {
                // This runs before each of chunks 1 to 5, so the end point must still be reachable
                // after four failed chunks.
                assertTrue(endPoint.getNotReachableDuration().isEmpty(), "unreachable before chunk " + chunk);
                endPoint.sendIndexingOrders(List.of(order), null);
                // The count is checked right after flush, so flush must have delivered the chunk's
                // outcome to the listener.
                endPoint.flush();
                assertEquals(chunk, failures.size());
            }
            // The fifth failure's message must name the refused authentication.
            assertTrue(failures.get(4).getMessage().contains("refused authentication"), failures.get(4).getMessage());
            assertTrue(endPoint.getNotReachableDuration().isPresent(), "reachable after 5 failed chunks");
            assertFalse(endPoint.isReachable());
            // Nothing sent under "iu" reached the refusing server.
            assertTrue(refusing.getEvents("iu").isEmpty());
            endPoint.close();
        }
    }
}
