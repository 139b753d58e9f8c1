/*
 * Immutable pair of an event count and an initialization-crawl flag, built inside this package by
 * the tenant state factory.
 */
package com.ds.apollo.er.crawler.db.tenant;

/**
 * Represents the state of a tenant event monitor, whether it has events or not, whether the initialization crawl has executed or not
 */
public class TenantEventMonitorState {

	private final int		nbEvents;
	private final boolean	initializedCrawl;

	TenantEventMonitorState(int nbEvents, boolean hasInitializedCrawl) {
		super();
		this.nbEvents = nbEvents;
		initializedCrawl = hasInitializedCrawl;
	}

	/**
	 * Equality and hashCode consider nbEvents only, so two states with the same count but
	 * different initializedCrawl flags compare equal and hash alike.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof TenantEventMonitorState)) {
			return false;
		}
		TenantEventMonitorState other = (TenantEventMonitorState) obj;
		if (nbEvents != other.nbEvents) {
			return false;
		}
		return true;
	}

	public int getNbEvents() {
		return nbEvents;
	}

	/**
	 * Any non-zero count, negative included, is reported as having events.
	 */
	public boolean hasEvents() {
		return nbEvents != 0;
	}

	public boolean hasInitializedCrawl() {
		return initializedCrawl;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + nbEvents;
		return result;
	}

	@Override
	public String toString() {
		return "TenantEventMonitorState [nbEvents=" + nbEvents + ", initializedCrawl=" + initializedCrawl + "]";
	}

}
