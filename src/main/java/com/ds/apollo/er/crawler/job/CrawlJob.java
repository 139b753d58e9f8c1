package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Objects;

/**
 * A concrete implementation of {@link ICrawlJob} that acts a wrapper on-top of a
 * {@link ListenableFuture} and a {@link AbstractCrawlJobRunner} instance.
 */
@ThreadSafe
public class CrawlJob implements ICrawlJob {
  /**
   * The future is kept next to the runner so that cancel() can also interrupt the scheduled task,
   * not just signal the runner.
   */
  protected final ListenableFuture<Void> crawlJobTaskFuture;
  protected final AbstractCrawlJobRunner crawlJobRunner;

  /**
   * Sole {@link CrawlJob} constructor. The {@link ListenableFuture} passed as an argument is the
   * one obtained when scheduling the task in charge of running the crawl job.
   *
   * @param crawlJobRunner The {@link AbstractCrawlJobRunner} instance effectively running the
   * crawl job. Never {@code null}.
   * @param crawlJobFuture The {@link ListenableFuture} of the task in charge of running the crawl
   * job. Never {@code null}.
   */
  public CrawlJob(final AbstractCrawlJobRunner crawlJobRunner,
      final ListenableFuture<Void> crawlJobFuture) {
    this.crawlJobRunner = Objects.requireNonNull(crawlJobRunner, "crawlJobRunner");
    this.crawlJobTaskFuture = Objects.requireNonNull(crawlJobFuture, "crawlJobFuture");
  }

  /**
   * Attempt to cancel the crawl job: the cancellation is first requested from the
   * {@link AbstractCrawlJobRunner} instance, then the associated future is canceled.
   */
  @Override
  public final synchronized void cancel() {
    // Request the cancellation of the sub-tasks
    this.crawlJobRunner.cancel();
    // Mark the crawl job as canceled. However, result is ignored (best effort).
    this.crawlJobTaskFuture.cancel(true);
  }

  @Override
  public final String getIdentifier() {
    // Identifier and status always come from the runner, never from the future. A cancelled future
    // alone does not show up here.
    return this.crawlJobRunner.getIdentifier();
  }

  @Override
  public final CrawlJobStatus getStatus() {
    return this.crawlJobRunner.getStatus();
  }

  @Override
  public void waitUntilDone() throws InterruptedException {
    // Waiting goes through the runner rather than through the future.
    this.crawlJobRunner.waitUntilDone();
  }
}
