package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.service.impl.config.CrawlerConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.LoggingConfiguration;
import com.ds.apollo.er.crawler.util.DatabasePageObjectAdministrator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database configuration manager. 
 */
@ThreadSafe
public class DatabaseConfigurationManager extends AbstractConfigurationManager {
	
	/**
	 * A logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseConfigurationManager.class);

	/**
	 * Constructor
	 * 
	 * @param tenantDbContextFactory tenant database context factory
	 * @param tenant tenant to connect
	 * @param defaultCrawlerConfig the default crawler configuration (used if the configuration does not exists
	 * in the database)
	 * @param defaultLoggingConfig the default logging configuration (used if the configuration does not exists
	 * in the database)
	 */
	public DatabaseConfigurationManager(
			final TenantDatabaseContextFactory tenantDbContextFactory,
			final String tenant,
			final CrawlerConfiguration defaultCrawlerConfig,
			final LoggingConfiguration defaultLoggingConfig) {
		// The three administrators share the factory and tenant and differ only in page and target
		// class. Their order must match the superclass parameters: package, crawler, logging.
		// Unlike the file manager, the logging administrator is always created, even when
		// defaultLoggingConfig is null.
		super(new DatabasePageObjectAdministrator<>(LOGGER, tenantDbContextFactory, tenant,
			ConfigPage.PKG_CONFIG, PkgConfiguration.class),
			new DatabasePageObjectAdministrator<>(LOGGER, tenantDbContextFactory, tenant,
			ConfigPage.CRAWLER_CONFIG, CrawlerConfiguration.class),
			new DatabasePageObjectAdministrator<>(LOGGER, tenantDbContextFactory, tenant,
			ConfigPage.LOGGING_CONFIG, LoggingConfiguration.class),
			defaultCrawlerConfig, defaultLoggingConfig);
	}
}
