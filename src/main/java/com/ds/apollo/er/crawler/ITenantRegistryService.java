/*
 * Tracks tenants for one activity and hands out crawl resources and end point references for them;
 * each resource obtained here is handed back through releaseCrawlResource.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.db.tenant.TenantStats;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.util.Reference;

import java.util.Map;

/**
 * Service responsible to handle registered tenants.
 */
public interface ITenantRegistryService extends ICrawlEndPointReferenceProvider {

    String getActivity();

    void assertTenantRegistered( String tenant ) throws TenantNotRegisteredException;

    /**
     * Shortcut with concurrency level 1.
     */
    default AcquiredCrawlResource acquireCrawlResource( String acquisitorId, String tenant ) throws InterruptedException, TenantNotRegisteredException {
        return acquireCrawlResource( acquisitorId, tenant, 1 );
    }

    /**
     * May block, hence InterruptedException; also declares TenantNotRegisteredException.
     */
    AcquiredCrawlResource acquireCrawlResource( String acquisitorId, String tenant, int concurrencyLevel ) throws InterruptedException, TenantNotRegisteredException;

    /**
     * Non-blocking form with concurrency level 1; the maintenance implementation in this package
     * returns null instead of waiting when its tenant's semaphore is taken.
     */
    default AcquiredCrawlResource tryAcquireCrawlResource( String acquisitorId, String tenant ) throws TenantNotRegisteredException {
        return tryAcquireCrawlResource( acquisitorId, tenant, 1 );
    }

    AcquiredCrawlResource tryAcquireCrawlResource( String acquisitorId, String tenant, int concurrencyLevel ) throws TenantNotRegisteredException;

    /**
     * Unlike the inherited acquireCrawlEndPoint(tenant), this takes the acquisitor id explicitly.
     */
    Reference<ICrawlEndPoint> acquireCrawlEndPointReference( String acquisitorId, String tenant );

    Map<String, ITenantStatus> getTenantStatuses( boolean retrieveCrawlableEventCount );

    Map<String, TenantStats> getTenantStats( boolean refreshCache );

    void releaseCrawlResource( AcquiredCrawlResource crawlResource );

}
