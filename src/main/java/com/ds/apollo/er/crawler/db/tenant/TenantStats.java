/*
 * Holds the crawlable item counts of one tenant, keyed by type symbolic name and stamped with the
 * instant of construction. The Builder collects the counts, and a later put for the same name
 * replaces the earlier one. Lookups by RecordKind map to the same key through the fully qualified
 * name of the ER data model class. An unknown key throws NoSuchElementException rather than
 * returning zero.
 */
package com.ds.apollo.er.crawler.db.tenant;

import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ITenantAware;
import com.ds.apollo.er.crawler.util.Strings;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * This class gathers statistics about a tenant.
 */
public class TenantStats implements ITenantAware {

	public static class Builder {

		private final Map<String, Long> crawlableItemCountPerType = new HashMap<>();

		public Builder withCrawlableItemCount(String typeSymbolicName, long count) {
			crawlableItemCountPerType.put(typeSymbolicName, count);
			return this;
		}

		public TenantStats build(String tenant) {
			return new TenantStats(tenant, crawlableItemCountPerType);
		}

	}

	private final String				tenant;
	private final Map<String, Long>		crawlableItemCountPerType;
	private final Instant				creationInstant;

	private TenantStats(String tenant, Map<String, Long> crawlableItemCountPerType) {
		// A null or empty tenant fails here, at build time.
		this.tenant = Strings.requireNotNullOrEmpty(tenant, "tenant");
		// The map is wrapped, not copied, so counts added to the same Builder after build still
		// show through this view.
		this.crawlableItemCountPerType = Collections.unmodifiableMap(crawlableItemCountPerType);
		// Records when the stats object was built, not when the counts were gathered.
		creationInstant = Instant.now();
	}

	@Override
	public String getTenant() {
		return tenant;
	}

	public Instant getCreationInstant() {
		return creationInstant;
	}

	public long getCrawlableItemCount(RecordKind recordKind) {
		return getCrawlableItemCount(recordKind.getERDataModelClass().getFullyQualifiedName());
	}

	/**
	 * Example: with only Part counted, asking for Document throws
	 * NoSuchElementException('Document').
	 */
	public long getCrawlableItemCount(String typeSymbolicName) {
		Long count = crawlableItemCountPerType.get(typeSymbolicName);
		if (count == null) {
			throw new NoSuchElementException(typeSymbolicName);
		}
		return count.longValue();
	}

	public Set<String> getCrawlableItemCountTypes() {
		return Collections.unmodifiableSet(crawlableItemCountPerType.keySet());
	}

	@Override
	public String toString() {
		return "TenantStats [tenant=" + tenant + ", crawlableItemCountPerType=" + crawlableItemCountPerType + ", creationInstant=" + creationInstant + "]";
	}

}
