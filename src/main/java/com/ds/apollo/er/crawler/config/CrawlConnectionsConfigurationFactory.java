/*
 * Loads a CrawlConnectionsConfiguration protobuf message from JSON, either from a stream decoded
 * as UTF-8 or from a file path that is opened and handed to the stream form. Parse and I/O
 * failures are rethrown as unchecked RuntimeException with the cause attached.
 */
package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.config.CrawlConnectionsConfigurationProtos.CrawlConnectionsConfiguration;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class CrawlConnectionsConfigurationFactory {

  public static CrawlConnectionsConfiguration make(final InputStream inputStream) {
    final CrawlConnectionsConfiguration.Builder builder = CrawlConnectionsConfiguration.newBuilder();
    // Closing the reader also closes the caller's stream. An I/O error here names the stream in
    // the message, not a file.
    try (InputStreamReader jsonReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
      JsonFormat.parser().merge(jsonReader, builder);
    } catch (final InvalidProtocolBufferException e) {
      throw new RuntimeException("Invalid crawl configuration format: '" + e.getMessage() + "'", e);
    } catch (final IOException e) {
      throw new RuntimeException("An error happened while loading the " + inputStream + " file: " + e.getMessage(), e);
    }
    return builder.build();
  }

  public static CrawlConnectionsConfiguration make(final Path filePath) {
    // Open and close failures are wrapped here; errors inside make(InputStream) arrive already
    // wrapped.
    try (InputStream is = Files.newInputStream(filePath)) {
      return make(is);
    } catch (final IOException e) {
      throw new RuntimeException("An error happened while loading the " + filePath + " file: " + e.getMessage(), e);
    }
  }

  /**
   * Prevent to instantiate class utility only.
   */
  private CrawlConnectionsConfigurationFactory() {
  }
}
