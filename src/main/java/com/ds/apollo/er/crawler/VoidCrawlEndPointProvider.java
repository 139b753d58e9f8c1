/*
 * Crawl end point provider that ignores the acquisitor id and returns a new VoidCrawlEndPoint on
 * every call.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.endpoint.VoidCrawlEndPoint;

public class VoidCrawlEndPointProvider implements ICrawlEndPointProvider {
	
	@Override
	public ICrawlEndPoint provideCrawlEndPoint(String acquisitorId) {
		return new VoidCrawlEndPoint();
	}
}
