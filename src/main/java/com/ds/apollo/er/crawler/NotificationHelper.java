/*
 * Static helpers that build a NotificationOrder and send it through a crawl end point. The start
 * and stop helpers take the end point and tenant from the tenant crawl context and the job id from
 * the crawl context, while the crawling helper receives them directly. All three end in
 * sendNotificationMessage.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.bus.NotificationKind;
import com.ds.apollo.er.crawler.bus.NotificationOrder;
import com.ds.apollo.er.crawler.bus.NotificationType;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.job.CrawlContext;
import com.ds.apollo.er.crawler.job.TenantCrawlContext;

public class NotificationHelper {

    /**
     * A start notification is always of kind SUCCESS; the stack trace string is forwarded as
     * given.
     */
    public static final void sendStartCrawlNotificationMessage( CrawlContext crawlContext,
                                                                TenantCrawlContext tenantCrawlContext,
                                                                CrawlActivity activity,
                                                                String stackTraceString ) {
        sendNotificationMessage( 
                tenantCrawlContext.getCrawlEndPoint(),
                NotificationType.START_CRAWL,
                NotificationKind.SUCCESS,
                activity,
                tenantCrawlContext.getTenant(),
                crawlContext.getCrawlJobId(),
                stackTraceString );
    }

    /**
     * Unlike start, the caller chooses the notification kind here.
     */
    public static final void sendStopCrawlNotificationMessage( CrawlContext crawlContext,
                                                               TenantCrawlContext tenantCrawlContext,
                                                               CrawlActivity activity,
                                                               NotificationKind notificationKind,
                                                               String stackTraceString ) {
        sendNotificationMessage( 
                tenantCrawlContext.getCrawlEndPoint(),
                NotificationType.STOP_CRAWL,
                notificationKind,
                activity,
                tenantCrawlContext.getTenant(),
                crawlContext.getCrawlJobId(),
                stackTraceString );
    }

    public static final void sendCrawlingNotificationMessage( ICrawlEndPoint crawlEndPoint,
                                                              CrawlActivity activity,
                                                              String tenant,
                                                              String crawlJobId ) {
        // Crawling notifications carry kind SUCCESS and an empty stack trace string.
        sendNotificationMessage( crawlEndPoint, NotificationType.CRAWLING, NotificationKind.SUCCESS, activity, tenant, crawlJobId, "" );
    }

    public static final void sendNotificationMessage( ICrawlEndPoint crawlEndPoint,
                                                      NotificationType type,
                                                      NotificationKind kind,
                                                      CrawlActivity activity,
                                                      String tenant,
                                                      String crawlJobId, 
                                                      String stackTraceString ) {
        // The NotificationOrder constructor takes type, kind, tenant, stack trace, a null,
        // activity and job id in that order, which differs from this method's parameter order, so
        // reordering either side needs care. A null end point fails here with
        // NullPointerException.
        crawlEndPoint.sendNotification( 
                new NotificationOrder( type, kind, tenant, stackTraceString, null, activity, crawlJobId ) );
    }

    private NotificationHelper() {
        // prevents instantiation
    }

}
