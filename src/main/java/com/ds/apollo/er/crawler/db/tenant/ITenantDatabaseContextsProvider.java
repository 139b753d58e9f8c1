/*
 * Contract for obtaining a TenantDatabaseContext by tenant name.
 */
package com.ds.apollo.er.crawler.db.tenant;

public interface ITenantDatabaseContextsProvider
{
    TenantDatabaseContext getTenantDatabaseContext(String tenant);
}
