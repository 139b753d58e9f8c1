/*
 * Resolves a tenant's service URL and optionally appends a path. An environment variable named
 * from the prefix, tenant and service can force the base URL; otherwise the registry client is
 * asked for the service. The first service of the first returned platform is used as the base.
 */
package com.ds.apollo.er.crawler.service.impl;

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

class ServiceURLProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceURLProvider.class);

    private static final String ENV_VAR_FORCE_SERVICE_URL_PREFIX = "ER_CRAWLER_FORCE_SERVICE_URL_";

    /**
     * Both overloads without a client only succeed when the override environment variable is set;
     * otherwise the null client makes resolution throw.
     */
    public static final URL get(final String tenant, final String serviceName) {
        return get(tenant, serviceName, null, null);
    }

    public static final URL get(final String tenant, final String serviceName, final String servicePath) {
        return get(tenant, serviceName, servicePath, null);
    }

    public static final URL get(
            final String tenant,
            final String serviceName,
            final String servicePath,
            final RegistryClient client) {
        final String formattedTenant = formatTenantName(Strings.requireNotNullOrEmpty(tenant, "tenant"));
        Strings.requireNotNullOrEmpty("serviceName", serviceName);

        // 1) Check if URL for this tenant + service is forced
        final String forceServiceUrlEnvVar = ENV_VAR_FORCE_SERVICE_URL_PREFIX + formattedTenant + "_" + serviceName;
        // Tenant "abc" and service "svc" read ER_CRAWLER_FORCE_SERVICE_URL_ABC_svc; the service
        // name keeps its case.
        final String forceServiceUrlEnvVarValue = System.getenv(forceServiceUrlEnvVar);
        if (forceServiceUrlEnvVarValue != null && !forceServiceUrlEnvVarValue.isEmpty()) {
            try {
                // In this branch a slash is always inserted before the path, whatever the path
                // starts with.
                return new URL(forceServiceUrlEnvVarValue + (servicePath != null ? "/" + servicePath : ""));
            } catch (final MalformedURLException e) {
                throw new RuntimeException(
                        "Malformed URL: " + forceServiceUrlEnvVarValue + " (" + forceServiceUrlEnvVar + ")");
            }
        }

        // 2) Else, resolve service URL using registry client
        if (client == null) {
            throw new RuntimeException("can't resolve service URL, no registry client available [serviceName='"
                    + serviceName + "', tenant='" + formattedTenant + "']");
        }

        final PlatformsDTO platformsDTO;
        try {
            platformsDTO = client.getServicesByPlatformNoAuth(formattedTenant, serviceName);
        } catch (final RegistryClientException e) {
            throw new RuntimeException("An error happened while fetching platforms from registry client: '"
                    + e.getMessage() + "' [registryClientUrl='" + client.getUrl() + "', tenant='" + formattedTenant
                    + "', serviceName='" + serviceName + "']", e);
        }

        // An empty platform list throws here; the URL lookup further down also assumes the first
        // platform has at least one service.
        if (platformsDTO.getPlatforms().size() == 0) {
            throw new RuntimeException("Registry client has found no platform [registryClientUrl='" + client.getUrl()
                    + "', tenant='" + formattedTenant + "', serviceName='" + serviceName + "', servicePath='"
                    + servicePath + "']");
        }

        if (LOGGER.isTraceEnabled() && platformsDTO.getPlatforms().size() > 0) {
            platformsDTO.getPlatforms().forEach(p -> LOGGER.trace(p.dump()));
        }

        // Arbitrarily take the first service of the first platform
        final String baseServiceUrl =
            platformsDTO.getPlatforms().get(0).getServices().get(0).getUrl();

        try {
            final StringBuilder fullServiceUrlBuilder = new StringBuilder();
            fullServiceUrlBuilder.append(baseServiceUrl);
            // A slash is added only when the path lacks one, so paths "p" and "/p" both give the
            // base URL followed by "/p".
            if (servicePath != null) {
                if (!servicePath.startsWith("/")) {
                    fullServiceUrlBuilder.append("/");
                }
                fullServiceUrlBuilder.append(servicePath);
            }
            return new URL(fullServiceUrlBuilder.toString());
        } catch (final MalformedURLException e) {
            throw new RuntimeException("Malformed URL: '" + e.getMessage() + "' [baseServiceUrl='" + baseServiceUrl
                    + "', servicePath='" + servicePath + "']", e);
        }
    }

    /**
     * Any tenant except the global one is upper-cased with English locale rules, so "abc" becomes
     * "ABC" for both the environment variable name and the registry query.
     */
    private static final String formatTenantName(final String tenant) {
        // Don't force upper case for the global tenant
        return ERCrawlerConstants.GLOBAL_TENANT.equals(tenant) ? tenant : tenant.toUpperCase(Locale.ENGLISH);
    }

    private ServiceURLProvider() { /* Nothing to do */
    }

}
