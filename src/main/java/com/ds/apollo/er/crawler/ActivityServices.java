/*
 * Builds and owns the services for one named crawler activity: a tenant registry service, plus a
 * crawling status notifier only when the environment asks for status notification. The notifier is
 * given the registry, and close() shuts the notifier down before the registry.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.util.Strings;

import java.io.Closeable;
import java.io.IOException;

public class ActivityServices implements Closeable {

    private final String activity;
    private final String eventMonitorName;
    private final TenantRegistryService tenantRegistrySvc;
    private final CrawlingStatusNotifierService crawlingStatusNotifierSvc;

    public ActivityServices(
            final String activity,
            final String crawlerId,
            final ICrawlerEnvironment crawlerEnvironment,
            final ICrawlJobsStatusesProvider crawlJobsStatusesProvider,
            final boolean enableTenantStatsCache) {

        super();

        this.activity = Strings.requireNotNullOrEmpty(activity, "activity");

        // For "default" in any letter case the name stays "er-crawler"; any other activity, for
        // example "incremental", gives "er-crawler_incremental". The same name goes to the
        // registry service.
        String eventMonitorName = "er-crawler";

        if (!"default".equalsIgnoreCase(activity)) {
            eventMonitorName += "_" + activity;
        }

        this.eventMonitorName = eventMonitorName;

        this.tenantRegistrySvc = new TenantRegistryService(
                crawlerId,
                crawlerEnvironment,
                activity,
                eventMonitorName,
                enableTenantStatsCache);

        if (crawlerEnvironment.shouldNotifyCrawlingStatus()) {

            this.crawlingStatusNotifierSvc = new CrawlingStatusNotifierService(
                        this.tenantRegistrySvc,
                        crawlJobsStatusesProvider,
                        activity,
                        600);
        }
        else {
            // Null means no notifier was built, and close() checks for it before closing.
            this.crawlingStatusNotifierSvc = null;
        }
    }

    @Override
    public void close() throws IOException {

        // The notifier is closed first because it holds the registry. If its close throws, the
        // registry is left open.
        if (this.crawlingStatusNotifierSvc != null) {

            this.crawlingStatusNotifierSvc.close();
        }

        this.tenantRegistrySvc.close();
    }

    public TenantRegistryService getTenantRegistryService() {

        return this.tenantRegistrySvc;
    }

    public String getActivity() {

        return this.activity;
    }

    public String getEventMonitorName() {

        return this.eventMonitorName;
    }
}
