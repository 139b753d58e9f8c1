/*
 * Runs the crawler web application with CAS session validation on, against a passport stub, and
 * checks the ping endpoint. Before all tests a passport server starts with three users and a free
 * port is picked for the crawler. A supplemental configuration naming the passport URL, the
 * crawler URL and the authorized users is then written to ER_CRAWLER_HOME before the web app
 * starts. Each request sequence uses its own client that holds cookies and follows no redirects,
 * so the tests see every 302 and the session cookie carries across the login steps.
 */
package com.ds.apollo.er.crawler.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dassault_systemes.passport.stub.PassportServer;

/**
 * The Crawl API behind the CAS session validation, on-premise: the build's test configuration points ER_CRAWLER_HOME
 * at a folder that this test fills with a supplemental configuration that leaves the validation on, against the
 * 3DPassport stand-in.
 */
class CasSessionValidationCasIT
{
    private static final String PING = "/er-crawler/api/2/crawl/ping";

    @TempDir
    static Path workDir;

    private static PassportServer passport;
    private static WebAppServer server;
    private static String crawlerUrl;

    @BeforeAll
    static void start() throws Exception
    {
        passport = PassportServer.start(0, PassportServer.DEFAULT_CONTEXT_PATH,
            Map.of("vplmadmin", "pw1", "authorized", "pw2", "nobody", "pw3"), Map.of());
        final int port;
        // A server socket on port 0 gets a free port from the system. It is closed at once so the
        // web app can bind that port.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        crawlerUrl = "http://127.0.0.1:" + port;
        final Path home = Path.of(System.getenv("ER_CRAWLER_HOME"));
        // createDirectories also covers a home folder that does not exist yet.
        Files.createDirectories(home);
        // Written before the server starts. Validation stays on, crawlerUrl is the service URL the
        // login returns to, and only "authorized" is listed as a crawl API user.
        Files.writeString(home.resolve("supplemental-configuration.json"), "{\"disableCasSessionValidation\":false,"
            + "\"passportUrl\":\"" + passport.getUrl() + "\",\"crawlerUrl\":\"" + crawlerUrl + "\","
            + "\"crawlApiAuthorizedUsers\":[\"authorized\"],\"enoviaContextUser\":\"crawler\","
            + "\"enoviaContextPassword\":\"crawler-pwd\"}", StandardCharsets.UTF_8);
        server = new WebAppServer(workDir, port);
    }

    @AfterAll
    static void stop() throws Exception
    {
        server.close();
        passport.close();
    }

    @Test
    void requestWithoutSessionIsSentToTheLogin() throws Exception
    {
        final HttpResponse<String> response = newClient().send(ping(crawlerUrl + PING),
            HttpResponse.BodyHandlers.ofString());

        // Without a session cookie the ping is redirected with a 302 to the passport login,
        // carrying the service parameter.
        assertEquals(302, response.statusCode());
        assertTrue(response.headers().firstValue("Location").orElse("").startsWith(passport.getUrl() + "/login?service="),
            response.headers().toString());
    }

    @Test
    void usersWithRightsAreAnsweredOthersRefused() throws Exception
    {
        // VPLMAdmin (a person assignment in the database), listed in the authorized users, neither
        assertEquals(200, pingAfterLogin("vplmadmin", "pw1"));
        assertEquals(200, pingAfterLogin("authorized", "pw2"));
        // "nobody" logs in successfully but holds no rights, and the ping answers 400.
        assertEquals(400, pingAfterLogin("nobody", "pw3"));
    }

    /**
     * Follows the CAS login as a browser would: the service redirects to the login, the login (with the user's
     * credentials) back to the service with a ticket, which the service validates; then pings again in the session.
     */
    private static int pingAfterLogin(final String user, final String password) throws Exception
    {
        final HttpClient client = newClient();
        // The first ping has no session, so its Location is the login URL.
        final String login = client.send(ping(crawlerUrl + PING), HttpResponse.BodyHandlers.discarding()).headers()
            .firstValue("Location").orElseThrow();
        // The login receives basic credentials and redirects back to the service with a ticket.
        final String serviceWithTicket = client.send(HttpRequest.newBuilder(URI.create(login))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8))).GET().build(),
            HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").orElseThrow();
        assertTrue(serviceWithTicket.contains("ticket="), serviceWithTicket);
        // Requesting the ticket URL lets the service validate the ticket and store the session
        // cookie in this client's cookie manager.
        client.send(ping(serviceWithTicket), HttpResponse.BodyHandlers.discarding());
        // The second plain ping runs inside that session, and its status is the result.
        return client.send(ping(crawlerUrl + PING), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    private static HttpClient newClient()
    {
        // Redirects are never followed, so each step's Location header can be read.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NEVER)
            .build();
    }

    private static HttpRequest ping(final String url)
    {
        // The ping is a POST with no body.
        return HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.noBody()).build();
    }
}
