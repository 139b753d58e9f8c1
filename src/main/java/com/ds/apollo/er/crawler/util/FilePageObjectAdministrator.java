/*
 * Stores one object of type T as UTF-8 text in a file under a fixed directory, and reads it back,
 * deletes it or checks if it exists. The file name is the page name: the config page name,
 * preceded by the prefix and an underscore when a prefix is given. The public operations are
 * synchronized on the instance, so file access through one administrator happens one call at a
 * time. IOException failures are rethrown as RuntimeException carrying the page name and the
 * cause's message.
 */
package com.ds.apollo.er.crawler.util;

import com.ds.apollo.er.crawler.config.ConfigPage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

import org.slf4j.Logger;

public class FilePageObjectAdministrator<T> implements IPageObjectAdministrator<T> {

  private final Logger logger;

  private final Path targetDir;

  private final String pageNamePrefix;

  private final ConfigPage configPage;

  private final ObjectMapper objectMapper;

  private final Class<T> pageObjContentClass;

  public FilePageObjectAdministrator(final Logger logger, Path targetDir, final String pageNamePrefix, final ConfigPage configPage,
      final Class<T> pageObjContentClass) {
    this.logger = Objects.requireNonNull(logger, "logger");
    this.targetDir = Objects.requireNonNull(targetDir, "targetDir");
    this.pageNamePrefix = pageNamePrefix;
    this.configPage = Objects.requireNonNull(configPage, "configPage");
    this.pageObjContentClass = Objects.requireNonNull(pageObjContentClass, "pageObjContentClass");

    // Ignoring unknown properties lets a file with fields that T lacks still be read.
    objectMapper = new ObjectMapper(true /* ignore unknown properties */);
  }

  @Override
  public String getPageName() {
    // With prefix "crawl" and config name "state" the file is "crawl_state"; a null or empty
    // prefix leaves just "state".
    return (pageNamePrefix != null && pageNamePrefix.length() > 0) ? pageNamePrefix + "_" + configPage.getName()
        : configPage.getName();
  }

  @Override
  public synchronized boolean pageExists() {
    // Only the resolved file's existence is checked, not whether it holds readable content.
    return Files.exists(targetDir.resolve(getPageName()));
  }

  @Override
  public synchronized T readPageContent() {
    try {
      // A missing file makes readString throw an IOException, which is rethrown below as a
      // RuntimeException.
      return objectMapper.deserialize(Files.readString(targetDir.resolve(getPageName()), StandardCharsets.UTF_8),
          pageObjContentClass);
    }
    catch (IOException e) {
      throw new RuntimeException("An error happened while reading page '" + getPageName() + "' content: '" + e
          .getMessage() + "'", e);
    }
  }

  @Override
  public synchronized void writePageContent(T pageContent) {
    Objects.requireNonNull(pageContent, "pageContent");

    if (logger.isDebugEnabled()) {
      logger.debug("Write content to page '{}'", getPageName());
    }

    try {
      String content = objectMapper.serialize(pageContent);
      if (logger.isTraceEnabled()) {
        logger.trace("New content to be written: '{}'", content);
      }

      // CREATE with TRUNCATE_EXISTING writes a new file or fully replaces an old one, so shorter
      // content leaves no trailing bytes from before; the target directory itself is not created.
      Files.write(targetDir.resolve(getPageName()), content.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
          StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    }
    catch (IOException e) {
      throw new RuntimeException(
          "An error happened while writing page '" + getPageName() + "' content: '" + e.getMessage() + "'", e);
    }
  }

  @Override
  public synchronized void deletePage() {
    try {
      // A file that is already gone is not an error.
      Files.deleteIfExists(targetDir.resolve(getPageName()));
    }
    catch (IOException e) {
      throw new RuntimeException("An error happened while deleting page '" + getPageName() + "': '" + e.getMessage()
          + "'", e);
    }
  }
}
