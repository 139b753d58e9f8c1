package com.ds.apollo.er.crawler.util;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

/**
 * URL helpers.
 */
public final class URLHelper
{
    /**
     * @return the host name of the given URL, or the local host name when the URL is empty (an in-process context)
     * @throws IllegalArgumentException if the URL is not valid
     */
    public static String getHostname(final String url)
    {
        if (url == null || url.isEmpty())
        {
            try
            {
                return InetAddress.getLocalHost().getHostName();
            }
            catch (UnknownHostException e)
            {
                return "localhost";
            }
        }
        final String host = URI.create(url).getHost();
        if (host == null)
        {
            throw new IllegalArgumentException("No host in URL '" + url + "'");
        }
        return host;
    }

    private URLHelper()
    {
        // Utility class
    }
}
