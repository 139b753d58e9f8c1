/*
 * Gathers, through its builder, one TenantCrawlContext per tenant plus string extra parameters,
 * then combines them with the job id, shared executor and creation time into a read-only context.
 * Strategies read the tenant set and each tenant's endpoint from it, and
 * AbstractCrawlStrategy.crawl returns at once when getTenants is empty.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.annotation.concurrent.Immutable;
import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * A global crawling context (general info about the crawl to be performed)
 * defining in particular which tenants the strategy should produce indexing
 * orders for.
 * <p>
 * A unique instance of this class is used for all tenants.
 */
@Immutable
@ThreadSafe
public class CrawlContext {
	public static class Builder {
		private final Map<String, String> extraParameters = new HashMap<>();

		private final Map<String, TenantCrawlContext> crawlContexts = new HashMap<>();

		public Builder() {
		}

		/**
		 * Checks run in the constructor, so a null or empty job id or a null executor makes build
		 * throw.
		 */
		public CrawlContext build(String crawlJobId, ExecutorService commonTaskService,
		        long crawlCreationTimeInEpochMilli) {
			return new CrawlContext(crawlJobId, commonTaskService, crawlContexts,
			        crawlCreationTimeInEpochMilli, extraParameters);
		}

		/**
		 * A null key is rejected but a null value is stored; putting the same key again keeps the
		 * last value.
		 */
		public Builder withExtraParameter(String key, String value) {
			Objects.requireNonNull(key, "key");
			extraParameters.put(key, value);
			return this;
		}

		/**
		 * @param extraParameters A map of extra parameters; entries with a
		 *            null key are skipped. May be null.
		 */

		public Builder withExtraParameters(Map<String, String> extraParameters) {
			if (extraParameters != null) {
				for (Map.Entry<String, String> entry : extraParameters.entrySet()) {
					// Null keys are skipped here so that withExtraParameter does not throw on
					// them.
					if (entry.getKey() != null) {
						withExtraParameter(entry.getKey(), entry.getValue());
					}
				}
			}
			return this;
		}

		public Builder withTenant(String tenant, ICrawlEndPoint crawlEndPoint) {
			// Adding a tenant twice keeps only its last endpoint, and the keys of this map become
			// getTenants.
			crawlContexts.put(tenant, new TenantCrawlContext(tenant, crawlEndPoint));
			return this;
		}
	}

	private final String crawlJobId;

	private final ExecutorService commonTaskSvc;

	private final Map<String, TenantCrawlContext> crawlContexts;

	private final long crawlCreationTimeInEpochMilli;

	private final Map<String, String> extraParameters;

	private CrawlContext(String crawlJobId, ExecutorService commonTaskService,
	        Map<String, TenantCrawlContext> crawlContexts,
	        long crawlCreationTimeInEpochMilli,
	        Map<String, String> extraParameters) {
		this.crawlJobId = Strings.requireNotNullOrEmpty(crawlJobId, "crawlJobId");
		this.commonTaskSvc = Objects.requireNonNull(commonTaskService, "commonTaskSvc");
		// Callers get read-only views: getContexts and getTenants return the values and keys of
		// this wrapped map.
		this.crawlContexts = Collections.unmodifiableMap(crawlContexts);
		this.crawlCreationTimeInEpochMilli = crawlCreationTimeInEpochMilli;
		this.extraParameters = Collections.unmodifiableMap(extraParameters);
	}

	public String getCrawlJobId() {
		return crawlJobId;
	}

	/** @return The common task executor service */
	public ExecutorService getCommonTaskService() {
		return commonTaskSvc;
	}

	public TenantCrawlContext getContext(String tenant) {
		// Returns null for a tenant that was never added to the builder.
		return crawlContexts.get(tenant);
	}

	public Collection<TenantCrawlContext> getContexts() {
		return crawlContexts.values();
	}

	public long getCrawlCreationTimeInEpochMilli() {
		return crawlCreationTimeInEpochMilli;
	}

	/**
	 * Returns null both for an absent key and for a key stored with a null value.
	 */
	public String getExtraParameterValue(String key) {
		return extraParameters.get(key);
	}

	public Set<String> getTenants() {
		return crawlContexts.keySet();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("CrawlContext {");
		// Prints one line per tenant in HashMap iteration order, not the order the tenants were
		// added.
		for (TenantCrawlContext context : crawlContexts.values()) {
			sb.append(System.lineSeparator()).append("\t").append(context.getTenant()).append(" -> ")
			        .append(context.getCrawlEndPoint().toDebugString());
		}
		sb.append(System.lineSeparator()).append("}");
		return sb.toString();
	}
}
