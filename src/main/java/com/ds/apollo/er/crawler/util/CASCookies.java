package com.ds.apollo.er.crawler.util;

import java.net.URL;
import java.util.List;
import java.util.Objects;

import org.apache.http.cookie.Cookie;

/**
 * The cookies of a CAS login (the service's session cookies and the CAS ticket granting cookie), with the URL of the
 * CAS server (3DPassport) of the tenant that gave them, to log out there.
 */
public final class CASCookies
{
    private final URL passportUrlForTenant;

    private final List<Cookie> cookies;

    /**
     * @param passportUrlForTenant the CAS server URL of the tenant
     * @param cookies the cookies of the login, as {@link CASHelper#login} gives them
     * @throws NullPointerException if an argument is <code>null</code>
     */
    public CASCookies(final URL passportUrlForTenant, final List<Cookie> cookies)
    {
        this.passportUrlForTenant = Objects.requireNonNull(passportUrlForTenant, "passportUrlForTenant");
        this.cookies = List.copyOf(Objects.requireNonNull(cookies, "cookies"));
    }

    /**
     * @return the cookies, unmodifiable
     */
    public List<Cookie> getCookies()
    {
        return this.cookies;
    }

    public URL getPassportUrlForTenant()
    {
        return this.passportUrlForTenant;
    }

    /**
     * @return the CAS URL and the cookie names, without their values
     */
    @Override
    public String toString()
    {
        return "CASCookies[passportUrl=" + this.passportUrlForTenant + ", cookies="
               + this.cookies.stream().map(Cookie::getName).toList() + "]";
    }
}
