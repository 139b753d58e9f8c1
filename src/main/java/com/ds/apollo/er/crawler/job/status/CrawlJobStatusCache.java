/*
 * Keeps the latest CrawlJobStatus per job id in a concurrent map and answers queries over it.
 * Writers call refreshCrawlJobsStatuses, which stores each snapshot under its job id, replacing
 * any earlier one, and then trims the oldest finished jobs once the completed entries exceed the
 * configured maximum. Readers get unmodifiable lists built by walking the map, optionally narrowed
 * to jobs that have a status for a given tenant and to completed or uncompleted jobs. The order of
 * these lists follows the map's iteration and is not sorted.
 */
package com.ds.apollo.er.crawler.job.status;

import com.ds.apollo.er.crawler.ICrawlJobsStatusesProvider;
import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache that stores and give access to {@link CrawlJobStatus} objects.
 * <p>
 * Note that basic cleanup of previous {@link CrawlJobStatus} is performed (see {@link #maxCompletedCrawlJobStatuses}).
 *
 */
@ThreadSafe
public class CrawlJobStatusCache implements ICrawlJobsStatusesProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(CrawlJobStatusCache.class);

    /**
     * Keyed by CrawlJobStatus.getJobId. Uncompleted jobs are never evicted, so the map can hold
     * more entries than the maximum.
     */
    private final ConcurrentMap<String, CrawlJobStatus> crawlJobsStatusesCache;

    /**
     * Caps only the completed jobs kept, and must be at least 1.
     */
    private final int maxCompletedCrawlJobStatuses;

    public CrawlJobStatusCache(int maxCompletedCrawlJobStatuses) {
        if (maxCompletedCrawlJobStatuses <= 0) {
            throw new IllegalArgumentException("maxCompletedCrawlJobStatuses MUST BE greater than 0");
        }
        this.maxCompletedCrawlJobStatuses = maxCompletedCrawlJobStatuses;
        this.crawlJobsStatusesCache = new ConcurrentHashMap<String, CrawlJobStatus>();
    }

    @Override
    public final List<CrawlJobStatus> getCompletedCrawlJobsStatuses() {
        // The map's value stream is weakly consistent, so entries refreshed at the same time may
        // or may not appear, but iteration does not throw.
        return crawlJobsStatusesCache.values()
                                     .stream()
                                     .filter(CrawlJobStatus::isCompleted)
                                     .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
    }

    @Override
    public final List<CrawlJobStatus> getCompletedCrawlJobsStatuses(String tenant) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        return crawlJobsStatusesCache.values()
                                     .stream()
                                     .filter(crawlJobStatus -> crawlJobStatus.hasTenantStatus(tenant))
                                     .filter(CrawlJobStatus::isCompleted)
                                     .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
    }

    @Override
    public CrawlJobStatus getCrawlJobStatus(String crawlJobId) {
        Strings.requireNotNullOrEmpty(crawlJobId, "jobId");
        // Returns null when no status is stored for the id.
        return crawlJobsStatusesCache.get(crawlJobId);
    }

    @Override
    public final List<CrawlJobStatus> getCrawlJobsStatuses() {
        // Copied into a new list, so later map changes do not show in the result.
        return Collections.unmodifiableList(new ArrayList<CrawlJobStatus>(crawlJobsStatusesCache.values()));
    }

    @Override
    public final List<CrawlJobStatus> getCrawlJobsStatuses(String tenant) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        return crawlJobsStatusesCache.values()
                                     .stream()
                                     .filter(crawlJobStatus -> crawlJobStatus.hasTenantStatus(tenant))
                                     .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
    }

    @Override
    public final List<CrawlJobStatus> getUncompletedCrawlJobsStatuses() {
        return crawlJobsStatusesCache.values()
                                     .stream()
                                     .filter(CrawlJobStatus::isUncompleted)
                                     .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
    }

    @Override
    public final List<CrawlJobStatus> getUncompletedCrawlJobsStatuses(String tenant) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        return crawlJobsStatusesCache.values()
                                     .stream()
                                     .filter(crawlJobStatus -> crawlJobStatus.hasTenantStatus(tenant))
                                     .filter(CrawlJobStatus::isUncompleted)
                                     .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
    }

    public void refreshCrawlJobsStatuses(CrawlJobStatus... crawlJobStatuses) {
        // An empty varargs call still runs the cleanup.
        refreshCrawlJobsStatuses(Arrays.asList(crawlJobStatuses));
    }

    public void refreshCrawlJobsStatuses(List<CrawlJobStatus> crawlJobsStatuses) {
        Objects.requireNonNull(crawlJobsStatuses, "crawlJobsStatuses");
        // Entries are applied in list order, so for duplicate job ids the last one wins. A null
        // element fails on getJobId, but only after the entries before it were already stored.
        for (CrawlJobStatus jobStatus : crawlJobsStatuses) {
            LOGGER.trace("Refreshed crawl job status: '{}'", jobStatus);
            crawlJobsStatusesCache.put(jobStatus.getJobId(), jobStatus);
        }
        // Cleanup runs once after the whole batch, not once per entry.
        cleanupCache();
    }

    private void cleanupCache() {
        // Early exit: if the whole map is within the cap, its completed subset must be too.
        if (crawlJobsStatusesCache.values().size() <= maxCompletedCrawlJobStatuses) {
            return;
        }

        final List<CrawlJobStatus> completedCrawlJobStatuses = new ArrayList<CrawlJobStatus>(crawlJobsStatusesCache.values());

        // select completed crawl job statuses (remove uncompleted crawl job statuses)
        completedCrawlJobStatuses.removeIf(CrawlJobStatus::isUncompleted);

        // With a cap of 2 and completed end times of 100, 300 and 200, this gives 1. After sorting
        // to 100, 200, 300, the job that ended at 100 is removed.
        int toBeRemoved = completedCrawlJobStatuses.size() - maxCompletedCrawlJobStatuses;
        if (toBeRemoved > 0) {
            LOGGER.debug("Initiating cache cleanup [completedCrawlJobStatuses='{}', maxCompletedCrawlJobStatuses='{}']", completedCrawlJobStatuses.size(),
                         maxCompletedCrawlJobStatuses);

            // Oldest end time comes first. Canceled jobs with an end time of 0 or less sort to the
            // front and are skipped below.
            completedCrawlJobStatuses.sort(Comparator.comparingLong(CrawlJobStatus::getJobEndTimeInEpochMilli));

            List<CrawlJobStatus> jobStatusesToBeRemoved = new ArrayList<CrawlJobStatus>(toBeRemoved);
            for (Iterator<CrawlJobStatus> it = completedCrawlJobStatuses.iterator(); toBeRemoved > 0 && it.hasNext();) {
                CrawlJobStatus crawlJobStatus = it.next();
                // Canceled jobs with no end time are kept, so fewer than toBeRemoved entries may
                // end up removed.
                if (crawlJobStatus.getJobEndTimeInEpochMilli() <= 0)
                    continue;

                jobStatusesToBeRemoved.add(crawlJobStatus);
                toBeRemoved--;
            }

            for (CrawlJobStatus crawlJobStatus : jobStatusesToBeRemoved) {
                // Another thread may already have removed this entry, so the removal is logged
                // only when it actually hit.
                if (crawlJobsStatusesCache.remove(crawlJobStatus.getJobId()) != null) {
                    LOGGER.debug("Removed crawl job status from cache [jobId='{}', endTimeInMilli='{}']", crawlJobStatus.getJobId(), crawlJobStatus.getJobEndTimeInEpochMilli());
                }
            }
            LOGGER.debug("Cache cleanup done");
        }
    }
}
