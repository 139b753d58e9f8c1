/*
 * Crawl strategy that crawls nothing: it sleeps for a fixed duration once per tenant of the
 * context, one tenant after another, and tags log lines with the tenant through MDC.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.job.status.MutableCrawlStatus;

import org.slf4j.MDC;

@ThreadSafe
public class SleepCrawlStrategy extends AbstractCrawlStrategy<MutableCrawlStatus> {

	private final long sleepDurationInMilli;

	public SleepCrawlStrategy(final long sleepDurationInMilli) {
		// Zero is allowed and means no wait; a run lasts about the duration times the tenant
		// count, e.g. 500 ms for 4 tenants is about 2 s.
		if (sleepDurationInMilli < 0)
			throw new IllegalArgumentException("sleepDurationInMilli MUST BE greater than or equals to 0");
		this.sleepDurationInMilli = sleepDurationInMilli;
	}

	@Override
	public String toString() {
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("SleepCrawlStrategy").append(" {").append(System.lineSeparator());
		stringBuilder.append("\t").append("sleepDurationInMilli").append("='").append(sleepDurationInMilli).append("'");
		stringBuilder.append(System.lineSeparator()).append("}");
		return stringBuilder.toString();
	}

	@Override
	protected MutableCrawlStatus createCrawlStatus(final String tenant, final long creationTimeInEpochMilli) {
		// Only the creation time is set; this strategy sets no start or end time.
		final MutableCrawlStatus ret = new MutableCrawlStatus(tenant);
		ret.setCrawlCreationTimeInEpochMilli(creationTimeInEpochMilli);
		return ret;
	}

	@Override
	protected void onCrawl(final CrawlContext context) {
		for (final String tenant : context.getTenants()) {
			MDC.put("tenant", tenant);
			try {
				logger.info("Sleeping for '{}' milliseconds", sleepDurationInMilli, tenant);

				try {
					Thread.sleep(sleepDurationInMilli);
					logger.info("Slept successfully for '{}'", sleepDurationInMilli, tenant);
				} catch (final InterruptedException e) {
					// The interrupt flag is restored before the unchecked exception, so callers
					// can still see the interruption; the remaining tenants are skipped.
					Thread.currentThread().interrupt(); // set interrupt flag
					throw new RuntimeException("interrupted");
				}
			} finally {
				MDC.remove("tenant");
			}
		}
	}
}
