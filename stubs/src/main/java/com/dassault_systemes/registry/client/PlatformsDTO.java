// Stand-in for the 3DS platform registry client (com.dassault_systemes.registry.client): see RegistryClient.
package com.dassault_systemes.registry.client;

import java.util.List;

/**
 * The platforms that the registry answers.
 */
public class PlatformsDTO
{
    private final List<PlatformDTO> platforms;

    public PlatformsDTO(List<PlatformDTO> platforms)
    {
        this.platforms = platforms;
    }

    public List<PlatformDTO> getPlatforms()
    {
        return platforms;
    }
}
