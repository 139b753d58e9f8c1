/*
 * Keeps crawler, logging and package configuration as pages behind page object administrators,
 * with a volatile in-memory cache and a dedicated lock for each of the crawler and logging
 * configurations. The constructor compares a package marker stored in the package page with one
 * derived from the default crawler configuration's class. On mismatch or read failure it deletes
 * every page, writes a fresh marker, then seeds missing crawler and logging pages with the given
 * defaults. Getters either reload from the page or fill the cache lazily, and setters validate,
 * write the page and update the cache under the same lock. With a null logging administrator the
 * logging getter and setter throw UnsupportedOperationException.
 */
package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.service.impl.config.CrawlerConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.LoggingConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.Validator;
import com.ds.apollo.er.crawler.util.EcoObjectHelper;
import com.ds.apollo.er.crawler.util.IPageObjectAdministrator;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public abstract class AbstractConfigurationManager implements IConfigurationManager {

  private final Logger logger;

  private final IPageObjectAdministrator<PkgConfiguration> pkgConfigPOAdministrator;

  private final IPageObjectAdministrator<LoggingConfiguration> loggingConfigPOAdministrator;

  /**
   * Used for memory cache.
   */
  private volatile LoggingConfiguration loggingConfigCache = null;

  /**
   * Used to update {@link #loggingConfigCache} thread safely, manage synchronized(...) with this.
   */
  private final Object loggingConfigCacheLock = new Object();

  private final IPageObjectAdministrator<CrawlerConfiguration> crawlerConfigPOAdministrator;

  /**
   * Used for memory cache.
   */
  private volatile CrawlerConfiguration crawlerConfigCache = null;

  /**
   * Used to update {@link #crawlerConfigCache} thread safely, manage synchronized(...) with this.
   */
  private final Object crawlerConfigCacheLock = new Object();

  /**
   * @param pkgConfigPOAdministrator
   *          can not be <code>null</code>
   * @param crawlerConfigPOAdministrator
   *          can not be <code>null</code>
   * @param loggingConfigPOAdministrator
   *          can be <code>null</code> if not supported
   * @param defaultCrawlerConfig
   *          can not be <code>null</code>
   * @param defaultLoggingConfig
   *          can be <code>null</code>
   */
  public AbstractConfigurationManager(
      final IPageObjectAdministrator<PkgConfiguration> pkgConfigPOAdministrator,
      final IPageObjectAdministrator<CrawlerConfiguration> crawlerConfigPOAdministrator,
      final IPageObjectAdministrator<LoggingConfiguration> loggingConfigPOAdministrator,
      final CrawlerConfiguration defaultCrawlerConfig, final LoggingConfiguration defaultLoggingConfig) {
    super();
    // The logger is named after the runtime subclass, not this abstract class.
    this.logger = LoggerFactory.getLogger(getClass());
    this.pkgConfigPOAdministrator = Objects.requireNonNull(pkgConfigPOAdministrator, "pkgConfigPOAdministrator");
    this.loggingConfigPOAdministrator = loggingConfigPOAdministrator;
    this.crawlerConfigPOAdministrator = Objects.requireNonNull(crawlerConfigPOAdministrator, "crawlerConfigPOAdministrator");
    // Check local package against page packge name to identify if we need to removed old pages
    final String poPkg = defaultCrawlerConfig.getClass().getPackage().getName() + "_4";

    // The marker is the default crawler configuration's package name plus a fixed suffix, so
    // defaultCrawlerConfig is dereferenced above and must not be null. A missing package page, an
    // unreadable one or a different stored value all count as invalid and trigger a full wipe.
    boolean doCleanup = false;
    if (!hasValidPkg(poPkg)) {
      logger.info("Cleanup config pages, invalid pkg detected");
      deleteAllPages();
      doCleanup = true;
    }
    // The marker is rewritten only after a wipe; when the stored value already matches, the
    // package page is left untouched.
    if (doCleanup) {
      final PkgConfiguration newPkgConfig = new PkgConfiguration();
      newPkgConfig.setPkg(poPkg);
      this.pkgConfigPOAdministrator.writePageContent(newPkgConfig);
    }
    logger.info("Initialized");
    // Note : read or write depending if page exists
    if (!this.crawlerConfigPOAdministrator.pageExists()) {
      logger.info("Crawler configuration doesn't exist as a page, let's create it with default values");
      setCrawlerConfiguration(defaultCrawlerConfig);
    }
    // Logging defaults are written only when logging is supported, the page is absent and a
    // default was supplied. Otherwise a missing logging page stays missing until
    // setLoggingConfiguration is called.
    if (this.loggingConfigPOAdministrator != null && !this.loggingConfigPOAdministrator.pageExists() && (defaultLoggingConfig != null)) {
      logger.info("Logging configuration doesn't exist as a page, let's create it with default values");
      setLoggingConfiguration(defaultLoggingConfig);
    }
  }


  @Override
  public CrawlerConfiguration getCrawlerConfiguration(final boolean readFromRepoMsg) {
    // With readFromRepoMsg true the page is read on every call under the lock, and the cache is
    // replaced so later cached reads see the same value.
    if (readFromRepoMsg) {
      synchronized (crawlerConfigCacheLock) {
        final CrawlerConfiguration crawlerConfig = this.crawlerConfigPOAdministrator.readPageContent();
        assertCrawlerConfigIsValid(crawlerConfig);
        setCrawlerConfigCache(crawlerConfig);
        return crawlerConfig.copy();
      }
    } else {
      // Double-checked locking: the volatile cache is read once without the lock. Only when it is
      // null is it re-read under the lock, so concurrent first callers load the page once.
      CrawlerConfiguration crawlerConfig = this.crawlerConfigCache;
      if (crawlerConfig == null) {
        synchronized (crawlerConfigCacheLock) {
          crawlerConfig = this.crawlerConfigCache;
          if (crawlerConfig == null) {
            crawlerConfig = this.crawlerConfigPOAdministrator.readPageContent();
            assertCrawlerConfigIsValid(crawlerConfig);
            setCrawlerConfigCache(crawlerConfig);
          }
        }
      }
      // Callers receive the result of copy() rather than the cached instance itself.
      return crawlerConfig.copy();
    }
  }


  @Override
  public LoggingConfiguration getLoggingConfiguration(final boolean readFromRepoMsg) {
    // Checked before any read, so an unsupported logging configuration never touches the cache or
    // its lock.
    if (this.loggingConfigPOAdministrator == null) {
      throw new UnsupportedOperationException();
    }
    if (readFromRepoMsg) {
      synchronized (loggingConfigCacheLock) {
        final LoggingConfiguration loggingConfig = this.loggingConfigPOAdministrator.readPageContent();
        assertLoggingConfigIsValid(loggingConfig);
        setLoggingConfigCache(loggingConfig);
        return loggingConfig.copy();
      }
    } else {
      // Same lazy double-checked load as the crawler getter, on the logging cache and lock.
      LoggingConfiguration loggingConfig = this.loggingConfigCache;
      if (loggingConfig == null) {
        synchronized (loggingConfigCacheLock) {
          loggingConfig = this.loggingConfigCache;
          if (loggingConfig == null) {
            loggingConfig = this.loggingConfigPOAdministrator.readPageContent();
            assertLoggingConfigIsValid(loggingConfig);
            setLoggingConfigCache(loggingConfig);
          }
        }
      }
      return loggingConfig.copy();
    }
  }

  @Override
  public void setCrawlerConfiguration(final CrawlerConfiguration crawlerConfig) {
    // Validation runs before locking, so an invalid configuration throws without writing the page
    // or touching the cache. The copy taken next, not the caller's object, is what gets stored and
    // cached.
    assertCrawlerConfigIsValid(crawlerConfig);
    final CrawlerConfiguration myCrawlerConfig = crawlerConfig.copy();
    synchronized (crawlerConfigCacheLock) {
      // The page write precedes the cache update, so if writePageContent throws, the cache keeps
      // its previous value.
      this.crawlerConfigPOAdministrator.writePageContent(myCrawlerConfig);
      logger.info("Crawler configuration written to page '{}'", this.crawlerConfigPOAdministrator.getPageName());
      if (logger.isTraceEnabled()) {
        logger.trace(myCrawlerConfig.toString());
      }
      setCrawlerConfigCache(myCrawlerConfig);
    }
  }

  @Override
  public void setLoggingConfiguration(final LoggingConfiguration loggingConfig) {
    // Validation comes before the support check, so a null argument fails with
    // NullPointerException even when logging pages are unsupported.
    assertLoggingConfigIsValid(loggingConfig);
    if (this.loggingConfigPOAdministrator == null) {
      throw new UnsupportedOperationException();
    }
    final LoggingConfiguration myLoggingConfig = loggingConfig.copy();
    synchronized (loggingConfigCacheLock) {
      this.loggingConfigPOAdministrator.writePageContent(myLoggingConfig);
      logger.info("Logging configuration written to page '{}'", this.loggingConfigPOAdministrator.getPageName());
      if (logger.isTraceEnabled()) {
        logger.trace(myLoggingConfig.toString());
      }
      setLoggingConfigCache(myLoggingConfig);
    }
  }

  /**
   * Delete all config pages.
   * <p>
   * <b>NOTE</b>
   * <ul>
   * <li>This method catches exception</li>
   * </ul>
   */
  public void deleteAllPages() {
    // Each deletion has its own try block, so a failure on one page is logged and the remaining
    // pages are still deleted. The caches are not cleared here.
    try {
      this.pkgConfigPOAdministrator.deletePage();
    } catch (final Exception e) {
      logger.error("An error happened while deleting pkg configuration page '{}': '{}'", this.pkgConfigPOAdministrator.getPageName(),
          e.getMessage(), e);
    }
    try {
      this.crawlerConfigPOAdministrator.deletePage();
    } catch (final Exception e) {
      logger.error("An error happened while deleting crawler configuration page '{}': '{}'",
          this.crawlerConfigPOAdministrator.getPageName(), e.getMessage(), e);
    }
    if (this.loggingConfigPOAdministrator != null) {
      try {
        this.loggingConfigPOAdministrator.deletePage();
      } catch (final Exception e) {
        logger.error("An error happened while deleting logging configuration page '{}': '{}'", this.loggingConfigPOAdministrator.getPageName(),
            e.getMessage(), e);
      }
    }
  }

  // ### INTERNALS

  private void setCrawlerConfigCache(final CrawlerConfiguration crawlerConfig) {
    logger.debug("Update crawler configuration cache");
    this.crawlerConfigCache = crawlerConfig;
  }

  private void setLoggingConfigCache(final LoggingConfiguration loggingConfig) {
    logger.debug("Update logging configuration cache");
    this.loggingConfigCache = loggingConfig;
  }

  /**
   * Throws NullPointerException for null, then whatever validateAndThrowOnError raises when the
   * validator reports errors.
   */
  private static final void assertCrawlerConfigIsValid(final CrawlerConfiguration crawlerConfig) {
    Objects.requireNonNull(crawlerConfig, "crawlerConfig");
    // Crawler configuration MUST BE valid
    EcoObjectHelper.validateAndThrowOnError(new Validator.CrawlerConfigurationValidator(), crawlerConfig, "Invalid crawler configuration");
  }

  private static final void assertLoggingConfigIsValid(final LoggingConfiguration loggingConfig) {
    Objects.requireNonNull(loggingConfig, "loggingConfig");
    // Logging configuration MUST BE valid
    EcoObjectHelper.validateAndThrowOnError(new Validator.LoggingConfigurationValidator(), loggingConfig, "Invalid logging configuration");
  }

  private final boolean hasValidPkg(final String poPkg) {
    if (!this.pkgConfigPOAdministrator.pageExists()) {
      return false;
    }
    try {
      // Any exception while reading the stored page, or a null pkg value, is treated as a
      // mismatch.
      return poPkg.equals(this.pkgConfigPOAdministrator.readPageContent().getPkg());
    } catch (final Exception e) {
      // not valid upon any error
      return false;
    }
  }
}
