// Stand-in for the 3DS platform registry client (com.dassault_systemes.registry.client): see RegistryClient.
package com.dassault_systemes.registry.client;

/**
 * A service of a platform: its name and URL.
 */
public class ServiceDTO
{
    private final String name;
    private final String url;

    public ServiceDTO(String name, String url)
    {
        this.name = name;
        this.url = url;
    }

    public String getName()
    {
        return name;
    }

    public String getUrl()
    {
        return url;
    }
}
