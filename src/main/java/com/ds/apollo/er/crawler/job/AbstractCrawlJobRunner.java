package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.CrawlJobIdentifierFactory;
import com.ds.apollo.er.crawler.ITenantRegistryService;
import com.ds.apollo.er.crawler.IUpgradeStatusProvider;
import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;
import com.ds.apollo.er.crawler.job.status.DummyCrawlStatus;
import com.ds.apollo.er.crawler.job.status.DummyIncrementalCrawlStatus;
import com.ds.apollo.er.crawler.job.status.DummyInitialCrawlStatus;
import com.ds.apollo.er.crawler.job.status.DummyMaintenanceCrawlStatus;
import com.ds.apollo.er.crawler.job.status.ICrawlStatus;
import com.ds.apollo.er.crawler.util.MDCAwareCallable;
import com.ds.apollo.er.crawler.util.Strings;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * A base class that can be implemented to define a type of job to be run.
 * <p>
 * Any concrete class should be executed through this class <code>call</code>
 * method.
 * </p>
 */
@ThreadSafe
abstract class AbstractCrawlJobRunner extends MDCAwareCallable<Void> {

	protected final Logger logger = LoggerFactory.getLogger(getClass());

	protected final String identifier;

	protected final ITenantRegistryService tenantRegistrySvc;

	protected final ExecutorService commonTaskSvc;

	protected final ICrawlJobStatusListener crawlJobStatusListener;

	protected final Map<String, String> extraParameters;

	protected final long creationTimeInEpochMilli;

	protected volatile long startTimeInEpochMilli;

	protected volatile long stopTimeInEpochMilli;

	protected volatile boolean canceled;

	protected volatile Throwable executionError = null;

	protected final IUpgradeStatusProvider upgradeStatusProvider;

	private volatile String pauseReason = null;

	private final Object canceledLock = new Object();

	private final ReentrantLock doneLock = new ReentrantLock();

	private final Condition notDone = doneLock.newCondition();

	private final ConcurrentMap<String, DummyCrawlStatus> dummyCrawlStatusCache = new ConcurrentHashMap<>();

    AbstractCrawlJobRunner(
            ITenantRegistryService tenantRegistrySvc,
            ExecutorService commonTaskSvc,
            ICrawlJobStatusListener crawlJobStatusListener,
            IUpgradeStatusProvider upgradeStatusProvider,
            Map<String, String> extraParameters) {
        this.identifier = CrawlJobIdentifierFactory.make();
        this.tenantRegistrySvc = Objects.requireNonNull(tenantRegistrySvc, "tenantRegistrySvc");
        this.commonTaskSvc = Objects.requireNonNull(commonTaskSvc, "commonTaskSvc");
        this.crawlJobStatusListener = crawlJobStatusListener;
        this.upgradeStatusProvider = upgradeStatusProvider;
        this.extraParameters = extraParameters;
        this.creationTimeInEpochMilli = Instant.now().toEpochMilli();
    }

    // ------------------------------------------------------------
    // FINAL METHODS
    // ------------------------------------------------------------

    @Override
    public final Void _call() throws Exception {
        // The job id goes into the MDC first so that the "Started" and "Stopped" log lines and the
        // listener callbacks all carry it. It is removed in the outer finally so that a pooled
        // thread does not keep it for its next task.
        MDC.put("jobId", identifier);
        try {
            // doneLock is held for the whole run, so waitUntilDone() on another thread blocks on
            // lock() until the run ends. cancel() on a job that has already started never touches
            // this lock.
            doneLock.lock();
            try {
                // Set under doneLock. cancel() reads startTime <= 0 as "not started" and only then
                // sends its own status update and wake-up signal.
                startTimeInEpochMilli = Instant.now().toEpochMilli();
                logger.debug("Started");
                notifyStatusUpdate();
                try {
                    // This method never checks canceled itself. Cancellation only takes effect if
                    // onCall() polls isCanceled().
                    onCall();
                } catch (Throwable t) {
                    // The error is stored before the rethrow so that the final status notification
                    // in the finally block reports it.
                    executionError = t;
                    throw t;
                } finally {
                    // This must be set before signalAll(): waiters only leave their loop once
                    // stopTime > 0 or canceled. Once it is set, cancel() returns false.
                    stopTimeInEpochMilli = Instant.now().toEpochMilli();
                    notifyStatusUpdate();
                    logger.debug("Stopped [canceled='{}']", canceled);
                    // we may have finished the task for another reason than canceling it
                    notDone.signalAll();
                }
            } finally {
                doneLock.unlock();
            }
        } finally {
            MDC.remove("jobId");
        }
        return null;
    }

