// Stand-in for the 3DS platform registry client (com.dassault_systemes.registry.client): answers the service URLs of
// a tenant from a setting of this machine instead of asking the 3DS registry.
package com.dassault_systemes.registry.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Registry client whose answers come from the system property {@value #SERVICES_PROPERTY}, else the environment
 * variable {@value #SERVICES_ENV_VAR}: entries separated by commas or white space, each <code>service=url</code> (for
 * every tenant) or <code>TENANT/service=url</code> (for that tenant, which wins). Tenant and service names are matched
 * ignoring case. The setting is read at each call; the registry URL is only reported.
 * <p>
 * Example: <code>-Dregistry.stub.services=datafactory=http://127.0.0.1:18080/data-factory,3DPASSPORT=http://127.0.0.1:18081/3dpassport</code>
 */
public class RegistryClient
{
    /** System property holding the service URLs. */
    public static final String SERVICES_PROPERTY = "registry.stub.services";

    /** Environment variable holding the service URLs, when the system property is not set. */
    public static final String SERVICES_ENV_VAR = "REGISTRY_STUB_SERVICES";

    private final String url;

    /**
     * @param url the registry URL
     */
    public RegistryClient(String url)
    {
        this.url = Objects.requireNonNull(url, "url");
    }

    public String getUrl()
    {
        return url;
    }

    /**
     * @return the one platform of the tenant, with the one service URL set for the tenant and the service
     * @throws RegistryClientException if no URL is set for the service, or the setting is malformed
     */
    public PlatformsDTO getServicesByPlatformNoAuth(String tenant, String serviceName) throws RegistryClientException
    {
        Objects.requireNonNull(tenant, "tenant");
        Objects.requireNonNull(serviceName, "serviceName");
        Map<String, String> urls = readSetting();
        String key = serviceName.toLowerCase(Locale.ROOT);
        String serviceUrl = urls.get(tenant.toLowerCase(Locale.ROOT) + "/" + key);
        if (serviceUrl == null)
        {
            serviceUrl = urls.get(key);
        }
        if (serviceUrl == null)
        {
            throw new RegistryClientException("Unknown service '" + serviceName + "' for tenant '" + tenant + "' [registryUrl='" + url
                                              + "', known=" + urls.keySet() + "]");
        }
        List<ServiceDTO> services = new ArrayList<>();
        services.add(new ServiceDTO(serviceName, serviceUrl));
        List<PlatformDTO> platforms = new ArrayList<>();
        platforms.add(new PlatformDTO(tenant, services));
        return new PlatformsDTO(platforms);
    }

    /**
     * @return URL by lower case <code>service</code> or <code>tenant/service</code>
     */
    private static Map<String, String> readSetting() throws RegistryClientException
    {
        String setting = System.getProperty(SERVICES_PROPERTY, System.getenv(SERVICES_ENV_VAR));
        Map<String, String> urls = new LinkedHashMap<>();
        if (setting == null)
        {
            return urls;
        }
        for (String entry : setting.trim().split("[,\\s]+"))
        {
            if (entry.isEmpty())
            {
                continue;
            }
            int eq = entry.indexOf('=');
            if (eq <= 0 || eq == entry.length() - 1)
            {
                throw new RegistryClientException("Malformed entry '" + entry + "' of " + SERVICES_PROPERTY + ", expected [TENANT/]service=url");
            }
            urls.put(entry.substring(0, eq).toLowerCase(Locale.ROOT), entry.substring(eq + 1));
        }
        return urls;
    }

    @Override
    public String toString()
    {
        return "RegistryClient [url=" + url + "]";
    }
}
