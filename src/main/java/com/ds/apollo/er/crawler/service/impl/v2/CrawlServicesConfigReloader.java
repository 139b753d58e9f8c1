/*
 * Periodically compares each cached configuration with a forced reload and acts only on a real
 * change. A changed crawler configuration closes the running crawler, so the next request builds a
 * new one; a changed logging configuration resets logger levels. CrawlServices runs it on a
 * fixed-delay schedule, and the crawler configuration is checked first.
 */
package com.ds.apollo.er.crawler.service.impl.v2;

import com.ds.apollo.er.crawler.service.impl.config.CrawlerConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.LoggingConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reloads configuration periodically.
 * Two kinds of config are reloadable:
 * - crawler config: updates cause a restart of the crawler
 * - logging config: updates cause loggers level update
 *
 */
public class CrawlServicesConfigReloader implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(CrawlServicesConfigReloader.class);

  private final CrawlServices crawlServices;

  public CrawlServicesConfigReloader(CrawlServices crawlServices) {
    this.crawlServices = crawlServices;
  }

  @Override
  public void run() {
    // The catch keeps one failed reload from ending the schedule, since a scheduled executor stops
    // repeating a task that throws; if the crawler reload throws, the logging reload is skipped
    // for that run.
    try {
      reloadCrawlerConfiguration();
      reloadLoggingConfiguration();
    } catch (Exception e) {
      LOGGER.error("An error happened while reloading crawl services config: '{}'", e.getMessage(), e);
    }
  }

  private void reloadCrawlerConfiguration() {
    final CrawlerConfiguration currentCc = this.crawlServices.getCrawlerConfiguration();
    // The cached value is read before the forced reload to give a baseline, and a null reload
    // counts as no change.
    final CrawlerConfiguration updatedCc = this.crawlServices.getCrawlerConfiguration(true);
    if (updatedCc != null && !updatedCc.equals(currentCc)) {
      LOGGER.info("Detected crawler configuration update, forcing crawler restart...");
      this.crawlServices.forceCrawlerRestart();
    }
  }

  private void reloadLoggingConfiguration() {
    final LoggingConfiguration currentLc = this.crawlServices.getLoggingConfiguration();
    final LoggingConfiguration updatedLc = this.crawlServices.getLoggingConfiguration(true);
    if (updatedLc != null && !updatedLc.equals(currentLc)) {
      LOGGER.info("Detected logging configuration update, launching loggers reconfiguration...");
      this.crawlServices.reconfigureLoggers(updatedLc);
    }
  }
}
