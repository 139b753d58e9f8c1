/*
 * Builds a CrawlApiConfigurationManager for a given crawler environment, choosing both the default
 * crawler configuration and the storage behind it from the environment's runtime type.
 */
package com.ds.apollo.er.crawler.service.impl.v2;

import com.ds.apollo.er.crawler.ICrawlerEnvironment;
import com.ds.apollo.er.crawler.config.AbstractConfigurationManager;
import com.ds.apollo.er.crawler.config.CrawlerConfigurations;
import com.ds.apollo.er.crawler.config.DatabaseConfigurationManager;
import com.ds.apollo.er.crawler.config.FileConfigurationManager;
import com.ds.apollo.er.crawler.config.LoggingConfigurations;
import com.ds.apollo.er.crawler.service.impl.OnCloudThreedSpaceCrawlerEnvironment;
import com.ds.apollo.er.crawler.service.impl.OnPremiseThreedSpaceCrawlerEnvironment;
import com.ds.apollo.er.crawler.service.impl.config.CrawlerConfiguration;

/**
 * Static factory class to initialize {@link CrawlApiConfigurationManager}
 * instances.
 */
public class CrawlApiConfigurationManagers {

    /**
     * Private so that the class is used only through its static factory method.
     */
    private CrawlApiConfigurationManagers() {
    }

    public final static CrawlApiConfigurationManager newDefaultCrawlApiConfigurationManager(
            ICrawlerEnvironment crawlerEnvironment) {

        final CrawlerConfiguration defaultCrawlerConfig;

        // Both 3DSpace environment types get the 3DSpace defaults, with the cloud flag taken from
        // the environment itself; any other environment gets the generic default configuration.
        if (crawlerEnvironment instanceof OnPremiseThreedSpaceCrawlerEnvironment
                || crawlerEnvironment instanceof OnCloudThreedSpaceCrawlerEnvironment) {
            defaultCrawlerConfig = CrawlerConfigurations
                    .new3DSpaceCrawlerConfiguration(crawlerEnvironment.isCloudEnvironment());
        } else {
            defaultCrawlerConfig = CrawlerConfigurations.newDefaultCrawlerConfiguration();
        }

        final AbstractConfigurationManager crawlerConfigManager;
        // Only the cloud 3DSpace environment stores configuration through its tenant database
        // context factory and receives a default logging configuration. Every other environment,
        // on-premise 3DSpace included, uses files under its config directory with a null logging
        // default, so an on-premise 3DSpace environment ends up with 3DSpace crawler defaults and
        // a file-based manager.
        if (crawlerEnvironment instanceof OnCloudThreedSpaceCrawlerEnvironment) {
            crawlerConfigManager = new DatabaseConfigurationManager(crawlerEnvironment.getTenantDatabaseContextFactory(),
                    "er-crawler", defaultCrawlerConfig,
                    LoggingConfigurations.newDefaultLoggingConfiguration());
        } else {
            crawlerConfigManager = new FileConfigurationManager(crawlerEnvironment.getConfigDirPath(),
                    "er-crawler-service", defaultCrawlerConfig,
                    /* LoggingConfiguration default */ null);
        }
        return new CrawlApiConfigurationManager(crawlerConfigManager);
    }

}