    /**
     * Cancel the current run.
     *
     * @return <code>false</code> if the task could not be canceled because it
     *         has already completed; <code>true</code> in all other cases.
     * @see java.util.concurrent.Future#cancel(boolean)
     */
    public final boolean cancel() {
        // This lock only serializes the check-and-set of the canceled flag. cancel() never
        // interrupts the running thread.
        synchronized (canceledLock) {
            if (stopTimeInEpochMilli > 0) {
                // we're already done
                return false;
            } else if (canceled) {
                // we're already canceled
                return true;
            } else {
                canceled = true;
            }
        }
        // If the job hasn't started yet, make sure that at least one
        // status update is done.
        if (startTimeInEpochMilli <= 0) {
            notifyStatusUpdate();
            // Wake up any thread waiting for this job to be done.
            doneLock.lock();
            try {
                notDone.signalAll();
            } finally {
                doneLock.unlock();
            }
        }
        return true;
    }

    public final long getCreationTimeInEpochMilli() {
        return creationTimeInEpochMilli;
    }

	/**
	 * Same field as getStopTimeInEpochMilli(). It stays 0 until the run has finished.
	 */
	public final long getEndTimeInEpochMilli() {
		return stopTimeInEpochMilli;
	}

	public final String getIdentifier() {
		return identifier;
	}

	/**
	 * 0 until _call() has started.
	 */
	public final long getStartTimeInEpochMilli() {
		return startTimeInEpochMilli;
	}

	public final long getStopTimeInEpochMilli() {
		return stopTimeInEpochMilli;
	}

	/**
	 * Check if the task has been canceled.
	 * <p>
	 * Can be checked and used internally by implementations of this class.
	 *
	 * @return true if the task was canceled, false otherwise
	 */
	public final boolean isCanceled() {
		return canceled;
	}

	/**
	 * Wait until the task is done (finished or canceled).
	 *
	 * @throws InterruptedException
	 *             If interrupted while waiting for completion
	 */
	public final void waitUntilDone() throws InterruptedException {
		// The loop guards against spurious wake-ups. It returns without the run ending only when
		// the job was canceled, and for a job canceled mid-run the lock already makes the caller
		// wait for the run to end.
		doneLock.lock();
		try {
			// Wait for completion
			while (!canceled && stopTimeInEpochMilli <= 0) {
				notDone.await();
			}
		} finally {
			doneLock.unlock();
		}
	}

	// ------------------------------------------------------------
	// ABSTRACT METHODS
	// ------------------------------------------------------------

	/** @return The status of this job. */
	protected abstract CrawlJobStatus getStatus();

	/**
	 * Create the status for a tenant that was not crawled by this job.
	 *
	 * @param tenant
	 *            The tenant to get the status for
	 *
	 * @return A dummy (placeholder) status
	 */

	protected abstract DummyCrawlStatus createDummyCrawlStatus(String tenant);

	/**
	 * @return The crawl statuses of this job. Empty if the job hasn't started
	 *         crawl yet.
	 */
	protected abstract Collection<ICrawlStatus> getCrawlStatuses();

	/**
	 * Called when the concrete class job is starting.
	 * 
	 * @return void. Doesn't mean anything.
	 * @throws Exception If the job fails
	 */
	protected abstract Void onCall() throws Exception;

	/**
	 * @param strategyClass
	 *            The type of strategy to be executed. Null if the strategy will
	 *            be determined for each tenant.
	 * @param tenants
	 *            The tenants that either have been crawled (in case of a manual
	 *            run) or should be crawled (in case of a scheduled run).
	 * @return The status of the job.
	 */
	protected final CrawlJobStatus getStatus(Class<? extends ICrawlStrategy> strategyClass,
	        Collection<String> tenants) {
		// Delegates to the varargs overload. A null collection fails fast here rather than inside
		// the array conversion.
		Objects.requireNonNull(tenants, "tenants");
		return getStatus(strategyClass, tenants.toArray(new String[tenants.size()]));
	}

	/**
	 * Check if an upgrade is currently running on the target crawl tenant.
	 * 
	 * @param tenantName
	 *            The tenant to crawl
	 */
	protected void ensureNoUpgradeIsRunning(String tenantName) {
		// A null provider means no upgrade check is ever made.
		if ((upgradeStatusProvider != null) && !upgradeStatusProvider.isUpgradeDone(tenantName)) {
			logger.info("Pausing crawl, an upgrade is currently running on tenant '{}'...", tenantName);
			long upgradeWaitingStartTimeInNanoseconds = System.nanoTime();
			try {
				// While this is set, status snapshots report the job as paused. The finally block
				// clears it even when the wait is interrupted.
				pauseReason = "Upgrade running on tenant '" + tenantName + "'...";
				upgradeStatusProvider.waitUntilUpgradeDone(tenantName);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and rethrows unchecked, because this method does not
				// declare InterruptedException.
				Thread.currentThread().interrupt();
				throw new RuntimeException("interrupted", e);
			} finally {
				pauseReason = null;
			}
			logger.info("Upgrade done for tenant '{}' ! Resuming crawl after '{}'", tenantName,
			        Strings.nanosecondsToString(System.nanoTime() - upgradeWaitingStartTimeInNanoseconds));
		}
	}

