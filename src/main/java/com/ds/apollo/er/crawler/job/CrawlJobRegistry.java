/*
 * Keeps the crawl jobs in use in a ConcurrentHashMap keyed by their identifier, so registration,
 * lookup and removal can run from several threads without extra locking. Registering a job whose
 * identifier is already present replaces the earlier entry. The listing methods return
 * unmodifiable snapshot copies that later registry changes do not affect.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to keep a centralized view of all {@link ICrawlJob} instances currently dealt with,
 * keyed by their identifier.
 */
@ThreadSafe
public class CrawlJobRegistry {

  private static final Logger LOGGER = LoggerFactory.getLogger(CrawlJobRegistry.class);
  private final ConcurrentMap<String, ICrawlJob> registry;

  public CrawlJobRegistry() {
    this.registry = new ConcurrentHashMap<>();
  }

  public ICrawlJob getRegisteredCrawlJob(final String crawlJobId) {
    Strings.requireNotNullOrEmpty(crawlJobId, "crawlJobId");
    return this.registry.get(crawlJobId);
  }

  public void registerCrawlJob(final ICrawlJob crawlJob) {
    Objects.requireNonNull(crawlJob, "crawlJob");
    this.registry.put(crawlJob.getIdentifier(), crawlJob);
    LOGGER.info("Registered crawl job '{}'", crawlJob.getIdentifier());
  }

  public ICrawlJob unregisterCrawlJob(final String crawlJobId) {
    Objects.requireNonNull(crawlJobId, "crawlJobId");
    // Returns null when no job has this id, for example on a second removal; the log line is
    // written only on an actual removal.
    final ICrawlJob removedCrawlJob = this.registry.remove(crawlJobId);
    if (removedCrawlJob != null) {
      LOGGER.info("Unregistered crawl job '{}' [isCompleted='{}']",
          removedCrawlJob.getIdentifier(), removedCrawlJob.getStatus().isCompleted());
    }
    return removedCrawlJob;
  }

  public List<ICrawlJob> listRegisteredCrawlJobs() {
    // The copy is taken from a weakly consistent view of the map, so jobs registered or removed
    // during the copy may or may not appear.
    return Collections.unmodifiableList(new ArrayList<ICrawlJob>(this.registry.values()));
  }

  public List<String> listRegisteredCrawlJobsIds() {
    return Collections.unmodifiableList(new ArrayList<String>(this.registry.keySet()));
  }
}
