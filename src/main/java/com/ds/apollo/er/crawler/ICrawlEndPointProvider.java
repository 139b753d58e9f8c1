/*
 * Supplies a crawl end point for an acquisitor id; declared safe for concurrent callers.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;

@ThreadSafe
public interface ICrawlEndPointProvider {

    ICrawlEndPoint provideCrawlEndPoint( String acquisitorId );

}
