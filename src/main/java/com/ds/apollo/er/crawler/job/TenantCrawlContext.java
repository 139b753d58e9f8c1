/*
 * Pairs a tenant name with its crawl endpoint; both are required and fixed at construction.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.annotation.concurrent.Immutable;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;

import java.util.Objects;

/**
 * Immutable crawl context of a tenant; equality is based on the tenant only.
 */
@Immutable
public class TenantCrawlContext {
	private final String tenant;
	private final ICrawlEndPoint crawlEndPoint;

	public TenantCrawlContext(final String tenant, final ICrawlEndPoint crawlEndPoint) {
		this.tenant = Objects.requireNonNull(tenant, "tenant");
		this.crawlEndPoint = Objects.requireNonNull(crawlEndPoint, "crawlEndPoint");
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;

		if (!(obj instanceof TenantCrawlContext)) return false;

		final TenantCrawlContext crawlCtx = (TenantCrawlContext) obj;

		// The endpoint is ignored: two contexts for one tenant with different endpoints are equal,
		// so a hash set keeps only one of them.
		if (!tenant.equals(crawlCtx.tenant)) return false;

		return true;
	}

	public ICrawlEndPoint getCrawlEndPoint() {
		return crawlEndPoint;
	}

	public String getTenant() {
		return tenant;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Depends only on the tenant, matching equals.
		return 31 * 1 + tenant.hashCode();
	}
}
