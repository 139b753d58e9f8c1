package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.AcquiredCrawlResource;
import com.ds.apollo.er.crawler.ITenantRegistryService;
import com.ds.apollo.er.crawler.ITenantStatus;
import com.ds.apollo.er.crawler.IUpgradeStatusProvider;
import com.ds.apollo.er.crawler.TenantNotRegisteredException;
import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;
import com.ds.apollo.er.crawler.job.status.DummyCrawlStatus;
import com.ds.apollo.er.crawler.job.status.ICrawlStatus;
import com.ds.apollo.er.crawler.util.Strings;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Crawl runner implementation based on the given {@link ICrawlStrategy crawl strategy}.
 * 
 * <p>
 *   It ensures that the crawl is managed as follow:
 *   <ul>
 *     <li>continuously iterates over all the tenants being crawled (as defined by the {@link IncrementalCrawlStrategy}),</li>
 *     <li>iterations are reproduced at a fixed rate for all the tenants (as defined by the given crawl interval in milliseconds). If an iteration runs for too long,
 *         the next iteration will run immediately.</li>
 *     <li>ensures that for each iteration the {@link ICrawlEndPoint#assertReachable() crawl end point is reachable} before executing the crawl,</li>
 *     <li>ensures that for each iteration the crawl context is set accordingly before executing the crawl,</li>
 *     <li>and flushes and releases the crawl resources for each iteration when the crawl is done.</li>
 *   </ul>
 * </p>
 */
@ThreadSafe
class IncrementalCrawlJobRunner extends AbstractCrawlJobRunner {
	
	private final IncrementalCrawlStrategy crawlStrategy;
	private final long jobIntervalInMilli;
	private final ReentrantLock crawlLock;
	
	public IncrementalCrawlJobRunner(
			final ITenantRegistryService tenantRegistrySvc,
			final ExecutorService executorSvc,
			final ICrawlJobStatusListener crawlJobStatusListener,
			final IncrementalCrawlStrategy crawlStrategy,
			final long jobIntervalInMilli,
			final IUpgradeStatusProvider upgradeStatusProvider,
			final Map<String, String> extraParameters) {
		
		super(tenantRegistrySvc, executorSvc, crawlJobStatusListener, upgradeStatusProvider, extraParameters);
		// Fair lock: waiting threads acquire it in arrival order. It covers tenant selection and
		// the crawl, never the flush or the sleep.
		this.crawlLock = new ReentrantLock(true);
		this.crawlStrategy = Objects.requireNonNull(crawlStrategy, "crawlStrategy");
		// Not validated; zero or negative makes iterations run back to back without sleeping.
		this.jobIntervalInMilli = jobIntervalInMilli;
	}
	
	public void startTenantCrawl(final String tenant) {
		this.crawlStrategy.startTenantCrawl(tenant);
	}
	
	public boolean isCrawlingTenant(final String tenant) {
		return this.crawlStrategy.isCrawlingTenant(tenant);
	}
	
	public boolean isCrawlingTenants() {
		return this.crawlStrategy.isCrawlingTenants();
	}
	
	public void stopTenantCrawl(final String tenant) {
		// Logs only when the strategy reports that it stopped something.
		if (this.crawlStrategy.stopTenantCrawl(tenant)) {
			this.logger.info("Stopped tenant '{}' crawl", tenant);
		}
	}
	
	@Override
	public CrawlJobStatus getStatus() {
		return this.getStatus(
				this.crawlStrategy.getClass(),
				this.crawlStrategy.getCrawledTenants());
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
		// A job canceled before it starts never runs an iteration.
		boolean continuLoop = this.canceled == false;
		final Thread currentThread = Thread.currentThread();
		
		// The loop ends on thread interrupt or on cancel.
		while (currentThread.isInterrupted() == false && continuLoop) {
			
			final Instant iterationStartInstant = Instant.now();
			
			// Iterate over all tenants
			final List<AcquiredCrawlResource> acquiredCrawlResources = new ArrayList<>();
			this.crawlLock.lock();
			try {
				// Prepare the context in the loop
				final CrawlContext.Builder crawlContextBuilder = new CrawlContext.Builder();
				// A new builder each iteration, so tenants skipped now are not carried over from
				// the previous one.
				crawlContextBuilder.withExtraParameters(this.extraParameters);
				
				// Check status of all tenants
				final Map<String, ITenantStatus> tenantStatuses = this.tenantRegistrySvc.getTenantStatuses(true);
				
				for (final String crawledTenant : this.crawlStrategy.getCrawledTenants()) {
					
					// Check crawl has not been canceled meanwhile
					if (this.canceled) {
						this.logger.info("Stopping execution: job has been canceled");
						// Returning here still runs the finally block, which releases the
						// resources already acquired this iteration.
						return null;
					}
					
					// Check upgrade is not currently running
					if (this.upgradeStatusProvider != null) {
						if (this.upgradeStatusProvider.isUpgradeDone(crawledTenant) == false) {
							this.logger.info("Skip crawl of tenant '{}': upgrade is currently running", crawledTenant);
							continue;
						}
					}
					
					final ITenantStatus tenantStatus = tenantStatuses.get(crawledTenant);
					// Tenants are skipped, in this order, when unknown, inactive, unregistered,
					// not initialized, or with no crawlable events (count <= 0).
					if (tenantStatus == null) {
						this.logger.debug("Skip crawl of tenant '{}': unknown", crawledTenant);
						continue;
					}
					else if (tenantStatus.isActive() == false) {
						this.logger.debug("Skip crawl of tenant '{}': not active", crawledTenant);
						continue;
					}
					else if (tenantStatus.isRegistered() == false) {
						this.logger.debug("Skip crawl of tenant '{}': not registered", crawledTenant);
						continue;
					}
					else if (tenantStatus.isCrawlInitialized() == false) {
						this.logger.debug("Skip crawl of tenant '{}': crawl has not been initialized", crawledTenant);
						continue;
					}
					else if (tenantStatus.getCrawlableEventCount() <= 0) {
						this.logger.debug("Skip crawl of tenant '{}': no events", crawledTenant);
						continue;
					}
					
					// Check that the crawl of the tenant is possible (i.e. is not being simultaneously crawled)
					AcquiredCrawlResource acquiredCrawlResource;
					try {
						// Any acquisition failure skips only this tenant; the other tenants are
						// still crawled.
						acquiredCrawlResource = this.tenantRegistrySvc.tryAcquireCrawlResource(
								this.identifier,
								crawledTenant);
					}
					catch (TenantNotRegisteredException e) {
						this.logger.warn("Skip crawl of tenant '{}': not registered", crawledTenant);
						continue;
					}
					catch (Exception e) {
						this.logger.warn("Skip crawl of tenant '{}': failed to acquire crawl resource", crawledTenant, e);
						continue;
					}
					
					// Null means another job holds this tenant's resource; the tenant is retried
					// next iteration.
					if (acquiredCrawlResource == null) {
						this.logger.warn("Skip crawl of tenant '{}': being crawled", crawledTenant);
						continue;
					}
					else {
						try {
							// Ensure crawl end point is available for this incremental crawl iteration
							final ICrawlEndPoint crawlEndPoint = acquiredCrawlResource.getCrawlEndPoint();
							// If unreachable, the resource is released at once and never added to
							// the list, so the finally block does not release it twice.
							crawlEndPoint.assertReachable();
							
							// Add resources to crawl context for the current crawled tenant
							crawlContextBuilder.withTenant(crawledTenant, crawlEndPoint);
							
							// Added only after the tenant is in the context, so every listed
							// resource belongs to a crawled tenant.
							acquiredCrawlResources.add(acquiredCrawlResource);
						}
						catch (Exception e) {
							this.tenantRegistrySvc.releaseCrawlResource(acquiredCrawlResource);
							this.logger.warn("Skip crawl of tenant '{}': crawl end point not available", crawledTenant, e);
						}
					}
				}
				
				// Check crawl has not been canceled meanwhile
				if (this.canceled) {
					this.logger.info("Stopping execution: job has been canceled");
					return null;
				}
				
				// Launch the crawl with the tenants added to the context
				try {
					
					// Runs even when every tenant was skipped, with a context that holds no
					// tenant.
					this.crawlStrategy.crawl(
							crawlContextBuilder.build(
									this.identifier,
									this.commonTaskSvc,
									this.creationTimeInEpochMilli));
				}
				catch (Exception e) {
					// Catch exception for this specific crawl iteration without impacting the other iterations
					this.logger.error("An error happened during crawl: '{}'", e.getMessage(), e);
				}
			}
			finally {
				// Ensure to release the lock on the crawl before waiting for the crawl interval to pass
				this.crawlLock.unlock();
				
				// Flush crawl end points
				for (final AcquiredCrawlResource acquiredCrawlResource : acquiredCrawlResources) {
					
					try {
						// A flush failure is logged and does not prevent the release that follows.
						acquiredCrawlResource.getCrawlEndPoint().flush();
					}
					catch (Exception e) {
						this.logger.error("Failed to flush crawl end point: '{}'", e.getMessage(), e);
					}
					
					try {
						this.tenantRegistrySvc.releaseCrawlResource(acquiredCrawlResource);
					}
					catch (Exception e) {
						this.logger.warn(
								"An error happened while releasing crawl resource of tenant '{}': '{}'",
								acquiredCrawlResource.getTenant(),
								e.getMessage(),
								e
								);
					}
				}
			}
			
			// The cancel flag is read again after the iteration's resources are released.
			continuLoop = this.canceled == false;
			this.logger.trace("Continue ? '{}' [canceled='{}']", continuLoop, this.canceled);
				
			// Compute the time to sleep
			final Duration crawlIterationDuration = Duration.between(iterationStartInstant, Instant.now()); 
			// With a 60000 ms interval, a 45000 ms iteration sleeps 15000 ms; a 70000 ms iteration
			// gives -10000, so the next iteration starts at once with no catch-up.
			final long timeToSleepInMillis = this.jobIntervalInMilli - crawlIterationDuration.toMillis();
			if (this.logger.isTraceEnabled()) {
				this.logger.trace(
						"Time to sleep in millis: '{}' [jobIntervalInMilli='{}', crawlIterationDuration='{}']",
						timeToSleepInMillis,
						this.jobIntervalInMilli,
						Strings.nanosecondsToString(crawlIterationDuration.toNanos())
						);
			}
			
			// Wait until next crawl
			if (timeToSleepInMillis > 0) {
				
				try {
					Thread.sleep(timeToSleepInMillis);
				}
				catch (InterruptedException e) {
					// Restores the interrupt flag and ends the job; a cancel with interrupt during
					// the sleep ends up here.
					currentThread.interrupt();
					throw new RuntimeException("interrupted", e);
				}
			}
		}
		
		return null;
	}

}