	/**
	 * Get the status of this crawl job.
	 * <p>Protected access for use in subclasses' getStatus(), 
	 * BUT CAUTION : potentially consuming.
	 * 
	 * @param strategyClass The type of strategy that should be/have been executed. Null if the strategy will
	 *            be determined for each tenant and is not known in advance.
	 * @param tenants
	 *            The tenants that either have been crawled (in case of a manual
	 *            run) or should be crawled (in case of a scheduled run). We
	 *            want a status for each of them. If a status is not available
	 *            (typically because the tenant hasn't been crawled yet) then we
	 *            use a placeholder status.
	 * @return The status of this crawl job.
	 */
    @SuppressWarnings("deprecation")
	protected final CrawlJobStatus getStatus(Class<? extends ICrawlStrategy> strategyClass, String... tenants) {

        // Copied because the subclass may return a read-only view, and dummy statuses are appended
        // below.
        final List<ICrawlStatus> crawlStatuses = new ArrayList<>(getCrawlStatuses());

        // With no tenants given, no dummy statuses are added, not even cached ones.
        if (tenants.length > 0) {
            // Add dummy statuses where missing
            final Set<String> tenantsCopy = new HashSet<>(Arrays.asList(tenants));
            // Make sure we also add dummy statuses for tenants that
            // already have a cached dummy status
            tenantsCopy.addAll(dummyCrawlStatusCache.keySet());
            // Tenants that have a real status are dropped. Example: tenants {a, b}, a real status
            // for a, and a cached dummy for c give dummies for b and c.
            for (ICrawlStatus status : crawlStatuses) {
                tenantsCopy.remove(status.getTenant());
            }
            if (tenantsCopy.size() > 0) {
                for (String tenant : tenantsCopy) {
                    // computeIfAbsent returns the same dummy instance on every call. Cached
                    // dummies are never evicted, but the loop above hides them once a real status
                    // exists.
                    crawlStatuses.add(dummyCrawlStatusCache.computeIfAbsent(tenant, t -> createDummyCrawlStatus(t)));
                }
            }
        }

        return new CrawlJobStatus(identifier, tenantRegistrySvc.getActivity(), creationTimeInEpochMilli,
                startTimeInEpochMilli, stopTimeInEpochMilli, canceled, pauseReason, strategyClass, executionError,
                crawlStatuses);
    }

	/**
	 * @param strategy The strategy that should be/have been executed for this tenant.
	 * @param tenant The tenant to get the status for.
	 * @param creationTimeInEpochMilli The creation time of the crawl
	 * @param startTimeInEpochMilli The start time of the crawl
	 * @param stopTimeInEpochMilli The stop time of the crawl
	 * @param executionError The error of the crawl, if any
	 * @return A dummy status matching the type of the strategy
	 */
	protected static final DummyCrawlStatus createDummyCrawlStatus(ICrawlStrategy strategy, String tenant,
	        long creationTimeInEpochMilli, long startTimeInEpochMilli,
	        long stopTimeInEpochMilli, Throwable executionError) {
		Strings.requireNotNullOrEmpty(tenant, "tenant");
		// A null strategy matches none of these branches and gets a plain DummyCrawlStatus.
		if ((strategy instanceof IncrementalCrawlStrategy)) {
			return new DummyIncrementalCrawlStatus(tenant, creationTimeInEpochMilli,
			        startTimeInEpochMilli, stopTimeInEpochMilli, executionError);
		} else if (strategy instanceof MaintenanceCrawlStrategy) {
			return new DummyMaintenanceCrawlStatus(tenant, creationTimeInEpochMilli,
			        startTimeInEpochMilli, stopTimeInEpochMilli, executionError);
		} else if (strategy instanceof InitialCrawlStrategy) {
			return new DummyInitialCrawlStatus(tenant, creationTimeInEpochMilli,
			        startTimeInEpochMilli, stopTimeInEpochMilli, executionError);
		} else {
			return new DummyCrawlStatus(tenant, creationTimeInEpochMilli,
			        startTimeInEpochMilli, stopTimeInEpochMilli, executionError);
		}
	}

	/**
     * Notify status, swallow any error.
     */
    private void notifyStatusUpdate() {
        // The listener is optional. Exceptions are caught so that a failing listener cannot abort
        // a run or skip the stop/signal steps in _call(). Errors are not caught.
        if (crawlJobStatusListener != null) {
            try {
                crawlJobStatusListener.onCrawlJobStatusUpdate(getStatus());
            } catch (Exception e) {
                // What could be done here ? Only log for notification.
                logger.error("An error happened while notifying status update: '{}'", e.getMessage(), e);
            }
        }
    }
}
