package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.AcquiredCrawlResource;
import com.ds.apollo.er.crawler.ITenantRegistryService;
import com.ds.apollo.er.crawler.IUpgradeStatusProvider;
import com.ds.apollo.er.crawler.TenantNotRegisteredException;
import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;
import com.ds.apollo.er.crawler.job.status.DummyCrawlStatus;
import com.ds.apollo.er.crawler.job.status.ICrawlStatus;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

/**
 * Crawl runner implementation based on the given {@link ICrawlStrategy crawl strategy}.
 * 
 * <p>
 *   It ensures that the following conditions are verified during the execution of the given crawl strategy:
 *   <ul>
 *     <li>no upgrade is currently running for the tenant,</li>
 *     <li>an appropriate {@link AcquiredCrawlResource crawl resource} is acquired before executing the crawl,</li>
 *     <li>ensures that the crawl end point is reachable before executing the crawl,</li>
 *     <li>ensures that the crawl context is set accordingly before executing the crawl,</li>
 *     <li>flushes the crawl end point once the crawl is done,</li>
 *     <li>and releases the crawl resource when the crawl is done.</li>
 *   </ul>
 * </p>
 */
@ThreadSafe
class GenericCrawlJobRunner extends AbstractCrawlJobRunner {
	
	private final String tenant;
	private final int crawlEndPointConcurrencyLevel;
	private final ICrawlStrategy crawlStrategy;
	
	public GenericCrawlJobRunner(
			final String tenant,
			final ITenantRegistryService tenantRegistrySvc,
			final ExecutorService executorSvc,
			final ICrawlJobStatusListener crawlJobStatusListener,
			final ICrawlStrategy crawlStrategy,
			final IUpgradeStatusProvider upgradeStatusProvider,
			final int crawlEndPointConcurrencyLevel,
			final Map<String, String> extraParameters) {
		
		super(tenantRegistrySvc, executorSvc, crawlJobStatusListener, upgradeStatusProvider, extraParameters);
		this.tenant = Strings.requireNotNullOrEmpty(tenant, "tenant");
		this.crawlStrategy = Objects.requireNonNull(crawlStrategy, "crawlStrategy");
		// The status is initialized at construction with the creation time, so getStatus has
		// something to report before the job runs.
		this.crawlStrategy.initializeCrawlStatus(tenant, this.creationTimeInEpochMilli);
		
		// The concurrency level is clamped to at least 1; for example, 0 or -3 becomes 1.
		this.crawlEndPointConcurrencyLevel = Math.max(1, crawlEndPointConcurrencyLevel);
	}

	@Override
	public CrawlJobStatus getStatus() {
		return this.getStatus(this.crawlStrategy.getClass(), this.tenant);
	}
	
	@Override
	protected DummyCrawlStatus createDummyCrawlStatus(final String tenant) {
		return this.createDummyCrawlStatus(
				this.crawlStrategy,
				tenant,
				this.creationTimeInEpochMilli,
				this.startTimeInEpochMilli,
				this.stopTimeInEpochMilli,
				this.executionError);
	}
	
	@Override
	protected Collection<ICrawlStatus> getCrawlStatuses() {
		return this.crawlStrategy.getCrawlStatuses();
	}

	@Override
	protected Void onCall() throws Exception {
		// Checked before anything is acquired, so a job canceled early returns with nothing to
		// release.
		if (this.canceled) {
			this.logger.info("Stopping execution: job has been canceled");
			return null;
		}
		
		// Ensure no upgrade currently running
		this.ensureNoUpgradeIsRunning(this.tenant);

		// Acquire appropriate crawl resource
		AcquiredCrawlResource crawlResource;
		try {
			crawlResource = tenantRegistrySvc.tryAcquireCrawlResource(
					this.identifier,
					this.tenant,
					this.crawlEndPointConcurrencyLevel);
			
			// A null result means the tenant's crawl resources are in use; the call below then
			// blocks until they are free.
			if (crawlResource == null) {
				
				final long startTimeInNanos = System.nanoTime();
				
				this.logger.info("Crawl resources of tenant '{}' already in use, waiting to acquire...", this.tenant);
				
				// Waiting for acquisition
				crawlResource = tenantRegistrySvc.acquireCrawlResource(
						this.identifier,
						this.tenant,
						this.crawlEndPointConcurrencyLevel
						);
				
				this.logger.info("Acquired crawl resources for tenant '{}' in '{}'", this.tenant, Strings.nanosecondsToString(System.nanoTime() - startTimeInNanos));
			}
		}
		catch (TenantNotRegisteredException e) {
			this.logger.error("Failed to start crawl job for tenant '{}': tenant is not registered", this.tenant);
			throw e;
		}
		catch (InterruptedException e) {
			// Restores the interrupt flag cleared by the blocking acquire so the executor still
			// sees it, then ends the job with an unchecked exception.
			Thread.currentThread().interrupt();
			throw new RuntimeException("interrupted", e);
		}
		catch (Exception e) {
			this.logger.error("Failed to acquire crawl resource for tenant '{}'", this.tenant, e);
			throw e;
		}

		// From here on the resource is held, and the finally block releases it on every exit:
		// cancel, unreachable end point, crawl or flush failure.
		try {
			// Ensure crawl end point is available
			try {
				crawlResource.getCrawlEndPoint().assertReachable();
			}
			catch (Exception e) {
				this.logger.error("Failed to start crawl job for tenant '{}': crawl end point not reachable", this.tenant, e);
				throw e;
			}
			
			// Check crawl has not been canceled meanwhile
			if (this.canceled) {
				this.logger.info("Stopping execution: job has been canceled");
				return null;
			}

			try {
				final CrawlContext.Builder crawlContextBuilder = new CrawlContext.Builder();
				crawlContextBuilder.withTenant(this.tenant, crawlResource.getCrawlEndPoint());
				crawlContextBuilder.withExtraParameters(this.extraParameters);
				
				final CrawlContext crawlContext = crawlContextBuilder.build(
						this.identifier,
						this.commonTaskSvc,
						this.creationTimeInEpochMilli);
	
				this.crawlStrategy.crawl(crawlContext);
			}
			catch (Exception e) {
				this.logger.error("An error happened during crawl: '{}'", e.getMessage(), e);
				throw e;
			}
			
			try {
				// Only reached when the crawl succeeded; a crawl exception skips the flush but
				// still releases the resource.
				crawlResource.getCrawlEndPoint().flush();
			}
			catch (Exception e) {
				this.logger.error("Failed to flush crawl end point: '{}'", e.getMessage(), e);
				throw e;
			}
		}
		finally {
			try {
				tenantRegistrySvc.releaseCrawlResource(crawlResource);
			}
			catch (Exception e) {
				// A release failure is only logged, so it cannot replace an exception already
				// thrown by the try block.
				this.logger.warn(
						"An error happened while releasing crawl resource of tenant '{}': '{}'",
						crawlResource.getTenant(),
						e.getMessage(),
						e
						);
			}
		}
		
		return null;
	}
	
}
