package com.ds.apollo.er.crawler.config;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A factory that allows to create a java object that represents an Enovia server connection configuration
 * (an {@link CrawlConnectionsConfigurationProtos.EnoviaServerConnectionConfiguration} protocol buffer message)
 * given a JSON configuration.
 */
public class EnoviaServerConnectionConfigurationFactory {

	/**
	 * Private constructor.
	 */
	private EnoviaServerConnectionConfigurationFactory() {
	}

	/**
	 * @param inputStream the input stream to retrieve the JSON configuration from
	 * @return the {@code EnoviaServerConnectionConfiguration} protocol buffer message created from the JSON configuration
	 */
	public static CrawlConnectionsConfigurationProtos.EnoviaServerConnectionConfiguration make(
			final InputStream inputStream) {
		// A fresh builder per call, so nothing carries over between parses.
		final CrawlConnectionsConfigurationProtos.EnoviaServerConnectionConfiguration.Builder builder =
			CrawlConnectionsConfigurationProtos.EnoviaServerConnectionConfiguration.newBuilder();

		// Input is always decoded as UTF-8, whatever the platform charset. Closing the reader also
		// closes the caller's stream.
		try (final InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
			// Fields absent from the JSON keep their protobuf defaults. The default parser rejects
			// unknown fields with InvalidProtocolBufferException.
			JsonFormat.parser().merge(reader, builder);
		} catch (final InvalidProtocolBufferException e) {
			// InvalidProtocolBufferException is a subclass of IOException, so this catch must stay
			// before the IOException one, or the code will not compile.
			throw new RuntimeException("Invalid enovia server connection configuration format: '" +
				e.getMessage() + "'", e);
		} catch (final IOException e) {
			// Uses the stream's toString, not a file path. The Path overload adds its own
			// path-based message.
			throw new RuntimeException("An error happened while loading the " + inputStream + " file: " +
				e.getMessage(), e);
		}

		return builder.build();
	}

	/**
	 * @param jsonConfigFile the absolute path to the JSON configuration file.
	 * @return the {@code EnoviaServerConnectionConfiguration} protocol buffer message created from the JSON configuration
	 */
	public static CrawlConnectionsConfigurationProtos.EnoviaServerConnectionConfiguration make(
			final Path jsonConfigFile) {
		// Only IOExceptions from opening or closing the file are wrapped here. RuntimeExceptions
		// thrown by make(InputStream) pass through unchanged.
		try (final InputStream inputStream = Files.newInputStream(jsonConfigFile)) {
			return make(inputStream);
		} catch (final IOException e) {
			throw new RuntimeException("An error happened while loading the " + jsonConfigFile + " file: " +
				e.getMessage(), e);
		}
	}
}
