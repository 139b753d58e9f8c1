package com.ds.apollo.er.crawler.service.impl;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.stream.Stream;

import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * The webapp as the container joins it: an exploded war (web.xml and the build's classes in WEB-INF) started by an
 * embedded Jetty on a free loopback port, its listener and servlets found by annotation scanning.
 */
final class WebAppServer implements AutoCloseable
{
    private final Server server = new Server();
    private final WebAppContext webApp = new WebAppContext();
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final String baseUrl;

    WebAppServer(final Path workDir) throws Exception
    {
        this(workDir, 0);
    }

    /**
     * @param port the port, 0 for a free one
     */
    WebAppServer(final Path workDir, final int port) throws Exception
    {
        // The tenant stats are computed at night only (UpdateTenantStatsCacheTask, in the zone "pod.timezone.offset"
        // when set): the service runs where it is 1 AM now.
        final int offset = 1 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // At 14:00 UTC the offset is -13, giving "-13:00". At 23:00 UTC it is -22, past the -18
        // limit of ZoneOffset, so 24 is added, giving "+02:00", where it is 01:00 the next day. A
        // value already set is kept.
        System.getProperties().putIfAbsent("pod.timezone.offset",
            ZoneOffset.ofHours(offset < -18 ? offset + 24 : offset).getId());

        final Path webAppDir = workDir.resolve("webapp");
        // These paths are relative to the working directory, so the test must run from the module
        // root.
        copyTree(Path.of("src/main/webapp"), webAppDir);
        copyTree(Path.of("target/classes"), webAppDir.resolve("WEB-INF/classes"));

        final ServerConnector connector = new ServerConnector(this.server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        this.server.addConnector(connector);
        this.webApp.setContextPath("/");
        this.webApp.setWar(webAppDir.toString());
        // Classes that are also on the test's class path load from there, so the test and the
        // webapp share one copy of their static state.
        this.webApp.setParentLoaderPriority(true);
        this.server.setHandler(this.webApp);
        this.server.start();
        // With port 0, the bound port is known only after start.
        this.baseUrl = "http://127.0.0.1:" + connector.getLocalPort();
    }

    WebAppContext getWebApp()
    {
        return this.webApp;
    }

    HttpResponse<String> post(final String path, final String json) throws IOException, InterruptedException
    {
        return this.httpClient.send(HttpRequest.newBuilder(URI.create(this.baseUrl + path))
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    /**
     * @param name, value, moreHeaders: headers (such as the <code>X-Forwarded-Host</code> whose first part names
     *            the tenant on the cloud)
     */
    HttpResponse<String> post(final String path, final String json, final String name, final String value,
        final String... moreHeaders) throws IOException, InterruptedException
    {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(this.baseUrl + path))
            .header("Content-Type", "application/json").header(name, value)
            .POST(HttpRequest.BodyPublishers.ofString(json));
        // HttpRequest.Builder.headers rejects an empty array and an odd count, so moreHeaders must
        // come as name, value pairs.
        if (moreHeaders.length > 0)
        {
            request.headers(moreHeaders);
        }
        return this.httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> get(final String path) throws IOException, InterruptedException
    {
        return this.httpClient.send(HttpRequest.newBuilder(URI.create(this.baseUrl + path)).GET().build(),
            HttpResponse.BodyHandlers.ofString());
    }

    @Override
    public void close() throws Exception
    {
        this.server.stop();
    }

    private static void copyTree(final Path from, final Path to) throws IOException
    {
        try (Stream<Path> paths = Files.walk(from))
        {
            for (Path path : (Iterable<Path>) paths::iterator)
            {
                final Path target = to.resolve(from.relativize(path).toString());
                // Files.walk lists each directory before its entries, so each folder exists before
                // files are copied into it.
                if (Files.isDirectory(path))
                {
                    Files.createDirectories(target);
                }
                else
                {
                    // Lets a work directory that already holds a copy be reused.
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
