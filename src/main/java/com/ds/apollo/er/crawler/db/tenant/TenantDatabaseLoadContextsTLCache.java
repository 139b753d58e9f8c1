/*
 * Serves tenant database load contexts, and the plain tenant contexts inside them, from a
 * per-thread cache keyed by tenant name. The cache's loader builds each entry from the factory's
 * makeContext for that tenant plus the shared SelectableSets. Every lookup hands the cache the
 * load-context validity predicate along with the tenant. Closing this object closes the cache, so
 * owners should close it when done.
 */
package com.ds.apollo.er.crawler.db.tenant;

import com.ds.apollo.er.crawler.db.SelectableSets;
import com.ds.apollo.er.crawler.util.ThreadLocalObjectCache;

import java.util.Objects;

/**
 * Wraps a {@link ThreadLocalObjectCache} to cache {@link TenantDatabaseLoadContext}.
 *
 */
public class TenantDatabaseLoadContextsTLCache implements AutoCloseable, ITenantDatabaseLoadContextsProvider, ITenantDatabaseContextsProvider {

	private final TenantDatabaseContextFactory tenantDbContextFactory;

	private final ThreadLocalObjectCache<TenantDatabaseLoadContext>	threadLocalObjectCache;

	public TenantDatabaseLoadContextsTLCache(TenantDatabaseContextFactory tenantDbContextFactory, SelectableSets selectableSets) {
		// The loader lambda builds a context for whatever tenant key the cache asks for. This
		// overload leaves sizing and expiration to the cache's own settings.
		this(tenantDbContextFactory, new ThreadLocalObjectCache<>(key -> new TenantDatabaseLoadContext(tenantDbContextFactory.makeContext(key), selectableSets)));
	}

	public TenantDatabaseLoadContextsTLCache(
			TenantDatabaseContextFactory tenantDbContextFactory, SelectableSets selectableSets, int cacheSizePerThread, long expirationTimeAfterLastAccessInSeconds) {
		// Uses the same loader, but passes the per-thread size and the idle expiration in seconds
		// through to the cache.
		this(tenantDbContextFactory, new ThreadLocalObjectCache<>(key -> new TenantDatabaseLoadContext(tenantDbContextFactory.makeContext(key), selectableSets), cacheSizePerThread, expirationTimeAfterLastAccessInSeconds));
	}

	private TenantDatabaseLoadContextsTLCache(
			TenantDatabaseContextFactory tenantDbContextFactory, ThreadLocalObjectCache<TenantDatabaseLoadContext> threadLocalObjectCache) {
		this.tenantDbContextFactory = Objects.requireNonNull(tenantDbContextFactory, "tenantDbContextFactory");
		this.threadLocalObjectCache = Objects.requireNonNull(threadLocalObjectCache, "threadLocalObjectCache");
	}

	@Override
	public void close() {
		threadLocalObjectCache.close();
	}

	/**
	 * The credential and server getters delegate straight to the factory, not to any cached
	 * context.
	 */
	public String getEnoviaContextPassword() {
		return tenantDbContextFactory.getEnoviaContextPassword();
	}

	public String getEnoviaContextUser() {
		return tenantDbContextFactory.getEnoviaContextUser();
	}

	public String getEnoviaServerName() {
		return tenantDbContextFactory.getEnoviaServerName();
	}

	@Override
	public TenantDatabaseContext getTenantDatabaseContext(String tenant) {
		// Goes through the cached load context, so both provider interfaces share one cache entry
		// per tenant and thread.
		return getTenantDatabaseLoadContext(tenant).getTenantDatabaseContext();
	}

	@Override
	public TenantDatabaseLoadContext getTenantDatabaseLoadContext(String tenant) {
		// The predicate lets the cache check a held entry; it rejects a null entry or one whose
		// inner tenant context fails validation.
		return threadLocalObjectCache.get(tenant, TenantDatabaseLoadContextValidPredicate.INSTANCE);
	}

}
