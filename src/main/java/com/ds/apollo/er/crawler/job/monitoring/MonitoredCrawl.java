package com.ds.apollo.er.crawler.job.monitoring;

import static com.ds.apollo.er.crawler.util.Strings.requireNotNullOrEmpty;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.google.common.util.concurrent.ListenableScheduledFuture;

import java.util.Objects;
import java.util.concurrent.ScheduledFuture;

/**
 * Identity is job id plus tenant, the same pair the supervisor's map key is built from. The future
 * field is written only by the supervisor, under its map lock.
 */
@ThreadSafe
class MonitoredCrawl implements IMonitoredCrawl {
	
	/**
	 * The crawl job identifier
	 */
	private final String crawlJobId;
	
	/**
	 * The crawl job tenant
	 */
	private final String tenant;
	
	/**
	 * Indicates how long must be monitored the crawl job 
	 */
	private final long maxMonitorIntervalInMilli;
	
	/**
	 * The {@link ICrawlMonitoringTimeoutHandler}
	 */
	private final ICrawlMonitoringTimeoutHandler monitoringTimeoutHandler;
	
	/**
	 * The {@link ListenableScheduledFuture} of the scheduled crawl job monitoring timeout task
	 */
	private volatile ListenableScheduledFuture<?> scheduledTimeoutTaskFuture = null;
	
	/**
	 * Creates a new {@link MonitoredCrawl} instance.
	 * @param crawlJobId the crawl job identifier
	 * @param tenant the crawl job tenant
	 * @param maxMonitorIntervalInMilli indicates how long must be monitored the crawl job until considering that
	 *        something went wrong and invoke the specified {@link ICrawlMonitoringTimeoutHandler} 
	 * @param monitoringTimeoutHandler the {@link ICrawlMonitoringTimeoutHandler}
	 */
	public MonitoredCrawl(String crawlJobId,
						  String tenant,
						  long maxMonitorIntervalInMilli,
						  ICrawlMonitoringTimeoutHandler monitoringTimeoutHandler) {
		// The interval is not checked here. startCrawlMonitoring rejects values of 0 or less
		// before building an entry.
		this.crawlJobId = requireNotNullOrEmpty(crawlJobId, "crawlJobId");
		this.tenant = requireNotNullOrEmpty(tenant, "tenant");
		this.maxMonitorIntervalInMilli = maxMonitorIntervalInMilli;
		this.monitoringTimeoutHandler = Objects.requireNonNull(monitoringTimeoutHandler, "monitoringTimeoutHandler");
	}

	@Override
	public boolean equals(Object other) {
		if(this == other) {
			return true;
		}
		
		if(! (other instanceof MonitoredCrawl)) {
			return false;
		}
		
		MonitoredCrawl monitoredCrawl = (MonitoredCrawl) other;
		// Interval, handler and future are ignored, so two entries for the same pair are equal.
		if(! crawlJobId.equals(monitoredCrawl.crawlJobId) || ! tenant.equals(monitoredCrawl.tenant)) {
			return false;
		}
		
		return true;
	}

	@Override
	public String getCrawlJobId() {
		return crawlJobId;
	}

	@Override
	public long getMaxMonitorIntervalInMilli() {
		return maxMonitorIntervalInMilli;
	}

	public ICrawlMonitoringTimeoutHandler getMonitoringTimeoutHandler() {
		return monitoringTimeoutHandler;
	}
	
	/**
	 * Null until the first timeout is scheduled.
	 */
	public ScheduledFuture<?> getScheduledTimeoutTaskFuture() {
		return scheduledTimeoutTaskFuture;
	}

	@Override
	public String getTenant() {
		return tenant;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same two fields as equals, keeping hashCode consistent with it.
		result = prime * result + crawlJobId.hashCode();
		result = prime * result + tenant.hashCode();
		
		return result;
	}

	/**
	 * Rejects null, so once a future is set it is never cleared.
	 */
	public void setScheduledTimeoutTaskFuture(ListenableScheduledFuture<?> scheduledTimeoutTaskFuture) {
		this.scheduledTimeoutTaskFuture = Objects.requireNonNull(scheduledTimeoutTaskFuture, "scheduledTimeoutTaskFuture");
	}
}
