package com.ds.apollo.er.crawler.service.impl;

import java.util.Set;

/**
 * Constants of the crawl API servlet.
 */
public final class CrawlApiConstants {

	/**
	 * The request paths (<code>HttpServletRequest.getPathInfo()</code>, i.e. <code>"/" + operation name</code>) whose
	 * session keeps the container's time-out instead of the short one set by
	 * <code>ServletHelper.configureSessionRequestMaxInactivity</code>: the operations of a monitored crawl, whose
	 * client calls <code>monitorCrawl</code> at intervals that may exceed the short time-out.
	 */
	public static final Set<String> CRAWL_API_PATHS_WITHOUT_SHORT_SESSION_TIMEOUT = Set.of("/startMonitoredCrawl",
			"/monitorCrawl");

	/**
	 * Constants class.
	 */
	private CrawlApiConstants() {
		// constants
	}
}
