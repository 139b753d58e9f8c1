/*
 * Holds shared names for the service: the servlet base path, the service names for passport and
 * SGI, and the keys of servlet context attributes.
 */
package com.ds.apollo.er.crawler.service.impl;

import com.ds.apollo.er.crawler.util.Strings;

public class ERCrawlerServiceConstants {
	public static final String SERVLETS_BASE_PATH = "/er-crawler";

	public static final String PASSPORT_SERVICE_NAME = "3DPASSPORT";
	public static final String SGI_SERVICE_NAME = "semanticgraphindex";

	/**
	 * Each constant carries the servlet context key for one stored object. The context listener
	 * walks values() on shutdown to remove the objects and close them.
	 */
	public enum ServletContextAttribute {
		CRAWL_SERVICES("com.ds.apollo.er.crawler.service.crawlServices");

		private final String id;

		ServletContextAttribute(String id) {
			// A null or empty id fails when the enum is initialised.
			this.id = Strings.requireNotNullOrEmpty(id, "id");
		}

		public String getId() {
			return id;
		}
	}

	/**
	 * Constants class.
	 */
	private ERCrawlerServiceConstants() {
		//constants
	}
}
