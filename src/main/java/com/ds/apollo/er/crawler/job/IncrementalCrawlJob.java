/*
 * Pairs an incremental crawl runner with the future of the task executing it, exposing the job
 * interface plus per-tenant start and stop. Every query and tenant operation delegates to the
 * runner; only cancellation also touches the future.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Objects;

@ThreadSafe
public class IncrementalCrawlJob implements ICrawlJob {
	
	protected final IncrementalCrawlJobRunner crawlJobRunner;
	protected final ListenableFuture<Void> crawlJobTaskFuture;
	
	public IncrementalCrawlJob(
			final IncrementalCrawlJobRunner crawlJobRunner,
			final ListenableFuture<Void> crawlJobTaskFuture) {
		
		this.crawlJobRunner = Objects.requireNonNull(crawlJobRunner, "crawlJobRunner");
		this.crawlJobTaskFuture = Objects.requireNonNull(crawlJobTaskFuture, "crawlJobFuture");
	}
	
	@Override
	public final synchronized void cancel() {
		this.crawlJobRunner.cancel();
		this.crawlJobTaskFuture.cancel(true);
	}
	
	@Override
	public final String getIdentifier() {
		return this.crawlJobRunner.getIdentifier();
	}
	
	public boolean isCrawlingTenant(final String tenant) {
		return this.crawlJobRunner.isCrawlingTenant(tenant);
	}
	
	public boolean isCrawlingTenants() {
		return this.crawlJobRunner.isCrawlingTenants();
	}
	
	@Override
	public final CrawlJobStatus getStatus() {
		return this.crawlJobRunner.getStatus();
	}
	
	public void startTenantCrawl(final String tenant) {
		this.crawlJobRunner.startTenantCrawl(tenant);
	}
	
	public void stopTenantCrawl(final String tenant) {
		this.crawlJobRunner.stopTenantCrawl(tenant);
	}
	
	@Override
	public void waitUntilDone() throws InterruptedException {
		this.crawlJobRunner.waitUntilDone();
	}

}
