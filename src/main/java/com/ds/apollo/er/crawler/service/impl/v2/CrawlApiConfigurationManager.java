/*
 * Serves crawler, logging and per-tenant crawl configuration through one object. Crawler and
 * logging settings pass straight to the wrapped AbstractConfigurationManager, while the tenant
 * list lives in a lazily created in-memory cache. Readers get the cached list through copy().
 * Every change goes through setTenantCrawlConfigurationList, which under one lock takes that copy,
 * lets a callback edit it, validates each crawl configuration and only then swaps it in as the new
 * cache. Entries are keyed by tenant plus activity, so registering replaces an existing pair and
 * unregistering fails if the pair is absent.
 */
package com.ds.apollo.er.crawler.service.impl.v2;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.config.AbstractConfigurationManager;
import com.ds.apollo.er.crawler.config.IConfigurationManager;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.Validator;
import com.ds.apollo.er.crawler.service.impl.config.CrawlerConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.LoggingConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.TenantCrawlConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.TenantCrawlConfigurationList;
import com.ds.apollo.er.crawler.util.EcoObjectHelper;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default implementation of the {@link IConfigurationManager} API.
 */
@ThreadSafe
public class CrawlApiConfigurationManager implements IConfigurationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(CrawlApiConfigurationManager.class);

    /**
     * Delegate for crawler and logging configuration and for deleteAllPages; it is set once in the
     * constructor and rejected there if null.
     */
    private final AbstractConfigurationManager crawlerConfigManager;

    /**
     * Null until the first read or change; volatile so that a list published by one thread is seen
     * by readers that take no lock.
     */
    private volatile TenantCrawlConfigurationList tenantCrawlConfigListCache = null;
    /**
     * Guards both the lazy creation of the cache and each read-modify-write update, so two
     * concurrent changes cannot both start from the same old list and lose one edit.
     */
    private final Object tenantCrawlConfigListCacheLock = new Object();

    // constructor

    CrawlApiConfigurationManager(AbstractConfigurationManager crawlerConfigManager) {
        this.crawlerConfigManager = Objects.requireNonNull(crawlerConfigManager, "crawlerConfigManager");
        LOGGER.info("Initialized");
    }

    // IConfigurationManager API

    @Override
    public CrawlerConfiguration getCrawlerConfiguration(boolean reset) {
        return crawlerConfigManager.getCrawlerConfiguration(reset);
    }

    @Override
    public LoggingConfiguration getLoggingConfiguration(boolean reset) {
        return crawlerConfigManager.getLoggingConfiguration(reset);
    }

    /**
     * Get the CrawlConfigurationList for all tenants.
     * 
     * @return the CrawlConfigurationList for all tenants
     */
    public TenantCrawlConfigurationList getTenantCrawlConfigurationList() {
        // Reading the volatile field once into a local keeps the null check and the later copy()
        // on the same object, even if another thread swaps the cache in between.
        TenantCrawlConfigurationList tenantCrawlConfigList = this.tenantCrawlConfigListCache;
        if (tenantCrawlConfigList == null) {
            synchronized (this.tenantCrawlConfigListCacheLock) {
                // Re-read under the lock because another thread may have created and edited the
                // list while this one waited; creating it again here would overwrite those edits.
                tenantCrawlConfigList = this.tenantCrawlConfigListCache;
                if (tenantCrawlConfigList == null) {
                    tenantCrawlConfigList = new TenantCrawlConfigurationList();
                    assertTenantCrawlConfigListIsValid(tenantCrawlConfigList);
                    setTenantCrawlConfigListCache(tenantCrawlConfigList);
                }
            }
        }

        // Callers get what copy() returns rather than the cached object itself, and
        // setTenantCrawlConfigurationList relies on this to edit a list that is not yet published.
        return tenantCrawlConfigList.copy();
    }

    /**
     * Register the specified tenant activity specific crawl configuration or
     * replace an already registered one.
     *
     * @param tenantCrawlConfiguration the tenant specific CrawlConfiguration to
     *            register or to override
     */
    public void registerOrUpdateTenantCrawlConfiguration(TenantCrawlConfiguration tenantCrawlConfiguration) {
        // The callback runs under the cache lock, so the remove-then-add below is atomic against
        // other registrations and unregistrations.
        setTenantCrawlConfigurationList((TenantCrawlConfigurationList configList) -> {
            final List<TenantCrawlConfiguration> configurations;
            if (configList.getConfigurations() != null) {
                // create a new list with the same elements
                configurations = new ArrayList<>(configList.getConfigurations());
                // Any entry with the same tenant and activity is dropped first and the new one is
                // appended, so an update moves the pair to the end: with [(A,x),(B,y)],
                // registering (A,x) yields [(B,y),(A,x)].
                removeTenantCrawlConfigurationFromList(configurations, tenantCrawlConfiguration.getTenant(),
                        tenantCrawlConfiguration.getActivity());
            } else {
                configurations = new ArrayList<>();
            }
            configurations.add(tenantCrawlConfiguration);
            configList.setConfigurations(configurations);
        });
    }

    @Override
    public void setCrawlerConfiguration(CrawlerConfiguration crawlerConfig) {
        this.crawlerConfigManager.setCrawlerConfiguration(crawlerConfig);
    }

    @Override
    public void setLoggingConfiguration(LoggingConfiguration loggingConfig) {
        this.crawlerConfigManager.setLoggingConfiguration(loggingConfig);
    }

    /**
     * Unregister the specified tenant activity specific crawl configuration.
     * 
     * @param tenant   the tenant
     * @param activity the tenant activity
     * @throws UnknownTenantCrawlConfigurationException if the specified tenant
     *                                                  activity specific crawl
     *                                                  configuration is not
     *                                                  registered
     */
    public void unregisterTenantCrawlConfiguration(String tenant, String activity) {
        setTenantCrawlConfigurationList((TenantCrawlConfigurationList configList) -> {
            final List<TenantCrawlConfiguration> configurations;
            if (configList.getConfigurations() != null) {
                // create a new list with the same elements
                configurations = new ArrayList<>(configList.getConfigurations());
            } else {
                configurations = null;
            }
            // A null list and a pair that is not found both throw, and because the throw happens
            // inside the callback, the cache keeps its previous value.
            if (configurations == null || !removeTenantCrawlConfigurationFromList(configurations, tenant, activity)) {
                throw new UnknownTenantCrawlConfigurationException(tenant);
            }
            configList.setConfigurations(configurations);
        });
    }

    // package-internal API

    void deleteAllPages() {
        this.crawlerConfigManager.deleteAllPages();
    }

    // private - Implementation

    private void setTenantCrawlConfigListCache(TenantCrawlConfigurationList tenantCrawlConfigList) {
        LOGGER.debug("Update tenant crawl configuration list cache");
        this.tenantCrawlConfigListCache = tenantCrawlConfigList;
    }

    /**
     * Callback that edits the given list in place; setTenantCrawlConfigurationList supplies the
     * list and publishes it afterwards.
     */
    private interface ChangeTenantCrawlConfigurationList {
        void change(TenantCrawlConfigurationList configList);
    }

    private void setTenantCrawlConfigurationList(ChangeTenantCrawlConfigurationList changeTenantCrawlConfigList) {
        Objects.requireNonNull(changeTenantCrawlConfigList, "changeTenantCrawlConfigList");
        synchronized (this.tenantCrawlConfigListCacheLock) {
            // The monitor is reentrant, so this call may itself take the same lock to create the
            // cache on first use.
            TenantCrawlConfigurationList tenantCrawlConfigList = getTenantCrawlConfigurationList();
            if (tenantCrawlConfigList == null) {
                // should not happen
                tenantCrawlConfigList = new TenantCrawlConfigurationList();
            }
            changeTenantCrawlConfigList.change(tenantCrawlConfigList);

            // Validation runs before publishing, so a callback that leaves an invalid crawl
            // configuration throws here and the cache keeps the previous list.
            assertTenantCrawlConfigListIsValid(tenantCrawlConfigList);
            setTenantCrawlConfigListCache(tenantCrawlConfigList);
        }
    }

    private static boolean removeTenantCrawlConfigurationFromList(List<TenantCrawlConfiguration> configurations,
            String tenant, String activity) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        Strings.requireNotNullOrEmpty(activity, "activity");
        // Only the first entry matching both tenant and activity is removed: with [(A,x),(B,y)],
        // tenant B and activity y removes the second entry and returns true, while tenant A and
        // activity y matches nothing and returns false.
        for (Iterator<TenantCrawlConfiguration> it = configurations.iterator(); it.hasNext();) {
            TenantCrawlConfiguration config = it.next();
            if (tenant.equals(config.getTenant()) && activity.equals(config.getActivity())) {
                // found -> delete config
                it.remove();
                return true;
            }
        }
        return false;
    }

    private static final void assertTenantCrawlConfigListIsValid(TenantCrawlConfigurationList tenantCrawlConfigList) {
        Objects.requireNonNull(tenantCrawlConfigList, "tenantCrawlConfigList");
        // A null configurations list and entries without a crawl configuration pass unchecked;
        // each present crawl configuration is checked with a fresh CrawlConfigurationValidator.
        if (tenantCrawlConfigList.getConfigurations() != null) {
            for (TenantCrawlConfiguration config : tenantCrawlConfigList.getConfigurations()) {
                if (config.getCrawlConfiguration() != null) {
                    EcoObjectHelper.validateAndThrowOnError(new Validator.CrawlConfigurationValidator(),
                            config.getCrawlConfiguration(), "Invalid crawl configuration");
                }
            }
        }
    }
}
