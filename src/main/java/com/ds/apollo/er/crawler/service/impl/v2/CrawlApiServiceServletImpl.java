/*
 * Servlet for the version 2 crawl API. It builds a CrawlApiImpl for each request once the crawl
 * services, tenant and CAS session have all been checked. Init only warns when the context's crawl
 * services are missing; requests then fail with 503 instead of the servlet failing to start.
 */
package com.ds.apollo.er.crawler.service.impl.v2;

import com.ds.apollo.er.crawler.ICrawlerEnvironment;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.ApiException;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlApi;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlApiServiceServlet;
import com.ds.apollo.er.crawler.service.impl.ERCrawlerServiceContextListener;
import com.ds.apollo.er.crawler.service.impl.util.ServletHelper;
import com.ds.apollo.er.crawler.util.NamingHelper;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A negative load-on-startup leaves it to the container when to load the servlet, typically on the
 * first matching request.
 */
@WebServlet(value = "/er-crawler/api/2/crawl/*", loadOnStartup = -1)
public class CrawlApiServiceServletImpl extends CrawlApiServiceServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LoggerFactory.getLogger(CrawlApiServiceServletImpl.class);

	@Override
	public void destroy() {
		LOGGER.info("Destroying...");
		LOGGER.info("Destroyed");
	}

	@Override
	public void init() throws ServletException {
		LOGGER.info("Initializing...");
		Optional<CrawlServices> crawlServices = ServletHelper.getCrawlServices(getServletContext());
		// Startup continues without the services; each later request reports them as unavailable.
		if (!crawlServices.isPresent()) {
			LOGGER.warn("Context Crawl Services not available, there was probably an issue during '"
					+ ERCrawlerServiceContextListener.class.getSimpleName() + "' initialization");
		}
		LOGGER.info(ServletHelper.makeServletInitInfoString(getServletConfig()));
	}

	@Override
	protected CrawlApi getCrawlApi(final HttpServletRequest httpRequest) throws ApiException {
		// Request checks run in order: session inactivity, services (503 if absent), tenant (400
		// if missing or badly named), then CAS session (400). A new API object is made per
		// request, bound to the resolved tenant.
		ServletHelper.configureSessionRequestMaxInactivity(httpRequest);
		CrawlServices crawlServices = ServletHelper.getCrawlServices(getServletContext())
				.orElseThrow(() -> new ApiException(503, "Crawl Services not available"));
		String tenant = getTenantOrElseThrow(httpRequest, crawlServices.getCrawlerEnvironment());
		assertValidCASSession(httpRequest, tenant, crawlServices);
		return new CrawlApiImpl(tenant, crawlServices);
	}

	private static void assertValidCASSession(final HttpServletRequest httpRequest, final String tenant,
			final CrawlServices crawlServices) throws ApiException {
		// The check uses the environment, the request, the tenant and the services' person
		// assignments; a failed check is reported as 400, not as an authentication status.
		if (!ServletHelper.hasValidCASSession(crawlServices.getCrawlerEnvironment(), httpRequest, tenant,
				crawlServices.getPersonAssignments())) {
			throw new ApiException(400, "Illegal request: invalid CAS session");
		}
	}

	private static String getTenantOrElseThrow(final HttpServletRequest httpRequest,
			final ICrawlerEnvironment environment) throws ApiException {
		// A missing tenant and a badly named one are told apart, so each gets its own 400 message.
		String tenant = ServletHelper.getTenant(environment, httpRequest).orElse(null);
		if (tenant == null) {
			throw new ApiException(400, "Tenant is mandatory.");
		} else if (!NamingHelper.isTenantNameValid(tenant)) {
			throw new ApiException(400, "Invalid tenant name: '" + tenant + "'.");
		} else {
			return tenant;
		}
	}
}
