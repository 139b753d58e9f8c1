// Stand-in for the 3DS platform registry client (com.dassault_systemes.registry.client): see RegistryClient.
package com.dassault_systemes.registry.client;

import java.util.List;

/**
 * A platform (tenant) and its services.
 */
public class PlatformDTO
{
    private final String id;
    private final List<ServiceDTO> services;

    public PlatformDTO(String id, List<ServiceDTO> services)
    {
        this.id = id;
        this.services = services;
    }

    public String getId()
    {
        return id;
    }

    public List<ServiceDTO> getServices()
    {
        return services;
    }

    /**
     * @return a one-line description of the platform and its services
     */
    public String dump()
    {
        StringBuilder sb = new StringBuilder("Platform [id=").append(id).append(", services=[");
        for (int i = 0; i < services.size(); i++)
        {
            sb.append(i > 0 ? ", " : "").append(services.get(i).getName()).append('=').append(services.get(i).getUrl());
        }
        return sb.append("]]").toString();
    }
}
