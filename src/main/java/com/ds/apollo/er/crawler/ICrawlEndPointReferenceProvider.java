package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.util.Reference;

/**
 * Service responsible of providing crawl end point (as reference).
 */
@ThreadSafe
public interface ICrawlEndPointReferenceProvider {

    /**
     * Returns a reference that the caller must close. The maintenance registry closes the end
     * point when the reference is closed.
     */
    Reference<ICrawlEndPoint> acquireCrawlEndPoint( String tenant );

}
