/*
 * Checks that a crawl end point configuration is allowed in the current crawler environment before
 * an end point is built from it. Cloud environments accept only the two Cloud configuration types.
 * The on-premise environment accepts a Void configuration, or a Cloud DFS one whose index unit
 * name matches the supplemental configuration. Any other environment accepts every configuration
 * unchecked.
 */
package com.ds.apollo.er.crawler.service.impl.v2;

import com.ds.apollo.er.crawler.ICrawlerEnvironment;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CloudDFSCrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CloudKafkaCrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.VoidCrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.service.impl.OnPremiseThreedSpaceCrawlerEnvironment;
import com.ds.apollo.er.crawler.supplemental.ISupplementalConfigurationRO;

import java.util.Objects;

public class CrawlEndPointConfigurationValidator {

	private final ICrawlerEnvironment crawlerEnvironment;

	public CrawlEndPointConfigurationValidator(ICrawlerEnvironment crawlerEnvironment) {
		this.crawlerEnvironment = Objects.requireNonNull(crawlerEnvironment, "crawlerEnvironment");
	}

	/**
	 * Returns normally when the configuration is allowed and otherwise throws
	 * IllegalArgumentException naming the environment and configuration classes; a null
	 * configuration throws NullPointerException first.
	 */
	public final void assertCrawlEndPointConfiguration(CrawlEndPointConfiguration crawlEndPointConfig) {
		Objects.requireNonNull(crawlEndPointConfig, "crawlEndPointConfig");
		
		// The cloud test comes first, so an environment reporting itself as cloud follows the
		// cloud rules even if it is also an OnPremiseThreedSpaceCrawlerEnvironment.
		if (crawlerEnvironment.isCloudEnvironment()) {
			if (crawlEndPointConfig instanceof CloudKafkaCrawlEndPointConfiguration) {
				return;
			}
			if (crawlEndPointConfig instanceof CloudDFSCrawlEndPointConfiguration) {
				return;
			}
			throw new IllegalArgumentException(
					"Illegal crawl end point configuration [crawlerEnvironment='" + crawlerEnvironment.getClass().getSimpleName() + "', crawlEndPointConfig='"
							+ crawlEndPointConfig.getClass().getSimpleName() + "']");
		} else if (crawlerEnvironment instanceof OnPremiseThreedSpaceCrawlerEnvironment) {
			if (crawlEndPointConfig instanceof CloudDFSCrawlEndPointConfiguration) {
				CloudDFSCrawlEndPointConfiguration cloudDFSCrawlEndPointConfiguration = (CloudDFSCrawlEndPointConfiguration) crawlEndPointConfig;
				ISupplementalConfigurationRO supplementalConfiguration = ((OnPremiseThreedSpaceCrawlerEnvironment)crawlerEnvironment).getSupplementalConfiguration();
				// Names must match exactly, case included: a configured 'IU1' rejects a request
				// for 'iu1'.
				if (supplementalConfiguration.getCloudIndexUnitName().equals(cloudDFSCrawlEndPointConfiguration.getIndexUnitName()) == false) {
					throw new IllegalArgumentException(
							"Illegal crawl end point configuration [crawlerEnvironment='" + crawlerEnvironment.getClass().getSimpleName() + "', crawlEndPointConfig='"
									+ crawlEndPointConfig.getClass().getSimpleName() + "']: index unit name '" + cloudDFSCrawlEndPointConfiguration.getIndexUnitName()
									+ "' does not match configured index unit name '" + supplementalConfiguration.getCloudIndexUnitName() + "'");
				}
			} else if (crawlEndPointConfig instanceof VoidCrawlEndPointConfiguration) {
				// OK
			} else {
				// Plain Kafka and plain DFS configurations land here, so on premise they are
				// rejected.
				throw new IllegalArgumentException(
						"Illegal crawl end point configuration [crawlerEnvironment='" + crawlerEnvironment.getClass().getSimpleName() + "', crawlEndPointConfig='"
								+ crawlEndPointConfig.getClass().getSimpleName() + "']");
			}
		}
	}

}
