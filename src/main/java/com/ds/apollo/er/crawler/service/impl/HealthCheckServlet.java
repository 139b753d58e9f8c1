/*
 * Reports a single health entry, "crawl-services". It is healthy exactly when the context listener
 * has stored CrawlServices in the servlet context.
 */
package com.ds.apollo.er.crawler.service.impl;

import com.ds.apollo.er.crawler.service.impl.util.ServletHelper;
import com.ds.apollo.er.crawler.service.impl.v2.CrawlServices;
import com.ds.apollo.er.crawler.servlets.AbstractHealthCheckServlet;
import com.ds.apollo.er.crawler.servlets.HealthCheck;

import jakarta.servlet.ServletContext;

import java.util.ArrayList;
import java.util.List;

public class HealthCheckServlet extends AbstractHealthCheckServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected List<HealthCheck> getHealthChecks(ServletContext servletContext) {
		List<HealthCheck> healthChecks = new ArrayList<>();

		HealthCheck healthCheckCrawlServices = new HealthCheck();
		healthCheckCrawlServices.setComponent("crawl-services");
		final CrawlServices cs = ServletHelper.getCrawlServices(getServletContext()).orElse(null);
		// The attribute is absent when startup was skipped or failed before the services were
		// stored, which gives unhealthy with the message "not available".
		if (cs == null) {
			healthCheckCrawlServices.setHealthy(false);
			healthCheckCrawlServices.setMessage("not available");
		} else {
			healthCheckCrawlServices.setHealthy(true);
		}
		healthChecks.add(healthCheckCrawlServices);

		return healthChecks;
	}
}
