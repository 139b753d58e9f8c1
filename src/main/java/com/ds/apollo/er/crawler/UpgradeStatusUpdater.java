/*
 * Tracks whether an upgrade has finished on each tenant by looking for a marker program in each
 * tenant database. updateStatus, reached from run and forceRun, holds a ReentrantLock while it
 * builds a new UpgradeStatus, publishes it through a volatile field and signals a Condition. The
 * wait methods await that Condition under the same lock. Query methods read the snapshot without
 * the lock, first running an update when forced or when no snapshot exists. Checked tenants are
 * either fixed at construction or recomputed on each update from the global tenant's active
 * tenants.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.db.tenant.TenantState;
import com.ds.apollo.er.crawler.db.tenant.TenantStateFactory;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UpgradeStatusUpdater implements Runnable, IUpgradeStatusProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeStatusUpdater.class);

	private final ITenantDatabaseContextsProvider tenantDbContextsProvider;
	private final ReentrantLock updateStatusLock = new ReentrantLock();
	/**
	 * Signalled after every update attempt, successful or not, so blocked waiters recheck the
	 * snapshot each time.
	 */
	private final Condition updatingStatus = updateStatusLock.newCondition();
	/**
	 * Null before the first update and after a failed one; every query treats null as not done.
	 */
	private volatile UpgradeStatus status = null;
	private volatile Instant lastUpdateInstant;
	private final int updateIntervalInSeconds;
	private final Optional<Set<String>> optCheckedTenants;

	public UpgradeStatusUpdater(ITenantDatabaseContextsProvider tenantDbContextsProvider,
			int updateIntervalInSeconds) {
		this(tenantDbContextsProvider, updateIntervalInSeconds, null);
	}

	public UpgradeStatusUpdater(ITenantDatabaseContextsProvider tenantDbContextsProvider,
			int updateIntervalInSeconds, Set<String> checkedTenants) {
		this.tenantDbContextsProvider = Objects.requireNonNull(tenantDbContextsProvider,
				"tenantDbContextsProvider"); //$NON-NLS-1$
		// Values below 1 are clamped, so 0 or a negative interval still throttles updates to one
		// per second.
		this.updateIntervalInSeconds = Math.max(1, updateIntervalInSeconds);
		this.optCheckedTenants = Optional.ofNullable(checkedTenants);
	}

	@Override
	public void run() {
		updateStatus(false);
	}

	public void forceRun() {
		updateStatus(true);
	}

	private void updateStatus(boolean force) {
		this.updateStatusLock.lock();
		try {
			long diffInSeconds = 0;
			if (!force) {
				if (lastUpdateInstant == null) {
					// OK
				} else {
					diffInSeconds = Duration.between(lastUpdateInstant, Instant.now())
							.getSeconds();
					// Example: with an interval of 30 and a last update 12 s ago, the update is
					// skipped with only a trace message.
					if (diffInSeconds < this.updateIntervalInSeconds) {
						LOGGER.trace("Skip update: elapsed time since last update is '{}' second(s)", //$NON-NLS-1$
								diffInSeconds);
						return;
					}
				}
			}

			LOGGER.debug("Updating upgrade status... [forced='{}', elapsedTimeSinceLastUpdateInSeconds='{}']", //$NON-NLS-1$
					Boolean.valueOf(force), diffInSeconds);
			// A set given to the constructor is reused unchanged on every update; otherwise active
			// tenants are queried each time.
			final Set<String> activeTenants = this.optCheckedTenants.orElseGet(() -> getActiveTenants(this.tenantDbContextsProvider));

			final Map<String, Boolean> isUpgradeDonePerTenant = new HashMap<>();
			{
				for (String tenant : activeTenants) {
					// Ignored tenants map to true without any query, so they can never hold the
					// overall status at running.
					isUpgradeDonePerTenant.put(tenant,
							hasMarker(this.tenantDbContextsProvider, tenant, "FTSFullIndexationNotification")); //$NON-NLS-1$
				}
			}

			// Read before the snapshot is replaced, so the logging below can detect a change of
			// the overall flag.
			final Boolean previousIsDone = (status == null ? null : status.isDone());
			status = new UpgradeStatus(isUpgradeDonePerTenant);
			lastUpdateInstant = Instant.now();

			this.updatingStatus.signalAll();

			// With debug on, the per-tenant listing is always logged. Otherwise an info line
			// appears only on the first snapshot, on a change, or while still running, so a steady
			// done state stays quiet.
			if (LOGGER.isDebugEnabled() || (!status.isDone()
					|| (previousIsDone == null || previousIsDone.booleanValue() != status.isDone()))) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Upgrade status: {}{}{}", //$NON-NLS-1$
							new Object[] { status.isDone() ? "done" : "running",
									System.lineSeparator(),
									getUpgradeStatusDebugString(isUpgradeDonePerTenant) });
				} else {
					LOGGER.info("Upgrade status: {}", getUpgradeStatusInfoString(status)); //$NON-NLS-1$
				}
			}
		} catch (Exception e) {
			LOGGER.error("An error happened while computing upgrade status: " + e.getMessage(), e); //$NON-NLS-1$
			// A failure clears the snapshot but still stamps the time, so the interval throttles
			// retries too. Waiters wake, see null and go back to waiting.
			status = null;
			lastUpdateInstant = Instant.now();
			this.updatingStatus.signalAll();
		} finally {
			this.updateStatusLock.unlock();
		}
	}

	@Override
	public boolean isUpgradeDone() {
		return isUpgradeDone(false);
	}

	/**
	 * A null status only triggers run, which may still be throttled (for example after a recent
	 * failure), so the method can return false without querying the database.
	 */
	public boolean isUpgradeDone(boolean force) {
		if(force) {
			forceRun();
		} else if(this.status == null) {
			run();
		}
		
		final UpgradeStatus s = status; // Local copy of the volatile field for thread-safety
		return s != null && s.isDone();
	}

	@Override
	public void waitUntilUpgradeDone() throws InterruptedException {
		this.updateStatusLock.lock();
		try {
			// The loop rechecks after every signal and spurious wakeup. It only ends once some
			// other thread's update publishes a done snapshot.
			while (status == null || !status.isDone()) {
				this.updatingStatus.await();
			}
		} finally {
			this.updateStatusLock.unlock();
		}
	}

	public boolean isUpgradeDone(String tenant, boolean force) {
		if(force) {
			forceRun();
		} else if(this.status == null) {
			run();
		}
		
		final UpgradeStatus s = status; // Local copy of the volatile field for thread-safety
		// isDone(tenant) throws NoSuchElementException when the tenant is absent from the
		// snapshot.
		return s != null && s.isDone(tenant);
	}

	@Override
	public boolean isUpgradeDone(String tenant) {
		return isUpgradeDone(tenant, false);
	}

	@Override
	public void waitUntilUpgradeDone(String tenant) throws InterruptedException {
		this.updateStatusLock.lock();
		try {
			// A tenant absent from a snapshot makes isDone(tenant) throw out of this loop; the
			// finally block still releases the lock.
			while (status == null || !status.isDone(tenant)) {
				this.updatingStatus.await();
			}
		} finally {
			this.updateStatusLock.unlock();
		}
	}
	
	/**
	 * A MatrixException is wrapped in a RuntimeException, which the catch in updateStatus turns
	 * into a null snapshot.
	 */
	private static final Set<String> getActiveTenants(ITenantDatabaseContextsProvider tenantDbContextsProvider) {
		List<TenantState> states;
		try {
			states = TenantStateFactory.make(tenantDbContextsProvider.getTenantDatabaseContext(ERCrawlerConstants.GLOBAL_TENANT));
		} catch (MatrixException e) {
			throw new RuntimeException("An error happened while computing active tenants: " + e.getMessage(), e); //$NON-NLS-1$
		}
		
		// A null or empty state list gives an empty set, which yields an empty snapshot whose
		// overall flag is done.
		if(states == null || states.size() <= 0) {
			return Collections.emptySet();
		} else {
			return states.stream()
					.filter((s) -> s.isActive()) // Only active tenants
					.map((s) -> s.getName()) // Only interested in names
					.collect(Collectors.toSet());
		}
	}
	
	/**
	 * True only when the command output equals the marker name exactly. Any MatrixException, such
	 * as an unreachable tenant database, counts as not done.
	 */
	private static final boolean hasMarker(ITenantDatabaseContextsProvider tenantDbContextsProvider, String checkedTenant, String markerName) {
		if(isIgnoredTenant(checkedTenant)) {
			return true;
		} else {
			try {
				// The three trailing arguments fill the placeholders $1, $2 and $3 in order.
				return markerName.equals(tenantDbContextsProvider.getTenantDatabaseContext(checkedTenant)
						.runMQLCommandWithoutHistory("list program $1 select $2 dump $3", markerName, "name", "@@@@")); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (MatrixException e) {
				return false;
			}
		}
	}
	
	/**
	 * Null-safe: each comparison calls equals on a constant, and the prefix checks are guarded, so
	 * null is simply not ignored.
	 */
	private static final boolean isIgnoredTenant(String tenant) {
		return ERCrawlerConstants.GLOBAL_TENANT.equals(tenant)
				|| "DSCloudID".equals(tenant) //$NON-NLS-1$
				|| (tenant != null && (tenant.startsWith("BT_OID") || tenant.startsWith("DEVOPS"))); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	private static final String getUpgradeStatusInfoString(UpgradeStatus upgradeStatus) {
		return upgradeStatus.isDone() ? "done" : "running";
	}
	
	private static final String getUpgradeStatusDebugString(Map<String, Boolean> isUpgradeDonePerTenant) {
		final List<String> doneTenants = listTenants(isUpgradeDonePerTenant, true);
		final List<String> runningTenants = listTenants(isUpgradeDonePerTenant, false);

		final StringBuilder sb = new StringBuilder();
		// The flag comes from the filtered running list. Since ignored tenants always map to true,
		// it agrees with UpgradeStatus.isDone.
		sb.append("Upgrade Status [done='" + runningTenants.isEmpty() + "'] {"); //$NON-NLS-1$ //$NON-NLS-2$
		if (runningTenants.size() > 0) {
			sb.append(System.lineSeparator());
			sb.append("\tBeing upgraded tenants {");
			for (String tenant : runningTenants) {
				sb.append(System.lineSeparator());
				sb.append("\t\t").append(tenant); //$NON-NLS-1$
			}
			sb.append(System.lineSeparator());
			sb.append("\t}"); //$NON-NLS-1$
		}

		if (doneTenants.size() > 0) {
			sb.append(System.lineSeparator());
			sb.append("\tUpgraded tenants {");
			for (String tenant : doneTenants) {
				sb.append(System.lineSeparator());
				sb.append("\t\t").append(tenant); //$NON-NLS-1$
			}
			sb.append(System.lineSeparator());
			sb.append("\t}"); //$NON-NLS-1$
		}

		sb.append(System.lineSeparator());
		sb.append("}"); //$NON-NLS-1$
		return sb.toString();
	}
	
	/**
	 * Ignored tenants are excluded from both listings, so the debug output shows only tenants that
	 * were actually checked.
	 */
	private static final List<String> listTenants(Map<String, Boolean> isUpgradeDonePerTenant, boolean expectedDoneValue) {
		return isUpgradeDonePerTenant.entrySet().stream()
			.filter((e) -> !isIgnoredTenant(e.getKey())) // Filter out ignored tenants
			.filter((e) -> e.getValue().booleanValue() == expectedDoneValue)
			.map((e) -> e.getKey())
			.collect(Collectors.toList());
	}
}
