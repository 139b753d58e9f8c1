/*
 * Holds an immutable snapshot of per-tenant upgrade completion. The overall flag is true only when
 * no tenant maps to false, so an empty map counts as done. Per-tenant queries throw
 * NoSuchElementException for unknown tenants.
 */
package com.ds.apollo.er.crawler;

import java.util.Collections;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

class UpgradeStatus {

	private final Map<String, Boolean> isUpgradeDonePerTenant;
	private final boolean done;

	public UpgradeStatus(Map<String, Boolean> isUpgradeDonePerTenant) {
		// Example: {A=true, B=false} finds B, so done is false; an empty map finds nothing, so
		// done is true.
		this.done = !isUpgradeDonePerTenant.values().stream().filter((done) -> !done).findAny().isPresent();
		this.isUpgradeDonePerTenant = Collections.unmodifiableMap(Objects.requireNonNull(isUpgradeDonePerTenant, "isUpgradeDonePerTenant")); //$NON-NLS-1$
	}

	public boolean isDone() {
		return this.done;
	}

	public boolean isRunning(String tenant) {
		return !isDone(tenant);
	}

	public boolean isDone(String tenant) {
		final Boolean isDone = isUpgradeDonePerTenant.get(tenant);
		if (isDone == null) {
			throw new NoSuchElementException("Unknown upgrade status for tenant '" + tenant + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return Boolean.TRUE.equals(isDone);
	}

	@Override
	public String toString() {
		return "UpgradeStatus [done='" + this.done + "']"; //$NON-NLS-1$ //$NON-NLS-2$
	}

}
