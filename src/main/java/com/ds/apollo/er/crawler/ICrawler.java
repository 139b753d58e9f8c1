/*
 * Controls crawl jobs per tenant and activity: it starts, monitors, stops and waits on them,
 * registers or removes tenants with their end point providers, moves or deletes crawl resources,
 * and reports metrics, environment and tenant status or stats. Most start methods are default
 * overloads that fill in missing arguments and forward, sometimes over several hops, to one
 * abstract method per start-method name. An implementation therefore writes only those abstract
 * forms, and every overload shares their behaviour. Extending Closeable lets a crawler be closed
 * with try-with-resources.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.db.tenant.TenantStats;
import com.ds.apollo.er.crawler.job.CrawlFilters;
import com.ds.apollo.er.crawler.job.ICrawlStrategy;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

public interface ICrawler extends Closeable {

    String getId();

    ICrawlerMetrics getMetrics();

    ICrawlerEnvironment getEnvironment();

    ICrawlerStatus getStatus();

    String getEventMonitorName( String activity );

    /**
     * Delegates with refresh set to false.
     */
    default ITenantStatus getTenantStatus( String tenant, String activity ) {
        return getTenantStatus( tenant, activity, false );
    }

    ITenantStatus getTenantStatus( String tenant, String activity, boolean refresh );

    List<ITenantStatus> getTenantStatuses( boolean refresh );

    Map<String, ITenantStatus> getTenantStatuses( String activity, boolean refresh );

    /**
     * Delegates with refresh set to false, like the tenant status shortcut above.
     */
    default TenantStats getTenantStats( String tenant, String activity ) {
        return getTenantStats( tenant, activity, false );
    }

    TenantStats getTenantStats( String tenant, String activity, boolean refresh );

    Map<String, TenantStats> getTenantStats( String activity, boolean refresh );

    boolean isCrawlJobDone( String crawlJobId, String tenant ) throws UnknownCrawlJobException;

    void monitorCrawl( String crawlJobId, String tenant );

    void registerOrUpdateTenant( String tenant, String activity, ICrawlEndPointProvider crawlEndPointProvider );

    /**
     * Passes crawlParams as null, so implementations of the abstract form receive null here.
     */
    default String startCrawl( ICrawlStrategy crawlStrategy, String tenant, String activity ) {
        return startCrawl( crawlStrategy, tenant, activity, null );
    }

    String startCrawl( ICrawlStrategy crawlStrategy, String tenant, String activity, Map<String, String> crawlParams );

    /**
     * Passes null crawlParams to the abstract incremental form.
     */
    default String startIncrementalCrawl( String tenant, String activity ) {
        return startIncrementalCrawl( tenant, activity, null );
    }

    String startIncrementalCrawl( String tenant, String activity, Map<String, String> crawlParams );

    /**
     * Passes null crawlParams; the flag and filters go through unchanged.
     */
    default String startInitialCrawl( boolean enforceFullCrawlForObjectWithUnkownModificationDate, CrawlFilters filters, String tenant, String activity ) {
        return startInitialCrawl( enforceFullCrawlForObjectWithUnkownModificationDate, filters, tenant, activity, null );
    }

    String startInitialCrawl( boolean enforceFullCrawlForObjectWithUnkownModificationDate, CrawlFilters filters, String tenant, String activity, Map<String, String> crawlParams );

    /**
     * Trace: (flag, tenant, activity) becomes (flag, tenant, activity, null), which the next
     * overload turns into (flag, defaultFilters, tenant, activity, null) for the abstract form.
     */
    default String startInitialCrawl( boolean enforceFullCrawlForObjectWithUnkownModificationDate, String tenant, String activity ) {
        return startInitialCrawl( enforceFullCrawlForObjectWithUnkownModificationDate, tenant, activity, null );
    }

    /**
     * Supplies filters from an unconfigured CrawlFilters.Builder, a fresh instance on every call.
     */
    default String startInitialCrawl( boolean enforceFullCrawlForObjectWithUnkownModificationDate, String tenant, String activity, Map<String, String> crawlParams ) {
        return startInitialCrawl( enforceFullCrawlForObjectWithUnkownModificationDate, new CrawlFilters.Builder().build(), tenant, activity, crawlParams );
    }

    /**
     * Overloads without an end point provider pass null for it; this one also sets
     * clearEventMonitor to false and reaches the abstract form through the five-argument provider
     * overload, which adds null crawlParams.
     */
    default String startMaintenanceCrawl( CrawlFilters filters, String tenant, String activity ) {
        return startMaintenanceCrawl( null, filters, tenant, activity, false );
    }

    default String startMaintenanceCrawl( CrawlFilters filters, String tenant, String activity, boolean clearEventMonitor ) {
        return startMaintenanceCrawl( null, filters, tenant, activity, clearEventMonitor );
    }

    /**
     * Keeps the caller's crawlParams but fixes clearEventMonitor to false and the provider to
     * null.
     */
    default String startMaintenanceCrawl( CrawlFilters filters, String tenant, String activity, Map<String, String> crawlParams ) {
        return startMaintenanceCrawl( null, filters, tenant, activity, false, crawlParams );
    }

    default String startMaintenanceCrawl( CrawlFilters filters, String tenant, String activity, boolean clearEventMonitor, Map<String, String> crawlParams ) {
        return startMaintenanceCrawl( null, filters, tenant, activity, clearEventMonitor, crawlParams );
    }

    /**
     * With a provider but no flag or params: clearEventMonitor becomes false and crawlParams null.
     */
    default String startMaintenanceCrawl( ICrawlEndPointProvider crawlEndPointProvider, CrawlFilters filters, String tenant, String activity ) {
        return startMaintenanceCrawl( crawlEndPointProvider, filters, tenant, activity, false, null );
    }

    default String startMaintenanceCrawl( ICrawlEndPointProvider crawlEndPointProvider, CrawlFilters filters, String tenant, String activity, boolean clearEventMonitor ) {
        return startMaintenanceCrawl( crawlEndPointProvider, filters, tenant, activity, clearEventMonitor, null );
    }

    String startMaintenanceCrawl( ICrawlEndPointProvider crawlEndPointProvider, CrawlFilters filters, String tenant, String activity, boolean clearEventMonitor, Map<String, String> crawlParams );

    /**
     * Filters come from a default-built CrawlFilters, then the call continues through the
     * five-argument provider overload, which adds null crawlParams.
     */
    default String startMaintenanceCrawl( ICrawlEndPointProvider crawlEndPointProvider, String tenant, String activity, boolean clearEventMonitor ) {
        return startMaintenanceCrawl( crawlEndPointProvider, new CrawlFilters.Builder().build(), tenant, activity, clearEventMonitor );
    }

    default String startMaintenanceCrawl( String tenant, String activity, boolean clearEventMonitor ) {
        return startMaintenanceCrawl( new CrawlFilters.Builder().build(), tenant, activity, clearEventMonitor );
    }

    /**
     * Longest chain: (tenant, activity) becomes (filters, tenant, activity, false), then (null,
     * filters, tenant, activity, false), then (null, filters, tenant, activity, false, null) at
     * the abstract form.
     */
    default String startMaintenanceCrawl( String tenant, String activity ) {
        return startMaintenanceCrawl( new CrawlFilters.Builder().build(), tenant, activity, false );
    }

    /**
     * Monitored variants add a delay that every overload passes through unchanged; crawlParams is
     * null here.
     */
    default String startMonitoredCrawl( ICrawlStrategy crawlStrategy, String tenant, String activity, long delay ) {
        return startMonitoredCrawl( crawlStrategy, tenant, activity, delay, null );
    }

    String startMonitoredCrawl( ICrawlStrategy crawlStrategy, String tenant, String activity, long delay, Map<String, String> crawlParams );

    String startMonitoredIncrementalCrawl( String tenant, String activity, long delay, Map<String, String> crawlParams );

    /**
     * Passes null crawlParams to the abstract monitored incremental form.
     */
    default String startMonitoredIncrementalCrawl( String tenant, String activity, long delay ) {
        return startMonitoredIncrementalCrawl( tenant, activity, delay, null );
    }

    String startMonitoredInitialCrawl( boolean enforceFullCrawlForObjectWithUnkownModificationDate, CrawlFilters filters, String tenant, String activity, long delay, Map<String, String> crawlParams );

    default String startMonitoredInitialCrawl( boolean enforceFullCrawlForObjectWithUnkownModificationDate, CrawlFilters filters, String tenant, String activity, long delay ) {
        return startMonitoredInitialCrawl( enforceFullCrawlForObjectWithUnkownModificationDate, filters, tenant, activity, delay, null );
    }

    /**
     * Builds default filters and null crawlParams in one hop, whereas the non-monitored initial
     * overloads chain through two.
     */
    default String startMonitoredInitialCrawl( boolean enforceFullCrawlForObjectWithUnkownModificationDate, String tenant, String activity, long delay ) {
        return startMonitoredInitialCrawl( enforceFullCrawlForObjectWithUnkownModificationDate, new CrawlFilters.Builder().build(), tenant, activity, delay, null );
    }

    default String startMonitoredInitialCrawl( boolean enforceFullCrawlForObjectWithUnkownModificationDate, String tenant, String activity, long delay, Map<String, String> crawlParams ) {
        return startMonitoredInitialCrawl( enforceFullCrawlForObjectWithUnkownModificationDate, new CrawlFilters.Builder().build(), tenant, activity, delay, crawlParams );
    }

    String startMonitoredMaintenanceCrawl( ICrawlEndPointProvider crawlEndPointProvider, CrawlFilters filters, String tenant, String activity, boolean clearEventMonitor, long delay, Map<String, String> crawlParams );

    /**
     * Only adds a null provider; every other argument, crawlParams included, passes through.
     */
    default String startMonitoredMaintenanceCrawl( CrawlFilters filters, String tenant, String activity, boolean clearEventMonitor, long delay, Map<String, String> crawlParams ) {
        return startMonitoredMaintenanceCrawl( null, filters, tenant, activity, clearEventMonitor, delay, crawlParams );
    }

    /**
     * Sets clearEventMonitor to false and passes null for both provider and crawlParams.
     */
    default String startMonitoredMaintenanceCrawl( CrawlFilters filters, String tenant, String activity, long delay ) {
        return startMonitoredMaintenanceCrawl( null, filters, tenant, activity, false, delay, null );
    }

    /**
     * Default-built filters, null provider and null crawlParams; the caller's clearEventMonitor
     * and delay are kept.
     */
    default String startMonitoredMaintenanceCrawl( String tenant, String activity, boolean clearEventMonitor, long delay ) {
        return startMonitoredMaintenanceCrawl( null, new CrawlFilters.Builder().build(), tenant, activity, clearEventMonitor, delay, null );
    }

    void stopCrawl( String crawlJobId, String tenant ) throws UnknownCrawlJobException;

    void unregisterTenant( String tenant, String activity );

    void moveCrawlResources( String tenant, String fromActivity, String toActivity );

    void deleteCrawlResources( String tenant, String activity );

    /**
     * Declares InterruptedException so a caller waiting on the job can be interrupted.
     */
    void waitUntilCrawlJobIsDone( String crawlJobId ) throws UnknownCrawlJobException, InterruptedException;

}
