/*
 * Builds the end point a crawler sends data to from its API configuration, once the validator has
 * accepted that configuration for the environment. make checks its arguments and runs the
 * validator. It then creates a short-lived transformer that dispatches on the configuration's
 * concrete type to build a Kafka, DFS or Void end point. Cloud configurations take servers and
 * credentials from PlatformServices or, on premise, from the supplemental configuration, while
 * plain ones carry them inline.
 */
package com.ds.apollo.er.crawler.service.impl.v2;

import com.ds.apollo.er.crawler.ICrawlerEnvironment;
import com.ds.apollo.er.crawler.dfs.DataFactoryServerUrlProvider;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.endpoint.VoidCrawlEndPoint;
import com.ds.apollo.er.crawler.endpoint.dfs.DFSCrawlEndPoint;
import com.ds.apollo.er.crawler.endpoint.kafka.KafkaCrawlEndPoint;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CloudDFSCrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CloudKafkaCrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.DFSCrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.KafkaCrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.Property;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.VoidCrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.service.impl.OnPremiseThreedSpaceCrawlerEnvironment;
import com.ds.apollo.er.crawler.service.impl.PlatformServices;
import com.ds.apollo.er.crawler.supplemental.ISupplementalConfigurationRO;
import com.ds.apollo.er.crawler.supplemental.SupplementalConfigurationHelper;
import com.ds.apollo.er.crawler.util.CryptoHelper;
import com.ds.apollo.er.crawler.util.Strings;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CrawlEndPointFactory {

	private final static Logger LOGGER = LoggerFactory.getLogger(CrawlEndPointFactory.class);

	/**
	 * Keys looked up in DFS configuration properties; incoming keys are upper-cased before lookup,
	 * so these constants must stay upper case to match.
	 */
	private static final String PASSPORT_URL = "PASSPORT_URL";

	private static final String PASSPORT_USERNAME = "PASSPORT_USER";

	private static final String PASSPORT_PW = "PASSPORT_PW";

	private static final String CLM_AGENT_ID = "CLM_AGENT_ID";

	private static final String CLM_AGENT_PW = "CLM_AGENT_PW";

	/**
	 * Holds the per-call context so each visit method can use it; producer id and tenant must be
	 * non-empty, while platformServices may be null and is checked only on the cloud paths that
	 * need it.
	 */
	private static class CrawlEndPointConfigurationTransformer {

		private final ICrawlerEnvironment crawlerEnvironment;

		private final PlatformServices platformServices;

		private final String producerId;

		private final String tenant;

		public CrawlEndPointConfigurationTransformer(ICrawlerEnvironment crawlerEnvironment, PlatformServices platformServices, String producerId, String tenant) {
			this.crawlerEnvironment = Objects.requireNonNull(crawlerEnvironment, "crawlerEnvironment");
			this.producerId = Strings.requireNotNullOrEmpty(producerId, "producerId");
			this.tenant = Strings.requireNotNullOrEmpty(tenant, "tenant");
			this.platformServices = platformServices;
		}

		public ICrawlEndPoint transform(CrawlEndPointConfiguration crawlEndPointConfig) {

			// Cloud variants are tested before plain ones, so a configuration matching both
			// instanceof checks takes the Cloud path; any other type ends in
			// UnsupportedOperationException.
			if (crawlEndPointConfig instanceof CloudKafkaCrawlEndPointConfiguration) {
				return visitCloudKafkaCrawlEndPointConfiguration((CloudKafkaCrawlEndPointConfiguration) crawlEndPointConfig);
			} else if (crawlEndPointConfig instanceof KafkaCrawlEndPointConfiguration) {
				return visitKafkaCrawlEndPointConfiguration((KafkaCrawlEndPointConfiguration) crawlEndPointConfig);
			} else if (crawlEndPointConfig instanceof VoidCrawlEndPointConfiguration) {
				return visitVoidCrawlEndPointConfiguration((VoidCrawlEndPointConfiguration) crawlEndPointConfig);
			} else if (crawlEndPointConfig instanceof CloudDFSCrawlEndPointConfiguration) {
				return visitCloudDFSCrawlEndPointConfiguration((CloudDFSCrawlEndPointConfiguration) crawlEndPointConfig);
			} else if (crawlEndPointConfig instanceof DFSCrawlEndPointConfiguration) {
				return visitDFSCrawlEndPointConfiguration((DFSCrawlEndPointConfiguration) crawlEndPointConfig);
			}

			throw new UnsupportedOperationException(crawlEndPointConfig.getClass().getName());
		}

		/**
		 * Plain DFS: the server URL comes from the configuration and the credentials from its
		 * properties, as either a passport user login or a CLM agent login.
		 */
		private ICrawlEndPoint visitDFSCrawlEndPointConfiguration(DFSCrawlEndPointConfiguration dfsCrawlEndPointConfig) {

			URL serverUrl;
			try {
				serverUrl = new URL(dfsCrawlEndPointConfig.getServerUrl());
			} catch (MalformedURLException e) {
				throw new RuntimeException("Invalid Data Factory Server URL: '" + dfsCrawlEndPointConfig.getServerUrl() + "'", e);
			}

			try {
				Map<String, String> props = new HashMap<>();
				// Entries with a null or empty key or a null value are skipped; keys are
				// upper-cased with a fixed locale so 'passport_url' and 'PASSPORT_URL' both match,
				// and keys differing only in case overwrite each other.
				dfsCrawlEndPointConfig.getProperties().forEach((prop) -> {
					if ((prop.getKey() != null && prop.getKey().length() > 0) && prop.getValue() != null) {
						props.put(prop.getKey().toUpperCase(Locale.ENGLISH), prop.getValue());
					}
				});

				String passportUrl = props.get(PASSPORT_URL);
				String clmAgentId = props.get(CLM_AGENT_ID);
				// Passport wins: when both a passport URL and an agent id are set, the agent id is
				// ignored. Passport login needs a valid URL and a non-empty user, and a missing
				// password becomes an empty string.
				if (passportUrl != null && passportUrl.length() > 0) {
					// handle passport
					URL passportServerUrl = null;
					try {
						passportServerUrl = new URL(passportUrl);
					} catch (MalformedURLException e) {
						throw new RuntimeException("Invalid passport URL: '" + passportUrl + "'", e);
					}
					String passportUsername = props.get(PASSPORT_USERNAME);
					if (passportUsername == null || passportUsername.isEmpty()) {
						throw new RuntimeException("Missing '" + PASSPORT_USERNAME + "' username: can't be null or empty");
					}
					String password = props.get(PASSPORT_PW);
					if (password == null) {
						password = "";
					}

					return new DFSCrawlEndPoint(dfsCrawlEndPointConfig.getIndexUnitName(), serverUrl, passportServerUrl, passportUsername, password);
				} else if (clmAgentId != null && clmAgentId.length() > 0) {
					// handle agent
					String password = props.get(CLM_AGENT_PW);
					// Agent login needs only a non-empty agent id; a missing agent password
					// becomes an empty string.
					if (password == null) {
						password = "";
					}

					return new DFSCrawlEndPoint(dfsCrawlEndPointConfig.getIndexUnitName(), serverUrl, clmAgentId, password);

				}
				// throw exception that PASSPORT_URL/USER/PW or CLM_AGENT_ID/PW
				// must be set in properties
				throw new UnsupportedOperationException("PASSPORT or CLM properties MUST BE specified");
			} catch (Exception e) {
				// Every failure above, including the RuntimeExceptions thrown for bad URLs or
				// missing properties, is wrapped again with the same message, so callers get a
				// RuntimeException whose cause is the original.
				throw new RuntimeException(e.getMessage(), e);
			}
		}

		private ICrawlEndPoint visitCloudDFSCrawlEndPointConfiguration(CloudDFSCrawlEndPointConfiguration dfsCrawlEndPointConfig) {

			// Outside on premise, the server URL is resolved for the tenant through
			// PlatformServices, and CAS cookies are fetched on demand through the lambda, which
			// the end point calls with its target service; without PlatformServices this path
			// throws.
			if (!(this.crawlerEnvironment instanceof OnPremiseThreedSpaceCrawlerEnvironment)) {
				if (this.platformServices != null) {
					URL dataFactoryServerUrl = this.platformServices.getDataFactoryServerUrl(tenant);					
					return new DFSCrawlEndPoint(dfsCrawlEndPointConfig.getIndexUnitName(), dataFactoryServerUrl, targetService -> platformServices.getCASCookies(tenant, targetService));

				}
				throw new RuntimeException(
						"can't retrieve Data Factory Server URL: requires a '" + PlatformServices.class.getSimpleName() + "' instance");
			} else {
				// On premise, the server URL is derived from the cloud registry URL and tenant
				// name in the supplemental configuration, and the end point logs in as the
				// configured CLM agent using an SSL context built from that configuration.
				ISupplementalConfigurationRO supplementalConfiguration = ((OnPremiseThreedSpaceCrawlerEnvironment)crawlerEnvironment).getSupplementalConfiguration();
				URL serverUrl = DataFactoryServerUrlProvider.get(supplementalConfiguration.getCloudRegistryUrl(),
						supplementalConfiguration.getCloudTenantName());

				String clmAgentPw = null;
				try {
					// If decrypting with the key at the configured path fails for any reason, only
					// the exception message is logged and the stored value is used unchanged as
					// the password.
					clmAgentPw = CryptoHelper.decrypt(supplementalConfiguration.getCloudClmAgentPassword(), Path.of(supplementalConfiguration.getKeyPath()));
				} catch (Exception e) {
					LOGGER.error("An error happened while decrypting Cloud CLM agent creds, let's try to use it as-is: '{}'", e.getMessage());
					clmAgentPw = supplementalConfiguration.getCloudClmAgentPassword();
				}

				return new DFSCrawlEndPoint(dfsCrawlEndPointConfig.getIndexUnitName(), serverUrl, supplementalConfiguration.getCloudClmAgentId(), clmAgentPw,
						SupplementalConfigurationHelper.createCloudSSLContext(supplementalConfiguration));
			}
		}

		private ICrawlEndPoint visitCloudKafkaCrawlEndPointConfiguration(CloudKafkaCrawlEndPointConfiguration cloudKafkaCrawlEndPointConfiguration) {
			// Kafka servers come from PlatformServices for this tenant, while topic and extra
			// properties come from the configuration; a null property list gives an empty map.
			if (this.platformServices != null) {
				List<String> kafkaServersUrls = this.platformServices.getKafkaServersUrls(tenant);
				Map<String, String> properties = new HashMap<>();
				if (cloudKafkaCrawlEndPointConfiguration.getProperties() != null) {
					for (Property prop : cloudKafkaCrawlEndPointConfiguration.getProperties()) {
						properties.put(prop.getKey(), prop.getValue());
					}
				}
				return new KafkaCrawlEndPoint(this.producerId, kafkaServersUrls, properties, cloudKafkaCrawlEndPointConfiguration.getTopic());
			}
			throw new RuntimeException("can't retrieve Kafka Servers URLs: requires a '" + PlatformServices.class.getSimpleName() + "' instance");
		}

		private ICrawlEndPoint visitKafkaCrawlEndPointConfiguration(KafkaCrawlEndPointConfiguration kafkaCrawlEndPointConfiguration) {
			// Properties are copied as given, without the key filtering and upper-casing done on
			// the DFS path; a later entry with the same key replaces an earlier one.
			Map<String, String> properties = new HashMap<>();
			if (kafkaCrawlEndPointConfiguration.getProperties() != null) {
				for (Property prop : kafkaCrawlEndPointConfiguration.getProperties()) {
					properties.put(prop.getKey(), prop.getValue());
				}
			}
			return new KafkaCrawlEndPoint(this.producerId, kafkaCrawlEndPointConfiguration.getServerUrls(), properties, kafkaCrawlEndPointConfiguration.getTopic());
		}

		private ICrawlEndPoint visitVoidCrawlEndPointConfiguration(VoidCrawlEndPointConfiguration voidCrawlEndPointConfiguration) {
			return new VoidCrawlEndPoint();
		}
	}

	private final ICrawlerEnvironment crawlerEnvironment;

	private final CrawlEndPointConfigurationValidator crawlEndPointConfigurationValidator;

	private final PlatformServices platformServices;

	/**
	 * Without PlatformServices, Cloud Kafka configurations, and Cloud DFS ones outside on premise,
	 * cannot be built.
	 */
	public CrawlEndPointFactory(ICrawlerEnvironment crawlerEnvironment) {
		this(crawlerEnvironment, null);
	}

	public CrawlEndPointFactory(ICrawlerEnvironment crawlerEnvironment, PlatformServices platformServices) {
		this.crawlerEnvironment = Objects.requireNonNull(crawlerEnvironment, "crawlerEnvironment");
		this.crawlEndPointConfigurationValidator = new CrawlEndPointConfigurationValidator(crawlerEnvironment);
		this.platformServices = platformServices;
	}

	/**
	 * Arguments are checked first and the configuration validated next, so a rejected
	 * configuration never reaches PlatformServices or the supplemental configuration; a new
	 * transformer is created for each call.
	 */
	public ICrawlEndPoint make(String crawlerId, String endPointId, String tenant, CrawlEndPointConfiguration crawlEndPointConfig) {
		Strings.requireNotNullOrEmpty(crawlerId, "crawlerId");
		Strings.requireNotNullOrEmpty(endPointId, "producerId");
		Strings.requireNotNullOrEmpty(tenant, "tenant");
		Objects.requireNonNull(crawlEndPointConfig, "crawlEndPointConfig");

		this.crawlEndPointConfigurationValidator.assertCrawlEndPointConfiguration(crawlEndPointConfig);

		// The producer id joins the three ids with underscores: crawlerId 'c1', endPointId 'e2'
		// and tenant 't1' give 'c1_e2_t1'.
		return new CrawlEndPointConfigurationTransformer(this.crawlerEnvironment, this.platformServices, crawlerId + "_" + endPointId + "_" + tenant,
				tenant).transform(crawlEndPointConfig);
	}
}
