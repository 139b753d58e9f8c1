/*
 * Wraps a parent tenant registry so that one extra tenant, the one under maintenance, is served
 * locally while all other tenants go to the parent. For that tenant it gates resources with its
 * own TenantSemaphore, builds end points from its own provider, and counts the tenant as
 * registered without asking the parent. Tenant statuses and stats come from the parent alone, so
 * the maintained tenant appears there only if the parent knows it.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.db.tenant.TenantStats;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.util.Reference;
import com.ds.apollo.er.crawler.util.Strings;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MaintenanceTenantRegistryService implements ITenantRegistryService {

    private static final Logger LOGGER = LoggerFactory.getLogger( MaintenanceTenantRegistryService.class );

    /**
     * Receives every call that is not about the maintained tenant.
     */
    private final ITenantRegistryService parentSvc;
    private final String maintenedTenant;
    /**
     * Taken before a maintained-tenant resource is built and given back after that resource is
     * released.
     */
    private final TenantSemaphore maintenedTenantSemaphore;
    private final ICrawlEndPointProvider maintenedTenantCrawlEndPointProvider;

    public MaintenanceTenantRegistryService( ITenantRegistryService parentSvc, String maintenedTenant, ICrawlEndPointProvider maintenedTenantCrawlEndPointProvider ) {
        this.parentSvc = Objects.requireNonNull( parentSvc, "parentSvc" );
        this.maintenedTenant = Strings.requireNotNullOrEmpty( maintenedTenant, "maintenedTenant" );
        this.maintenedTenantCrawlEndPointProvider = Objects.requireNonNull( maintenedTenantCrawlEndPointProvider, "maintenedTenantCrawlEndPointProvider" );
        maintenedTenantSemaphore = new TenantSemaphore( maintenedTenant );
    }

    @Override
    public String getActivity() {
        return parentSvc.getActivity();
    }

    @Override
    public AcquiredCrawlResource acquireCrawlResource( String acquisitorId, String tenant, int concurrencyLevel ) throws InterruptedException, TenantNotRegisteredException {
        // A null tenant fails this equals check and goes to the parent.
        if ( maintenedTenant.equals( tenant ) ) {
            // Takes the semaphore first, blocking until it is free, then builds a new
            // CrawlResource each time; releaseCrawlResource undoes both in reverse order.
            maintenedTenantSemaphore.acquire();
            return new CrawlResource( maintenedTenant, maintenedTenantCrawlEndPointProvider ).acquire( acquisitorId, concurrencyLevel );
        }
        return parentSvc.acquireCrawlResource( acquisitorId, tenant, concurrencyLevel );
    }

    @Override
    public void assertTenantRegistered( String tenant ) throws TenantNotRegisteredException {
        // The maintained tenant is accepted here even if the parent has no record of it.
        if ( !maintenedTenant.equals( tenant ) ) {
            parentSvc.assertTenantRegistered( tenant );
        }
    }

    @Override
    public Map<String, ITenantStatus> getTenantStatuses( boolean retrieveCrawlableEventCount ) {
        return parentSvc.getTenantStatuses( retrieveCrawlableEventCount );
    }

    @Override
    public Map<String, TenantStats> getTenantStats( boolean refreshCache ) {
        return parentSvc.getTenantStats( refreshCache );
    }

    @Override
    public void releaseCrawlResource( AcquiredCrawlResource crawlResource ) {
        Objects.requireNonNull( crawlResource, "crawlResource" );
        // Routing uses the resource's own tenant, so a resource goes back to the side that created
        // it.
        if ( maintenedTenant.equals( crawlResource.getTenant() ) ) {
            // Releasing the resource before the semaphore means the next waiter can only acquire
            // after this resource has been released.
            crawlResource.release();
            maintenedTenantSemaphore.release();
        }
        else {
            parentSvc.releaseCrawlResource( crawlResource );
        }
    }

    @Override
    public Reference<ICrawlEndPoint> acquireCrawlEndPoint( String tenant ) {
        // Uses a fixed acquisitor id, since this inherited method takes none.
        return acquireCrawlEndPointReference( "__UNK__", tenant );
    }

    @Override
    public AcquiredCrawlResource tryAcquireCrawlResource( String acquisitorId, String tenant, int concurrencyLevel ) throws TenantNotRegisteredException {
        if ( maintenedTenant.equals( tenant ) ) {
            // Returns null at once when the semaphore is taken, instead of waiting as
            // acquireCrawlResource does.
            if ( !maintenedTenantSemaphore.tryAcquire() ) {
                return null;
            }
            return new CrawlResource( maintenedTenant, maintenedTenantCrawlEndPointProvider ).tryAcquire( acquisitorId, concurrencyLevel );
        }
        return parentSvc.tryAcquireCrawlResource( acquisitorId, tenant, concurrencyLevel );
    }

    @Override
    public Reference<ICrawlEndPoint> acquireCrawlEndPointReference( String acquisitorId, String tenant ) {
        // End points for the maintained tenant bypass the semaphore and are created fresh on each
        // call; closing the returned reference closes that end point.
        if ( maintenedTenant.equals( tenant ) ) {
            ICrawlEndPoint newCrawlEndPoint = maintenedTenantCrawlEndPointProvider.provideCrawlEndPoint( acquisitorId );

            LOGGER.debug( "Created crawl end point [className='{}', acquisitorId='{}']", newCrawlEndPoint.getClass().getName(), acquisitorId );

            return new Reference<ICrawlEndPoint>() {

                @Override
                public ICrawlEndPoint get() {
                    return newCrawlEndPoint;
                }

                @Override
                public void close() {
                    try {
                        newCrawlEndPoint.close();
                        LOGGER.debug( "Closed crawl end point [className='{}', acquisitorId='{}']", newCrawlEndPoint.getClass().getName(), acquisitorId );
                    }
                    catch ( IOException e ) {
                        // close() here may not throw IOException, so the failure is rethrown
                        // unchecked with its message and cause.
                        throw new RuntimeException( "An error happened while closing CrawlEndPoint: '" + e.getMessage() + "'", e );
                    }
                }
            };
        }
        else {
            return parentSvc.acquireCrawlEndPointReference( acquisitorId, tenant );
        }
    }

}
