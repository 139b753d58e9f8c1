/*
 * Immutable snapshot of a tenant: its name, active flag and optional event monitor state, built
 * through the nested builder. build wraps a null monitor state in an empty Optional, so the field
 * is never null. Identity is the name alone: equals and hashCode ignore the active flag and the
 * monitor state, so a set of states keeps one entry per name.
 */
package com.ds.apollo.er.crawler.db.tenant;

import java.util.Objects;
import java.util.Optional;

/**
 * State of a tenant in the 3DSpace database. This includes its name, whether it is active or not and its eventmonitor state if
 * any.
 *
 */
public class TenantState {

	/**
	 * A name must be set before build, because the constructor rejects a null name with
	 * NullPointerException; isActive defaults to false.
	 */
	public static final class TenantStateBuilder {

		private String						name;
		private boolean						isActive;
		private TenantEventMonitorState		eventMonitorState;

		private TenantStateBuilder() {}

		public TenantState build() {
			return new TenantState(name, isActive, Optional.ofNullable(eventMonitorState));
		}

		public TenantStateBuilder withEventMonitorState(TenantEventMonitorState eventMonitorState) {
			this.eventMonitorState = eventMonitorState;
			return this;
		}

		public TenantStateBuilder withIsActive(boolean isActive) {
			this.isActive = isActive;
			return this;
		}

		public TenantStateBuilder withName(String name) {
			this.name = name;
			return this;
		}

		/**
		 * Static entry point, needed because the builder's constructor is private.
		 */
		public static TenantStateBuilder builder() {
			return new TenantStateBuilder();
		}
	}

	private final String								name;
	private final boolean								isActive;
	private final Optional<TenantEventMonitorState>		optionalEventMonitorState;

	private TenantState(String name, boolean isActive, Optional<TenantEventMonitorState> optionalEventMonitorState) {
		this.name = Objects.requireNonNull(name, "name");
		this.isActive = isActive;
		// Absence of a monitor state is expressed as Optional.empty(), never as null.
		this.optionalEventMonitorState = Objects.requireNonNull(optionalEventMonitorState, "optionalEventMonitorState");
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TenantState)) {
			return false;
		}
		TenantState other = (TenantState) obj;
		// No null check is needed, since the constructor guarantees a non-null name.
		if (!name.equals(other.name)) {
			return false;
		}
		return true;
	}

	public String getName() {
		return name;
	}

	public Optional<TenantEventMonitorState> getOptionalEventMonitorState() {
		return optionalEventMonitorState;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + name.hashCode();
		return result;
	}

	public boolean isActive() {
		return isActive;
	}

	@Override
	public String toString() {
		return "TenantState [name=" + name + ", isActive=" + isActive + ", optionalEventMonitorState=" + optionalEventMonitorState + "]";
	}

}
