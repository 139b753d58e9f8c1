/*
 * Builds the crawler services when the web application starts and releases them when it stops.
 * Startup decides between cloud and on-premise from the PodDefinitionName variable, builds the
 * base environment, and wraps it. It then configures logging or CAS filters, creates the crawl
 * configuration manager and CrawlServices, and stores them under the CRAWL_SERVICES attribute.
 * Shutdown removes each attribute listed in the enum and closes those that are AutoCloseable.
 * Exceptions in either phase are logged; Errors are rethrown.
 */
package com.ds.apollo.er.crawler.service.impl;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.ICrawlerEnvironment;
import com.ds.apollo.er.crawler.config.LoggingConfigurationHelper;
import com.ds.apollo.er.crawler.config.LoggingConfigurations;
import com.ds.apollo.er.crawler.logging.LoggingHelper;
import com.ds.apollo.er.crawler.service.impl.util.ServletHelper;
import com.ds.apollo.er.crawler.service.impl.v2.CrawlApiConfigurationManager;
import com.ds.apollo.er.crawler.service.impl.v2.CrawlApiConfigurationManagers;
import com.ds.apollo.er.crawler.service.impl.v2.CrawlServices;
import com.ds.apollo.er.crawler.supplemental.ISupplementalConfigurationRO;
import com.ds.apollo.er.crawler.supplemental.SupplementalVariable;
import com.ds.apollo.er.crawler.util.CASHelper;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextAttributeEvent;
import jakarta.servlet.ServletContextAttributeListener;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;

import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebListener
public class ERCrawlerServiceContextListener implements ServletContextListener, ServletContextAttributeListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(ERCrawlerServiceContextListener.class);

	private static final String ENV_VAR_POD_DEFINITION_NAME = "PodDefinitionName";

	// ---------------------------------
	// ServletContextListener interface
	// ---------------------------------

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		final ServletContext servletContext = sce.getServletContext();

		try {
			//is container running on cloud?
			String podDefinitionName = System.getenv(ENV_VAR_POD_DEFINITION_NAME);
			// Cloud means the variable is set and non-empty. Its value is later passed to the
			// cloud environment.
			boolean cloudEnvironment = podDefinitionName != null && podDefinitionName.length() > 0;

			// If neither cloud nor the HOME supplemental variable applies, nothing is built. The
			// attribute stays unset, and the health check reports crawl-services as not available.
			if (!cloudEnvironment && !SupplementalVariable.StrVariable.HOME.isDefined()) {
				return;
			}

			//base environment wrapped by the cloud or on-premise environment
			BaseThreedSpaceCrawlerEnvironment baseEnvironment = new BaseThreedSpaceCrawlerEnvironment(
				cloudEnvironment);

			// The three line separators put blank lines before the start banner in the log.
			LOGGER.info(
					"{}{}{}Initializing ER Crawler Service context...",
					System.lineSeparator(),
					System.lineSeparator(),
					System.lineSeparator());

			LOGGER.info("{}", ServletHelper.getServletContextDebugString(servletContext));

			final ICrawlerEnvironment env;

			if (baseEnvironment.isCloudEnvironment()) {
				// On cloud, logging is set up in two steps. First come default levels with only
				// the rolling-file appender under the base log directory, written to "log.log"
				// because the cloud flag is true. Then, once the configuration manager exists, its
				// own levels are applied.
				env = new OnCloudThreedSpaceCrawlerEnvironment(baseEnvironment, podDefinitionName);

				//configure default loggers on cloud
				LoggingHelper.configureLoggers(
					baseEnvironment.getLogDirPath(),
					LoggingConfigurationHelper.createLevelPerLoggerMap(LoggingConfigurations.newDefaultLoggingConfiguration()),
					EnumSet.of(ERCrawlerConstants.Logging.Appender.ROLLING_FILE),
					baseEnvironment.isCloudEnvironment());
			} else {
				OnPremiseThreedSpaceCrawlerEnvironment onPremiseThreedSpaceCrawlerEnvironment = new OnPremiseThreedSpaceCrawlerEnvironment(
					baseEnvironment);
				env = onPremiseThreedSpaceCrawlerEnvironment;

				ISupplementalConfigurationRO supplementalConfiguration = onPremiseThreedSpaceCrawlerEnvironment.getSupplementalConfiguration();
				LOGGER.info("Loaded " + supplementalConfiguration.toString());
				if (!supplementalConfiguration.isDisableCasSessionValidation()) {
					CASHelper.addCASFilters(
						servletContext, supplementalConfiguration.getPassportUrl(),
						supplementalConfiguration.getCrawlerUrl(), "/*");
				}
			}

			//Crawl configuration manager
			CrawlApiConfigurationManager crawlApiConfigurationManager =
					CrawlApiConfigurationManagers.newDefaultCrawlApiConfigurationManager(env);

			//configure loggers on cloud
			if (env.isCloudEnvironment()) {
				// Replaces the default levels set above with those from the manager's logging
				// configuration. Appenders are not touched here.
				LoggingHelper.configureLoggersLevel(
					LoggingConfigurationHelper.createLevelPerLoggerMap(crawlApiConfigurationManager.getLoggingConfiguration()));
			}

			final CrawlServices crawlServices = new CrawlServices(env, crawlApiConfigurationManager);
			// The attribute is set last, so it holds only fully built services. A failure at any
			// earlier step leaves it absent.
			servletContext.setAttribute(ERCrawlerServiceConstants.ServletContextAttribute.CRAWL_SERVICES.getId(), crawlServices);

			LOGGER.info("Initialized");
		} catch (Exception | Error exc) {
				// Exceptions are logged and swallowed so the web application still starts. Errors
				// are rethrown.
				LOGGER.error("An error happened while initializing ER Crawler Service context: {}", exc.getMessage(), exc);
				if (exc instanceof Error) {
					throw exc; //crash
				}
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		LOGGER.info("Destroying...");

		final ServletContext servletContext = sce.getServletContext();

		try {
			//close servlet context attributes if necessary
			for (ERCrawlerServiceConstants.ServletContextAttribute servletContextAttribute : ERCrawlerServiceConstants.ServletContextAttribute.values()) {
				// The value is read before removal so it can still be closed. Removal also fires
				// attributeRemoved below.
				Object attrValue = servletContext.getAttribute(servletContextAttribute.getId());
				servletContext.removeAttribute(servletContextAttribute.getId());

				// Values that are not AutoCloseable, or null, are only removed.
				if (attrValue instanceof AutoCloseable) {
					//try closing attribute
					((AutoCloseable) attrValue).close();
				}
			}
		} catch (Exception | Error exc) {
				// An exception from one attribute ends the loop, so attributes after it are
				// neither removed nor closed.
				LOGGER.error(
						"An error happened while destroying ER Crawler services context: {}", exc.getMessage(), exc);
				if (exc instanceof Error) {
					throw (Error) exc; //crash
				}
		}

		LOGGER.info("Destroyed");
	}

	// --------------------------------------------
	// ServletContextAttributeListener interface
	// --------------------------------------------

	@Override
	public void attributeAdded(ServletContextAttributeEvent event) {
		// These callbacks only log the attribute name at debug level.
		LOGGER.debug("Added attribute '{}'", event.getName());
	}

	@Override
	public void attributeRemoved(ServletContextAttributeEvent event) {
		LOGGER.debug("Remove attribute '{}'", event.getName());
	}

	@Override
	public void attributeReplaced(ServletContextAttributeEvent event) {
		LOGGER.debug("Replaced attribute '{}'", event.getName());
	}
}
