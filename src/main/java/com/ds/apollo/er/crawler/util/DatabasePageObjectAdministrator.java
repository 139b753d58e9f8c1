/*
 * Stores one object of type T as serialized text in a database page and reads it back, deletes it,
 * or checks if it exists. Every operation opens a context for the global tenant and closes it with
 * try-with-resources. The page name is the configured page's name, preceded by the prefix and an
 * underscore when a prefix is given. The public operations are synchronized on the instance, so
 * reads and writes through one administrator do not interleave. Checked MatrixException and
 * IOException failures are rethrown as RuntimeException with the page name in the message.
 */
package com.ds.apollo.er.crawler.util;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.config.ConfigPage;
import com.ds.apollo.er.crawler.db.PageManagementHelper;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;

import java.io.IOException;
import java.util.Objects;

import matrix.util.MatrixException;

import org.slf4j.Logger;

public class DatabasePageObjectAdministrator<T> implements IPageObjectAdministrator<T> {

  private final Logger logger;

  private final TenantDatabaseContextFactory tenantDbContextFactory;

  private final String pageNamePrefix;

  private final ConfigPage configPage;

  private final ObjectMapper objectMapper;

  private final Class<T> pageObjContentClass;

  public DatabasePageObjectAdministrator(final Logger logger, final TenantDatabaseContextFactory tenantDbContextFactory,
      final String pageNamePrefix, final ConfigPage configPage, final Class<T> pageObjContentClass) {
    this.logger = Objects.requireNonNull(logger, "logger");
    this.tenantDbContextFactory = Objects.requireNonNull(tenantDbContextFactory, "tenantDbContextFactory");
    // The prefix is optional: null and empty both mean the bare config page name.
    this.pageNamePrefix = pageNamePrefix;
    this.configPage = Objects.requireNonNull(configPage, "configPage");
    this.pageObjContentClass = Objects.requireNonNull(pageObjContentClass, "pageObjContentClass");

    // Ignoring unknown properties lets a page written with extra fields still deserialize into T.
    objectMapper = new ObjectMapper(true /* ignore unknown properties */);
  }

  @Override
  public String getPageName() {
    // With prefix "crawl" and config page name "state" this returns "crawl_state"; with a null or
    // empty prefix it returns "state".
    return (pageNamePrefix != null && pageNamePrefix.length() > 0) ? pageNamePrefix + "_" + configPage.getName()
        : configPage.getName();
  }

  @Override
  public synchronized boolean pageExists() {
    // The context is always made for the global tenant, so the page is shared and not stored per
    // tenant.
    try (var ctx = tenantDbContextFactory.makeContext(ERCrawlerConstants.GLOBAL_TENANT)) {
      return PageManagementHelper.exists(ctx, getPageName());
    }
    catch (MatrixException | IOException e) {
      throw new RuntimeException("An error happened while checking if page '" + getPageName() + "' exist", e);
    }
  }

  @Override
  public synchronized T readPageContent() {
    try (var ctx = tenantDbContextFactory.makeContext(ERCrawlerConstants.GLOBAL_TENANT)) {
      // The page content is read as text and deserialized into the class given at construction.
      return objectMapper.deserialize(PageManagementHelper.getContent(ctx, getPageName()), pageObjContentClass);
    }
    catch (IOException | MatrixException e) {
      throw new RuntimeException(
          "An error happened while reading page '" + getPageName() + "' content: '" + e.getMessage() + "'", e);
    }
  }

  @Override
  public synchronized void writePageContent(T pageContent) {
    Objects.requireNonNull(pageContent, "pageContent");

    // The guard skips building the debug call when debug logging is off.
    if (logger.isDebugEnabled()) {
      logger.debug("Write content to page '{}'", getPageName());
    }

    try {
      // Serializing before opening a context means a serialization failure never opens a database
      // context.
      String content = objectMapper.serialize(pageContent);
      if (logger.isTraceEnabled()) {
        logger.trace("New content to be written: '{}'", content);
      }

      try (var ctx = tenantDbContextFactory.makeContext(ERCrawlerConstants.GLOBAL_TENANT)) {
        // pageExists opens a second context while this one is still open; the lock is reentrant,
        // so calling it here from a synchronized method does not block.
        if (pageExists()) {
          PageManagementHelper.modifyContent(ctx, getPageName(), content);
        }
        else {
          // The description and MIME type from the config page are only supplied when the page is
          // created.
          PageManagementHelper.add(ctx, getPageName(), content, configPage.getDescription(), configPage.getMimeType());
        }
      }
    }
    catch (IOException | MatrixException e) {
      throw new RuntimeException(
          "An error happened while writing page '" + getPageName() + "' content: '" + e.getMessage() + "'", e);
    }
  }

  @Override
  public synchronized void deletePage() {
    try (var ctx = tenantDbContextFactory.makeContext(ERCrawlerConstants.GLOBAL_TENANT)) {
      // Deleting a page that does not exist does nothing and raises no error.
      if (PageManagementHelper.exists(ctx, getPageName())) {
        PageManagementHelper.delete(ctx, getPageName());
      }
    }
    catch (IOException | MatrixException e) {
      throw new RuntimeException("An error happened while deleting page '" + getPageName() + "': '" + e.getMessage()
          + "'", e);
    }
  }
}
