/*
 * Runs a single-node Kafka broker in its own JVM for tests and stops it on close. start reads the
 * classpath file, picks two free loopback ports and writes a server.properties that makes one node
 * both broker and controller. It then formats the storage with a random cluster id, launches the
 * broker and polls until the client port accepts connections. getBootstrapServer gives clients
 * that address. If the broker exits or the deadline passes first, start closes the process and
 * throws with the broker log.
 */
package com.ds.apollo.er.crawler.service.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A real Kafka broker (org.apache.kafka:kafka_2.13, KRaft mode, one node that is broker and controller) in a child
 * JVM on loopback, on free ports, its data in a folder of its own; stopped by {@link #close()}. Its classpath, apart
 * from the tests' (the broker logs through log4j 2, the service through logback), is the file named by the system
 * property {@value #CLASSPATH_FILE_PROPERTY}, written by
 * <code>mvn -B -q -f stubs/kafka-broker/pom.xml dependency:build-classpath</code>.
 */
final class KafkaBrokerProcess implements AutoCloseable
{
    static final String CLASSPATH_FILE_PROPERTY = "kafka.broker.classpath.file";

    /**
     * This is how long start waits for the client port to open after launching the broker.
     */
    private static final Duration START_TIMEOUT = Duration.ofSeconds(90);

    private final Process process;
    private final int port;

    private KafkaBrokerProcess(final Process process, final int port)
    {
        this.process = process;
        this.port = port;
    }

    static KafkaBrokerProcess start(final Path dir) throws IOException, InterruptedException
    {
        // Without the system property, the path is relative to the working directory, so the
        // default only resolves when run from the project root.
        final Path classpathFile = Path.of(System.getProperty(CLASSPATH_FILE_PROPERTY,
            "stubs/kafka-broker/target/broker.classpath"));
        if (!Files.isRegularFile(classpathFile))
        {
            throw new IllegalStateException("No Kafka broker classpath file '" + classpathFile.toAbsolutePath()
                + "': run 'mvn -B -q -f stubs/kafka-broker/pom.xml dependency:build-classpath' first");
        }
        final String classpath = Files.readString(classpathFile, StandardCharsets.UTF_8).trim();
        // Two ports are used: clients connect to port, and the controller quorum uses
        // controllerPort.
        final int port = freePort();
        final int controllerPort = freePort();
        Files.createDirectories(dir);
        final Path properties = dir.resolve("server.properties");
        // Replication factors and minimum ISR of 1 fit a single node, and a rebalance delay of 0
        // lets consumer groups form without waiting. The trailing empty string ends the file with
        // a newline.
        Files.writeString(properties, String.join("\n",
            "process.roles=broker,controller",
            "node.id=1",
            "controller.quorum.voters=1@127.0.0.1:" + controllerPort,
            "listeners=PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controllerPort,
            "advertised.listeners=PLAINTEXT://127.0.0.1:" + port,
            "controller.listener.names=CONTROLLER",
            "inter.broker.listener.name=PLAINTEXT",
            "listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT",
            "log.dirs=" + dir.resolve("data"),
            "num.partitions=1",
            "offsets.topic.replication.factor=1",
            "transaction.state.log.replication.factor=1",
            "transaction.state.log.min.isr=1",
            "share.coordinator.state.topic.replication.factor=1",
            "share.coordinator.state.topic.min.isr=1",
            "group.initial.rebalance.delay.ms=0",
            "auto.create.topics.enable=true", ""), StandardCharsets.UTF_8);

        String clusterId;
        do
        {
            // a Kafka Uuid: 16 bytes, URL-safe base64 (one starting with '-' would read as an option)
            final byte[] uuid = new byte[16];
            new SecureRandom().nextBytes(uuid);
            clusterId = Base64.getUrlEncoder().withoutPadding().encodeToString(uuid);
        }
        while (clusterId.startsWith("-"));
        // In KRaft mode, the storage must be formatted with the cluster id before the broker first
        // starts.
        final Process format = java(classpath, dir.resolve("format.log"), "kafka.tools.StorageTool", "format", "-t",
            clusterId, "-c", properties.toString());
        // A format that does not finish within 60 seconds, or exits non-zero, is killed and its
        // log is reported. Short-circuiting means exitValue is read only after waitFor returns
        // true.
        if (!format.waitFor(60, TimeUnit.SECONDS) || format.exitValue() != 0)
        {
            format.destroyForcibly();
            throw new IllegalStateException("Kafka storage format failed: "
                + Files.readString(dir.resolve("format.log")));
        }

        final Process broker = java(classpath, dir.resolve("broker.log"), "kafka.Kafka", properties.toString());
        // The broker is wrapped before the wait, so close can stop it when startup fails.
        final KafkaBrokerProcess result = new KafkaBrokerProcess(broker, port);
        final long deadline = System.nanoTime() + START_TIMEOUT.toNanos();
        while (!isOpen(port))
        {
            // A broker that has exited will never open the port, so this check fails at once
            // instead of waiting the full 90 seconds.
            if (!broker.isAlive() || System.nanoTime() > deadline)
            {
                result.close();
                throw new IllegalStateException("The Kafka broker did not start on port " + port + ": "
                    + Files.readString(dir.resolve("broker.log")));
            }
            Thread.sleep(200);
        }
        return result;
    }

    /**
     * @return the bootstrap server, <code>127.0.0.1:port</code>
     */
    String getBootstrapServer()
    {
        return "127.0.0.1:" + this.port;
    }

    @Override
    public void close() throws InterruptedException
    {
        // destroy asks the process to end normally and allows 30 seconds. Only after that is it
        // killed, with 10 more seconds to exit.
        this.process.destroy();
        if (!this.process.waitFor(30, TimeUnit.SECONDS))
        {
            this.process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    private static Process java(final String classpath, final Path log, final String... mainAndArgs)
        throws IOException
    {
        final Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        final List<String> command = new java.util.ArrayList<>(List.of(java.toString(), "-Xmx512m",
            "-Djava.net.preferIPv4Stack=true", "-cp", classpath));
        command.addAll(List.of(mainAndArgs));
        // Output and errors go together into the log file, which start copies into its exception
        // messages.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
    }

    static int freePort() throws IOException
    {
        // Port 0 lets the system pick a free port. The socket is closed on return, which frees the
        // port for the broker to bind.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            return socket.getLocalPort();
        }
    }

    private static boolean isOpen(final int port)
    {
        try (Socket socket = new Socket())
        {
            // The connect times out after 500 ms, and any IOException, whether refused or timed
            // out, counts as not open yet.
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
