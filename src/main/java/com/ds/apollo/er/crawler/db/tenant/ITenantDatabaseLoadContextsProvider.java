/*
 * Extends the tenant context lookup with a lookup for a per-tenant load context.
 */
package com.ds.apollo.er.crawler.db.tenant;

public interface ITenantDatabaseLoadContextsProvider extends ITenantDatabaseContextsProvider
{
    TenantDatabaseLoadContext getTenantDatabaseLoadContext(String tenant);
}
