// Stand-in for the 3DS platform registry client (com.dassault_systemes.registry.client): see RegistryClient.
package com.dassault_systemes.registry.client;

/**
 * The registry could not answer.
 */
public class RegistryClientException extends Exception
{
    private static final long serialVersionUID = 1L;

    public RegistryClientException(String message)
    {
        super(message);
    }

    public RegistryClientException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
