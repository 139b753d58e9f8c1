/*
 * Provides tenant database contexts by delegating to a ThreadLocalObjectCache keyed by tenant
 * name. Both public constructors hand the cache a function that calls the factory's makeContext.
 * They both go through one private constructor that null-checks the factory and the cache. Each
 * lookup passes the shared validity predicate along with the tenant. The credential getters read
 * straight through to the factory.
 */
package com.ds.apollo.er.crawler.db.tenant;

import com.ds.apollo.er.crawler.util.ThreadLocalObjectCache;

import java.util.Objects;

public class TenantDatabaseContextsTLCache implements AutoCloseable, ITenantDatabaseContextsProvider
{
    private final TenantDatabaseContextFactory tenantDbContextFactory;
    private final ThreadLocalObjectCache<TenantDatabaseContext> threadLocalObjectCache;

    // @formatter:off
    /**
     * @param tenantDbContextFactory
     * @see {@link ThreadLocalObjectCache#ThreadLocalObjectCache(java.util.function.Function)}
     * @throws NullPointerException if <code>tenantDbContextFactory == null</code>
     */
    public TenantDatabaseContextsTLCache(TenantDatabaseContextFactory tenantDbContextFactory)
    {
        this(tenantDbContextFactory,
             new ThreadLocalObjectCache<>((str) -> {
                 return tenantDbContextFactory.makeContext(str);
             }));
    }

    /**
     * @param tenantDbContextFactory
     * @param maximumSize
     * @param expiration
     *
     * @see {@link ThreadLocalObjectCache#ThreadLocalObjectCache(java.util.function.Function,
     *      int, long)}
     * @throws NullPointerException if <code>tenantDbContextFactory == null</code>
     */
    public TenantDatabaseContextsTLCache(TenantDatabaseContextFactory tenantDbContextFactory,
                                         int maximumSize,
                                         long expiration)
    {
        // maximumSize and expiration are handed to the cache unchanged.
        this(tenantDbContextFactory,
             new ThreadLocalObjectCache<>((str) -> {
                 return tenantDbContextFactory.makeContext(str);
             },
                                          maximumSize,
                                          expiration));
    }
    // @formatter:on

    private TenantDatabaseContextsTLCache(TenantDatabaseContextFactory tenantDbContextFactory,
                                          ThreadLocalObjectCache<TenantDatabaseContext> threadLocalObjectCache)
    {
        super();

        // Checked after the cache is built, so a null factory still fails here with a
        // NullPointerException naming tenantDbContextFactory.
        this.tenantDbContextFactory = Objects.requireNonNull(tenantDbContextFactory, "tenantDbContextFactory");
        this.threadLocalObjectCache = Objects.requireNonNull(threadLocalObjectCache, "threadLocalObjectCache");
    }

    @Override
    public void close()
    {
        // Closing the cache is the only cleanup; contexts that were handed out are not closed here
        // directly.
        this.threadLocalObjectCache.close();
    }

    public String getEnoviaContextPassword()
    {
        return this.tenantDbContextFactory.getEnoviaContextPassword();
    }

    public String getEnoviaContextUser()
    {
        return this.tenantDbContextFactory.getEnoviaContextUser();
    }

    public String getEnoviaServerName()
    {
        return this.tenantDbContextFactory.getEnoviaServerName();
    }

    @Override
    public TenantDatabaseContext getTenantDatabaseContext(String tenant)
    {
        // The tenant is passed as the key with the shared predicate; if a null or empty tenant
        // reaches the factory, TenantDatabaseContext maps it to the global tenant.
        return this.threadLocalObjectCache.get(tenant, TenantDatabaseContextValidPredicate.INSTANCE);
    }
}
