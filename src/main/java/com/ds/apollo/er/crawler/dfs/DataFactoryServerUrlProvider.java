package com.ds.apollo.er.crawler.dfs;

import com.dassault_systemes.registry.client.PlatformsDTO;
import com.dassault_systemes.registry.client.RegistryClient;
import com.dassault_systemes.registry.client.RegistryClientException;
import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.util.Strings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves the Data Factory URL of a tenant through the 3DS registry, the way
 * {@code service.impl.ServiceURLProvider} resolves the platform services: the environment variable
 * {@value #ENV_VAR_FORCE_SERVICE_URL_PREFIX}{@code <TENANT>_}{@value #DATA_FACTORY_SERVICE_NAME} when it is set, else
 * the first service of the first platform that the registry answers for the tenant and the service
 * {@value #DATA_FACTORY_SERVICE_NAME}.
 */
public final class DataFactoryServerUrlProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataFactoryServerUrlProvider.class);

    /**
     * The Data Factory's service name in the 3DS registry.
     */
    public static final String DATA_FACTORY_SERVICE_NAME = "datafactory";

    private static final String ENV_VAR_FORCE_SERVICE_URL_PREFIX = "ER_CRAWLER_FORCE_SERVICE_URL_";

    /**
     * @param registryUrl the 3DS registry URL
     * @param tenant the tenant
     * @return the Data Factory URL of the tenant
     * @throws RuntimeException if the registry fails, or answers no platform or no valid URL
     */
    public static URL get(final String registryUrl, final String tenant) {
        Strings.requireNotNullOrEmpty(registryUrl, "registryUrl");
        // For example tenant "r1132" is looked up in the variable
        // ER_CRAWLER_FORCE_SERVICE_URL_R1132_datafactory. The service name stays lower case.
        final String formattedTenant = formatTenantName(Strings.requireNotNullOrEmpty(tenant, "tenant"));

        // 1) Check if URL for this tenant + service is forced
        final String forceServiceUrlEnvVar = ENV_VAR_FORCE_SERVICE_URL_PREFIX + formattedTenant + "_" + DATA_FACTORY_SERVICE_NAME;
        final String forceServiceUrlEnvVarValue = System.getenv(forceServiceUrlEnvVar);
        // A variable set to an empty string is ignored and the registry is asked.
        if (forceServiceUrlEnvVarValue != null && !forceServiceUrlEnvVarValue.isEmpty()) {
            // The variable name is passed as the source, so a malformed value names the variable
            // that holds it.
            return toURL(forceServiceUrlEnvVarValue, forceServiceUrlEnvVar);
        }

        // 2) Else, resolve service URL using registry client
        final RegistryClient client = new RegistryClient(registryUrl);
        final PlatformsDTO platformsDTO;
        try {
            platformsDTO = client.getServicesByPlatformNoAuth(formattedTenant, DATA_FACTORY_SERVICE_NAME);
        } catch (final RegistryClientException e) {
            throw new RuntimeException("An error happened while fetching platforms from registry client: '" + e.getMessage() + "' [registryClientUrl='"
                + client.getUrl() + "', tenant='" + formattedTenant + "', serviceName='" + DATA_FACTORY_SERVICE_NAME + "']", e);
        }
        // Only the first platform and its first service are used. Any further ones in the answer
        // are ignored.
        if (platformsDTO.getPlatforms().isEmpty() || platformsDTO.getPlatforms().get(0).getServices().isEmpty()) {
            throw new RuntimeException("Registry client has found no platform [registryClientUrl='" + client.getUrl() + "', tenant='" + formattedTenant
                + "', serviceName='" + DATA_FACTORY_SERVICE_NAME + "']");
        }
        final String serviceUrl = platformsDTO.getPlatforms().get(0).getServices().get(0).getUrl();
        LOGGER.info("Resolved Data Factory URL for tenant '{}': '{}' [registryClientUrl='{}']", formattedTenant, serviceUrl, client.getUrl());
        // The registry URL is passed as the source, so a malformed answer names the registry it
        // came from.
        return toURL(serviceUrl, registryUrl);
    }

    private static URL toURL(final String url, final String source) {
        try {
            return new URL(url);
        } catch (final MalformedURLException e) {
            throw new RuntimeException("Malformed Data Factory URL: '" + url + "' (" + source + ")", e);
        }
    }

    private static String formatTenantName(final String tenant) {
        // Don't force upper case for the global tenant
        return ERCrawlerConstants.GLOBAL_TENANT.equals(tenant) ? tenant : tenant.toUpperCase(Locale.ENGLISH);
    }

    private DataFactoryServerUrlProvider() {
        // utility class
    }

}
