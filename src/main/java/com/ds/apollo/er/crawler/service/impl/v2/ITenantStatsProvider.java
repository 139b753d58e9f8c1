package com.ds.apollo.er.crawler.service.impl.v2;

import com.ds.apollo.er.crawler.db.tenant.TenantStats;

/**
 * Provides the statistics of a tenant's crawl activity.
 */
public interface ITenantStatsProvider {

	/**
	 * @param activity
	 *            the crawl activity.
	 * @param tenant
	 *            the tenant.
	 * @return the statistics of the <code>tenant</code> for the <code>activity</code>.
	 */
	TenantStats getTenantStats(String activity, String tenant);
}
