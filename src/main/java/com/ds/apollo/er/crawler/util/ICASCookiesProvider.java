package com.ds.apollo.er.crawler.util;

/**
 * Gives the CAS (3DPassport) session cookies that open a service: a CAS login for that service.
 */
@FunctionalInterface
public interface ICASCookiesProvider
{
    /**
     * @param targetService the URL of the service the cookies are for (the CAS service)
     * @return the cookies of a session opened on the service, with the CAS server that gave it, never
     *         <code>null</code>
     * @throws RuntimeException if the CAS login fails
     */
    CASCookies getCASCookies(String targetService);
}
