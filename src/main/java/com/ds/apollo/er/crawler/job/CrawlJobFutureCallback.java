package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.util.LogUncaughtExceptionHandler;
import com.google.common.util.concurrent.FutureCallback;

import java.util.Objects;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;

/**
 * Attached to a crawl job's future. Building it registers the job, and either completion path
 * unregisters it.
 */
class CrawlJobFutureCallback implements FutureCallback<Void> {
  private final Logger logger;
  private final CrawlJobRegistry crawlJobRegistry;
  private final ICrawlJob crawlJob;
  private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

  /**
   * Sole {@link CrawlJobFutureCallback} constructor. Registers the crawl job in the registry.
   *
   * @param logger The logger instance (never {@code null}).
   * @param crawlJobRegistry The registry the crawl job is registered in (never {@code null}).
   * @param crawlJob The {@link ICrawlJob} instance associated to the current callback
   */
  public CrawlJobFutureCallback(final Logger logger, final CrawlJobRegistry crawlJobRegistry,
      final ICrawlJob crawlJob) {
    this.logger = Objects.requireNonNull(logger, "logger");
    this.crawlJob = Objects.requireNonNull(crawlJob, "crawlJob");
    this.crawlJobRegistry = Objects.requireNonNull(crawlJobRegistry);
    // Registration happens in the constructor, so it always precedes either completion callback.
    this.crawlJobRegistry.registerCrawlJob(crawlJob);
    // A cancelled future reaches onFailure as a CancellationException. It is listed here so the
    // handler can treat it apart from real failures.
    this.uncaughtExceptionHandler = new LogUncaughtExceptionHandler(logger,
        new Class[] {CancellationException.class});
  }

  @Override
  public void onFailure(final Throwable throwable) {
    // The registry is cleaned before the handler runs, so the job is unregistered even if the
    // handler throws.
    cleanupCrawlJobsRegistry();
    this.uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), throwable);
  }

  @Override
  public void onSuccess(final Void result) {
    cleanupCrawlJobsRegistry();
  }

  private boolean cleanupCrawlJobsRegistry() {
    // Null means the id was never registered or was already removed. That case is logged as an
    // error, and callers ignore the boolean.
    if (this.crawlJobRegistry.unregisterCrawlJob(this.crawlJob.getIdentifier()) != null) {
      return true;
    } else {
      this.logger.error("Crawl job '{}' not registered properly or already cleaned-up",
          this.crawlJob.getIdentifier());
      return false;
    }
  }

}
