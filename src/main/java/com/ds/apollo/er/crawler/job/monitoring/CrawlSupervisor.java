package com.ds.apollo.er.crawler.job.monitoring;

import static com.ds.apollo.er.crawler.util.Strings.nanosecondsToString;
import static com.ds.apollo.er.crawler.util.Strings.requireNotNullOrEmpty;

import com.ds.apollo.er.crawler.ICrawlJobsStatusesProvider;
import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;
import com.ds.apollo.er.crawler.util.ExecutorServiceHelper;
import com.ds.apollo.er.crawler.util.LogUncaughtExceptionHandler;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one timeout task per job id and tenant pair. All reads and writes of monitoredCrawlPerId
 * happen under monitoredCrawlPerJobIdLock, and every timeout runs on one daemon thread.
 */
@ThreadSafe
public class CrawlSupervisor implements Closeable {
	
	/**
	 * Receives the outcome of each timeout task. A cancelled task also arrives here, as a
	 * CancellationException, the class given to the handler below.
	 */
	private static class ScheduledTimeoutTaskCallback implements FutureCallback<Void> {

		@Override
		public void onFailure(Throwable e) {
			UNCAUGHT_EXCEPTION_HANDLER.uncaughtException(Thread.currentThread(), e);
		}

		@Override
		public void onSuccess(Void v) { /* nothing to do */ }
	}
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CrawlSupervisor.class);
	/**
	 * Shared by the pool threads and by the timeout task callback.
	 */
	private static final LogUncaughtExceptionHandler UNCAUGHT_EXCEPTION_HANDLER = new LogUncaughtExceptionHandler(LOGGER, CancellationException.class);	
	private static final String SUPERVISOR_TASK_ID_FORMAT = "CrawlSupervisor-%d";
	
	/**
	 * The supervisor {@link ListeningScheduledExecutorService}
	 */
	private final ListeningScheduledExecutorService scheduledExecutorSvc;
	
	/**
	 * An {@link Optional} of {@link ICrawlJobsStatusesProvider}
	 */
	private final Optional<ICrawlJobsStatusesProvider> optCrawlJobsStatusesProvider;
	
	/**
	 * The {@link Map} of {@link MonitoredCrawl} per id
	 */
	private final Map<String, MonitoredCrawl> monitoredCrawlPerId = new HashMap<>();
	
	/** 
	 * The monitoredCrawlPerJobId lock 
	 */
	private final Object monitoredCrawlPerJobIdLock = new Object();
	
	/** 
	 * The close lock 
	 */
	private final Object closeLock = new Object();
	
	/**
	 * Indicates if this crawl monitor has been closed
	 */
	private volatile boolean closed = false;
	
	/**
	 * Creates a new {@link CrawlSupervisor} instance.<br>
	 * <br>
	 * Note: {@link CrawlSupervisor} instances MUST be closed in order to terminate the threads it uses.
	 */
	public CrawlSupervisor() {
		this(null);
	}
	
	/**
	 * Creates a new {@link CrawlSupervisor} instance.<br>
	 * <br>
	 * Note: {@link CrawlSupervisor} instances MUST be closed in order to terminate the threads it uses.
	 * @param crawlJobsStatusesProvider an {@link ICrawlJobsStatusesProvider}
	 */
	public CrawlSupervisor(ICrawlJobsStatusesProvider crawlJobsStatusesProvider) {
		this.optCrawlJobsStatusesProvider = Optional.ofNullable(crawlJobsStatusesProvider);
		
		ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder();
		threadFactoryBuilder.setNameFormat(SUPERVISOR_TASK_ID_FORMAT);
		threadFactoryBuilder.setUncaughtExceptionHandler(UNCAUGHT_EXCEPTION_HANDLER);
		// Daemon threads do not keep the JVM alive. Pending timeouts are cancelled only by close,
		// not by exit.
		threadFactoryBuilder.setDaemon(true);
		
		// One thread runs timeouts one at a time, so a slow timeout handler delays every later
		// timeout.
		ScheduledExecutorService scheduledExecuterSvc = Executors.newScheduledThreadPool(1, threadFactoryBuilder.build());
		this.scheduledExecutorSvc = MoreExecutors.listeningDecorator(scheduledExecuterSvc);
	}

	@Override
	public void close() throws IOException {
		// Only the first close goes on. The flag is volatile, so other methods can read it without
		// this lock.
		synchronized(closeLock) {
			if(closed) {
				return;
			}
			
			closed = true;
		}
	
		// Cancels and removes every entry under the map lock. The iterator's remove avoids a
		// ConcurrentModificationException.
		synchronized(monitoredCrawlPerJobIdLock) {
			Iterator<MonitoredCrawl> monitoredCrawlIterator = monitoredCrawlPerId.values().iterator();
			while(monitoredCrawlIterator.hasNext()) {
				MonitoredCrawl monitoredCrawl = monitoredCrawlIterator.next();
				unsafeStopMonitoredCrawl(monitoredCrawl);
				monitoredCrawlIterator.remove();
			}
		}
		
		ExecutorServiceHelper.shutdown(LOGGER, scheduledExecutorSvc, 0, TimeUnit.SECONDS);
	}
	
	/**
	 * @return a {@link Set} of {@link IMonitoredCrawl} instances
	 */
	public Set<IMonitoredCrawl> listMonitoredCrawlJobs() {
		assertNotClosed();
		
		// Returns a snapshot of the set. Later starts and stops do not change it, but its elements
		// are the live entries.
		Set<IMonitoredCrawl> monitoredCrawls = new HashSet<>();
		synchronized (monitoredCrawlPerJobIdLock) {
			for(MonitoredCrawl monitoredCrawl : monitoredCrawlPerId.values()) {
				monitoredCrawls.add(monitoredCrawl);
			}
		}
		
		return monitoredCrawls;
	}
	
	/**
	 * Indicates if the specified crawl job is monitored by this instance of {@link CrawlSupervisor}
	 * @param crawlJobId the crawl job identifier
	 * @param tenant the crawl job tenant
	 * @return true if the specified crawl job is monitored by this instance of {@link CrawlSupervisor}, false otherwise
	 */
	public boolean isMonitoringCrawl(String crawlJobId, String tenant) {		
		requireNotNullOrEmpty(crawlJobId, "crawlJobId");
		requireNotNullOrEmpty(tenant, "tenant");
		
		assertNotClosed();
		
		synchronized (monitoredCrawlPerJobIdLock) {
			String monitoredCrawlId = createMonitoredCrawlId(crawlJobId, tenant);
			MonitoredCrawl monitoredCrawl = monitoredCrawlPerId.get(monitoredCrawlId);
			
			return monitoredCrawl != null;
		}
	}
	
	/**
	 * Restarts the monitoring timeout of the specified, already monitored, crawl job.
	 * @param crawlJobId the crawl job identifier
	 * @param tenant the crawl job tenant
	 */
	public void monitorCrawl(String crawlJobId, String tenant) {
		requireNotNullOrEmpty(crawlJobId, "crawlJobId");
		requireNotNullOrEmpty(tenant, "tenant");
		
		assertNotClosed();
		
		synchronized (monitoredCrawlPerJobIdLock) {
			String monitoredCrawlId = createMonitoredCrawlId(crawlJobId, tenant);
			MonitoredCrawl monitoredCrawl = monitoredCrawlPerId.get(monitoredCrawlId);
			if(monitoredCrawl == null) {
				throw new IllegalStateException("Crawl job '" + crawlJobId + "' for tenant '" + tenant + "' is not monitored");
			}
			
			// Cancels the pending timeout and starts a full new interval from now. A crawl that
			// already timed out has been removed from the map and makes this throw.
			scheduleTimeoutTask(monitoredCrawl);
			
			// Looks up status by job id only, and calls the provider while the map lock is held.
			Optional<String> crawlJobStatus = getCrawlJobStatus(crawlJobId);
			if(crawlJobStatus.isPresent()) {
				LOGGER.info("Monitored crawl [crawlJobId='{}', "
						+ "tenant='{}', "
						+ "maxMonitorIntervalInMilli='{}', "
						+ "status='{}']", 
						monitoredCrawl.getCrawlJobId(), 
						monitoredCrawl.getTenant(), 
						monitoredCrawl.getMaxMonitorIntervalInMilli(), 
						crawlJobStatus.get());
			}
			else {
				LOGGER.info("Monitored crawl [crawlJobId='{}', "
						+ "tenant='{}', "
						+ "maxMonitorIntervalInMilli='{}']", 
						monitoredCrawl.getCrawlJobId(), 
						monitoredCrawl.getTenant(), 
						monitoredCrawl.getMaxMonitorIntervalInMilli());
			}
		}
	}
	
	/**
	 * Start monitoring the specified crawl job.<br>
	 * <br>
	 * Note: if the tenant of not running within the context of a multi-tenant Apollo framework, then any fake 
	 * tenant identifier can be use.
	 * @param crawlJobId the crawl job identifier
	 * @param tenant the crawl job tenant
	 * @param maxMonitorIntervalInMilli indicates how long must be monitored the crawl job until considering that
	 *        something went wrong and invoke the specified {@link ICrawlMonitoringTimeoutHandler} 
	 * @param monitoringTimeoutHandler the {@link ICrawlMonitoringTimeoutHandler}
	 */
	public void startCrawlMonitoring(String crawlJobId, 
									 String tenant, 
									 long maxMonitorIntervalInMilli, 
									 ICrawlMonitoringTimeoutHandler monitoringTimeoutHandler) {
		requireNotNullOrEmpty(crawlJobId, "crawlJobId");
		requireNotNullOrEmpty(tenant, "tenant");
		
		Objects.requireNonNull(monitoringTimeoutHandler, "monitorTimeoutHandler");
		
		// Zero or a negative interval is rejected, because the timeout would otherwise run at
		// once.
		if(maxMonitorIntervalInMilli <= 0) {
			throw new IllegalArgumentException("maxMonitorIntervalInMilli MUST be greater than 0");
		}
		
		assertNotClosed();
		
		synchronized (monitoredCrawlPerJobIdLock) {
			final String monitoredCrawlId = createMonitoredCrawlId(crawlJobId, tenant);
			// A second start for the same job and tenant throws. Use monitorCrawl to restart the
			// timeout.
			if(monitoredCrawlPerId.containsKey(monitoredCrawlId)) {
				throw new IllegalStateException("Monitoring already started on job '" + crawlJobId + "' for tenant '" + tenant + "'");
			}
			
			MonitoredCrawl monitoredCrawl = new MonitoredCrawl(crawlJobId, tenant, maxMonitorIntervalInMilli, monitoringTimeoutHandler);
			// The map lock is still held here, so the new task cannot run before both the entry
			// and its future are in place.
			monitoredCrawlPerId.put(monitoredCrawlId, monitoredCrawl);
			
			scheduleTimeoutTask(monitoredCrawl);
			
			LOGGER.info("Started monitoring of crawl [crawlJobId='{}', "
					+ "tenant='{}', "
					+ "maxMonitorIntervalInMilli='{}']", 
					crawlJobId, 
					tenant, 
					maxMonitorIntervalInMilli);
		}
	}
	
	/**
	 * Stop monitoring all crawl jobs with the specified id.<br>
	 * <br>
	 * Note: if more than one crawl job for one or more tenants share the same id, all of them will no longer be monitored.
	 * @param crawlJobId the crawl job identifier
	 */
	public void stopCrawlMonitoring(String crawlJobId) {
		// Does not check closed. It stops the job on every tenant with this id.
		requireNotNullOrEmpty(crawlJobId, "crawlJobId");
		
		synchronized(monitoredCrawlPerJobIdLock) {
			Iterator<MonitoredCrawl> monitoredCrawlIterator = monitoredCrawlPerId.values().iterator();
			while(monitoredCrawlIterator.hasNext()) {
				MonitoredCrawl monitoredCrawl = monitoredCrawlIterator.next();
				if(crawlJobId.equals(monitoredCrawl.getCrawlJobId())) {
					unsafeStopMonitoredCrawl(monitoredCrawl);
					monitoredCrawlIterator.remove();
				}
			}
		}
	}
	
	/**
	 * Stop monitoring the specified crawl job.<br>
	 * <br>
	 * Note: if the tenant of not running within the context of a multi-tenant Apollo framework, then any fake 
	 * tenant identifier can be use.
	 * @param crawlJobId the crawl job identifier
	 * @param tenant the crawl job tenant
	 * @return true if the specified crawl job was being monitored, false otherwise
	 */
	public boolean stopCrawlMonitoring(String crawlJobId, String tenant) {		
		// Does not check closed. Returns false when the pair is not monitored.
		requireNotNullOrEmpty(crawlJobId, "crawlJobId");
		requireNotNullOrEmpty(tenant, "tenant");
		
		synchronized (monitoredCrawlPerJobIdLock) {
			final String crawlId = createMonitoredCrawlId(crawlJobId, tenant);
			MonitoredCrawl removedMonitoredCrawl = monitoredCrawlPerId.remove(crawlId);
			return unsafeStopMonitoredCrawl(removedMonitoredCrawl);
		}
	}
	
	private void assertNotClosed() {
		if(closed) {
			throw new IllegalStateException("closed");
		}
	}
	
	/**
	 * The caller must hold the map lock and remove the entry from the map itself. A null entry is
	 * accepted so the result of Map.remove can be passed straight in. cancel(true) interrupts a
	 * timeout that is already running.
	 */
	private boolean unsafeStopMonitoredCrawl(MonitoredCrawl monitoredCrawl) {
		if(monitoredCrawl == null || monitoredCrawl.getScheduledTimeoutTaskFuture() == null) {
			return false;
		}
		
		monitoredCrawl.getScheduledTimeoutTaskFuture().cancel(true);
		LOGGER.info("Stopped monitoring of crawl [crawlJobId='{}', tenant='{}']", monitoredCrawl.getCrawlJobId(), monitoredCrawl.getTenant());
		
		return true;
	}
	
	/**
	 * Completed wins over paused, and start time wins over creation time. A time of 0 or less
	 * counts as unset. Example: a job started 90 s ago gives "running since" with 90_000_000_000
	 * ns.
	 */
	private Optional<String> getCrawlJobStatus(String crawlJobId) {
		// Format the crawl job status information represented by the current CrawlJobStatus
		// being monitored and return it
		if(optCrawlJobsStatusesProvider.isPresent()) {
			CrawlJobStatus crawlJobStatus = optCrawlJobsStatusesProvider.get().getCrawlJobStatus(crawlJobId);
			if(crawlJobStatus.isCompleted()) {
				return Optional.of("completed");
			}
			else if(crawlJobStatus.isPaused()) {
				return Optional.of("paused (reason: " + crawlJobStatus.getPauseReason() + ")");
			}
			else if(crawlJobStatus.getJobStartTimeInEpochMilli() > 0) {
				return Optional.of("running since " + nanosecondsToString(Duration.between(Instant.ofEpochMilli(crawlJobStatus.getJobStartTimeInEpochMilli()), Instant.now()).toNanos()));
			}
			else if(crawlJobStatus.getJobCreationTimeInEpochMilli() > 0) {
				return Optional.of("queued since " + nanosecondsToString(Duration.between(Instant.ofEpochMilli(crawlJobStatus.getJobCreationTimeInEpochMilli()), Instant.now()).toNanos()));
			}
			else {
				return Optional.of("unknown");
			}
		}
		
		return Optional.empty();
	}
	
	/**
	 * The lock is re-entrant, so callers that already hold it can call this.
	 */
	private void scheduleTimeoutTask(MonitoredCrawl monitoredCrawl) {
		synchronized (monitoredCrawlPerJobIdLock) {
			Objects.requireNonNull(monitoredCrawl, "monitoredCrawl");
			
			// Cancel previously scheduled timeout (if any)
			if(monitoredCrawl.getScheduledTimeoutTaskFuture() != null) {
				monitoredCrawl.getScheduledTimeoutTaskFuture().cancel(false);
				LOGGER.debug("Cancelled previously scheduled timeout task [crawlJobId='{}', tenant='{}']", monitoredCrawl.getCrawlJobId(), monitoredCrawl.getTenant());
			}
			
			ListenableScheduledFuture<Void> scheduledTimeoutTaskFuture = scheduledExecutorSvc.schedule(() -> {
				// Removing the entry under the lock means that, of a stop and this timeout, only
				// the first acts.
				synchronized (monitoredCrawlPerJobIdLock) {
					final String monitoredCrawlId = createMonitoredCrawlId(monitoredCrawl.getCrawlJobId(), monitoredCrawl.getTenant());
					if(monitoredCrawlPerId.remove(monitoredCrawlId) == null) {
						// already treated in another thread ...
						return null;
					}
					
					LOGGER.info("Monitoring of crawl timed-out [crawlJobId='{}', "
							+ "tenant='{}', "
							+ "elapsedTime='{}']", 
							monitoredCrawl.getCrawlJobId(),
							monitoredCrawl.getTenant(),
							nanosecondsToString(TimeUnit.MILLISECONDS.toNanos(monitoredCrawl.getMaxMonitorIntervalInMilli())));
				}
				
				// Runs outside the lock, so a slow handler does not block other callers. The entry
				// is already gone, so the handler may start monitoring the same crawl again.
				// Example: an interval of 5000 ms is passed as 5_000_000_000 ns.
				monitoredCrawl.getMonitoringTimeoutHandler().onCrawlMonitoringTimeout(monitoredCrawl.getCrawlJobId(),
																					  monitoredCrawl.getTenant(),
																					  TimeUnit.MILLISECONDS.toNanos(monitoredCrawl.getMaxMonitorIntervalInMilli()));
				
				return null;
			}, monitoredCrawl.getMaxMonitorIntervalInMilli(), TimeUnit.MILLISECONDS);						
			// With directExecutor the callback runs on the thread that completes the future. For a
			// cancel, that is the cancelling thread, which may hold the map lock.
			Futures.addCallback(scheduledTimeoutTaskFuture, new ScheduledTimeoutTaskCallback(), MoreExecutors.directExecutor());
			// Stored last, so the entry always holds the newest future.
			monitoredCrawl.setScheduledTimeoutTaskFuture(scheduledTimeoutTaskFuture);	
		}
	}
	
	/**
	 * Create a monitored crawl id
	 * @param crawlJobId the crawl job identifier
	 * @param tenant the crawl job tenant
	 * @return the monitored crawl id
	 */
	private static final String createMonitoredCrawlId(String crawlJobId, String tenant) {
		// Example: job "job1" and tenant "t1" give "job1_t1".
		return crawlJobId + "_" + tenant;
	}
	
}
