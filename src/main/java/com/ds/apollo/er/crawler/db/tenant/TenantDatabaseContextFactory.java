/*
 * Holds fixed connection settings and turns them into a TenantDatabaseContext for a requested
 * tenant. The constructors fix the settings once: the URL is always required, and the user must be
 * non-empty unless user-agent authentication is chosen. makeContext builds a raw Context through
 * DatabaseContextFactory, picking the URL-less overload when the URL is the literal "localhost".
 * It then wraps that Context so the wrapper can reset it to the tenant and apply user-agent
 * privileges. All fields are final and set only in the constructor.
 */
package com.ds.apollo.er.crawler.db.tenant;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.db.AuthHelper;
import com.ds.apollo.er.crawler.db.DatabaseContextFactory;
import com.ds.apollo.er.crawler.util.Strings;
import com.ds.apollo.er.crawler.util.URLHelper;

import java.util.Objects;

import matrix.db.Context;

/**
 * Immutable
 */
@ThreadSafe
public class TenantDatabaseContextFactory
{
    private final String enoviaServerUrl;
    private final String enoviaContextUser;
    private final String enoviaContextPassword;
    private final String enoviaContextRole;
    private final boolean useUserAgentAuth;

    public TenantDatabaseContextFactory(String enoviaServerUrl)
    {
        // The URL-only form turns on user-agent authentication with no user, password or role,
        // which the main constructor permits only in that mode.
        this(enoviaServerUrl, null, null, null, true);
    }

    public TenantDatabaseContextFactory(String enoviaServerUrl,
                                        String enoviaContextUser,
                                        String enoviaContextPassword,
                                        String enoviaContextRole)
    {
        // Explicit credentials always turn user-agent authentication off, so the main constructor
        // rejects a null or empty user here.
        this(enoviaServerUrl, enoviaContextUser, enoviaContextPassword, enoviaContextRole, false);
    }

    /**
     * @param enoviaServerUrl
     * @param enoviaContextUser required if <code>useUserAgentAuth</code> is <code>false</code>
     * @param enoviaContextPassword
     * @param enoviaContextRole
     * @param useUserAgentAuth @see {@link UserAgentAuthHelper}
     * @throws NullPointerException if <code>enoviaServerUrl == null</code> or
     *             <code>! useUserAgentAuth && enoviaContextUser == null</code>
     * @throws IllegalArgumentException if <code>! useUserAgentAuth && enoviaContextUser.isEmpty()</code>
     */
    public TenantDatabaseContextFactory(String enoviaServerUrl,
                                        String enoviaContextUser,
                                        String enoviaContextPassword,
                                        String enoviaContextRole,
                                        boolean useUserAgentAuth)
    {
        this.enoviaServerUrl = Objects.requireNonNull(enoviaServerUrl, "enoviaServerUrl");

        // With user-agent authentication the user may be null or empty; otherwise
        // requireNotNullOrEmpty throws NullPointerException or IllegalArgumentException.
        if (useUserAgentAuth)
        {
            this.enoviaContextUser = enoviaContextUser;
            this.enoviaContextPassword = enoviaContextPassword;
        }
        else
        {
            this.enoviaContextUser = Strings.requireNotNullOrEmpty(enoviaContextUser, "enoviaContextUser");
            this.enoviaContextPassword = enoviaContextPassword;
        }

        this.enoviaContextRole = enoviaContextRole;
        this.useUserAgentAuth = useUserAgentAuth;
    }

    public String getEnoviaContextPassword()
    {
        return this.enoviaContextPassword;
    }

    public String getEnoviaContextRole()
    {
        return this.enoviaContextRole;
    }

    public String getEnoviaContextUser()
    {
        return this.enoviaContextUser;
    }

    public String getEnoviaServerName()
    {
        // Derived from the URL on each call rather than stored.
        return URLHelper.getHostname(this.enoviaServerUrl);
    }

    public String getEnoviaServerUrl()
    {
        return this.enoviaServerUrl;
    }

    public TenantDatabaseContext makeContext(String tenant)
    {
        // The password is forwarded to the tenant context only when AuthHelper.isFilePwd accepts
        // it; otherwise null is passed, and the tenant reset then falls back to the password
        // stored on the Context.
        Context databaseContext;
        // Exact string match only: "localhost" with a scheme or port goes through the URL
        // overload.
        if ("localhost".equals(this.enoviaServerUrl))
        {
            // @formatter:off
            databaseContext = DatabaseContextFactory.make(this.enoviaContextUser,
                                                          this.enoviaContextPassword,
                                                          this.enoviaContextRole);
            // @formatter:on
        }
        else
        {
            // @formatter:off
            databaseContext = DatabaseContextFactory.make(this.enoviaServerUrl,
                                                          this.enoviaContextUser,
                                                          this.enoviaContextPassword,
                                                          this.enoviaContextRole);
            // @formatter:on
        }

        // @formatter:off
        return new TenantDatabaseContext(databaseContext,
                                         tenant,
                                         this.useUserAgentAuth,
                                         AuthHelper.isFilePwd(this.enoviaContextPassword) ? this.enoviaContextPassword : null);
        // @formatter:on
    }

    public boolean usesUserAgentAuth()
    {
        return this.useUserAgentAuth;
    }
}
