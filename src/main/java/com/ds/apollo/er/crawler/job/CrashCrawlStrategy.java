package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.job.status.MutableCrawlStatus;

import java.util.Objects;

import org.slf4j.MDC;

/**
 * A fake crawl strategy to simulate a fatal crash by throwing a bogus
 * exception instead of executing any crawling strategy. Fatal crashes are just
 * {@link Error}s which are not ignorable, thus must be simulated with
 * {@link Error} rather than an {@link Exception}.
 */
@ThreadSafe
public class CrashCrawlStrategy extends AbstractCrawlStrategy<MutableCrawlStatus> {
	private final Throwable throwable;

	/**
	 * Take the {@link Throwable} triggering the crash
	 * 
	 * @param throwable The cause of the crash
	 */
	public CrashCrawlStrategy(Throwable throwable) {
		this.throwable = Objects.requireNonNull(throwable, "throwable");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("CrashCrawlStrategy {").append(System.lineSeparator());
		sb.append("\t").append("throwable='").append(throwable).append("'").append(System.lineSeparator());
		sb.append("}");
		return sb.toString();
	}

	@Override
	protected MutableCrawlStatus createCrawlStatus(String tenant, long creationTimeInEpochMilli) {
		// Only the tenant and the creation time are set. Nothing else is ever recorded on this
		// status.
		MutableCrawlStatus status = new MutableCrawlStatus(tenant);
		status.setCrawlCreationTimeInEpochMilli(creationTimeInEpochMilli);
		return status;
	}

	@Override
	protected void onCrawl(CrawlContext context) {
		// Here we crash just once, for only any one tenant (the first one)
		for (String tenant : context.getTenants()) {
			// Tagged so that the crash log line carries the tenant. It is removed in finally
			// because the Error leaves the method. Which tenant comes first depends on the
			// context's map order.
			MDC.put("tenant", tenant);
			try {
				logger.info("Crashing for '{}'", tenant);
				// This error can't be ignored...
				throw new Error(throwable);
			} finally {
				MDC.remove("tenant");
			}
		}
	}
}
