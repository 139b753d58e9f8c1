package com.ds.apollo.er.crawler.service.impl.util;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.ICrawlerEnvironment;
import com.ds.apollo.er.crawler.db.PersonAssignments;
import com.ds.apollo.er.crawler.service.impl.CrawlApiConstants;
import com.ds.apollo.er.crawler.service.impl.ERCrawlerServiceConstants;
import com.ds.apollo.er.crawler.service.impl.v2.CrawlServices;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apereo.cas.client.authentication.AttributePrincipal;
import org.apereo.cas.client.validation.Assertion;

/**
 * Helper class for servlets.
 */
public class ServletHelper {

    /**
     * CAS session valid cloud service user names in lower case encoding.
     */
    private static final transient Set<String> CAS_SESSION_VALID_CLOUD_SVC_USERS_USING_LOWERCASE;

    /**
     * Initialize CAS session valid service based user names.
     */
    static {
        // Names are stored lower-cased with a fixed locale so that the membership test in
        // hasValidCASSession is case-insensitive. Any name added here must go through the same
        // toLowerCase(Locale.ENGLISH).
        Set<String> cloudUserNames = new HashSet<>();
        cloudUserNames.add("svc_SGI_CloudUser".toLowerCase(Locale.ENGLISH));
        // Wrapped as unmodifiable because the set is shared by every request once the class is
        // initialized.
        CAS_SESSION_VALID_CLOUD_SVC_USERS_USING_LOWERCASE = Collections.unmodifiableSet(cloudUserNames);
    }

    /**
     * Private constructor to disable instantiating.
     */
    private ServletHelper() {
    }

    /**
     * Get {@link CrawlServices} from the {@link ServletContext}.
     * 
     * @param servletContext
     *            the {@link ServletContext} to access to.
     * @return an option that is a {@link CrawlServices} implementation or absent if not present.
     * @throws IllegalStateException
     *             if the crawlServices object is not of the expected type.
     */
    public static Optional<CrawlServices> getCrawlServices(ServletContext servletContext) {
        String key = ERCrawlerServiceConstants.ServletContextAttribute.CRAWL_SERVICES.getId();

        // A missing attribute gives an empty result, but an attribute of the wrong type throws.
        // This keeps "not yet registered" apart from "registered with the wrong object".
        Object object = servletContext.getAttribute(key);
        if (object != null) {
            if (object instanceof CrawlServices) {
                return Optional.of((CrawlServices) object);
            } else {
                throw new IllegalStateException("Unexpected CrawlServices class: '" + object.getClass().getName() + "'");
            }
        }
        return Optional.empty();
    }

    /**
     * Get the tenant the request is addressed to.<br/>
     * This takes into account X-FORWARDED-HOST header and HOST header.
     * 
     * @param environment
     *            the environment the application is executed in.
     * @param httpServletRequest
     *            the HTTP request.
     * @return an option that contains the tenant is found or absent otherwise.
     */
    public static Optional<String> getTenant(ICrawlerEnvironment environment, HttpServletRequest httpServletRequest) {
        // Outside the cloud every request maps to the global tenant and no header is read.
        if (!environment.isCloudEnvironment()) {
            return Optional.of(ERCrawlerConstants.GLOBAL_TENANT);
        }

        // The forwarded host wins over HOST when it is present and non-empty. An empty forwarded
        // header falls back to HOST.
        String forwardedHeader = httpServletRequest.getHeader("X-FORWARDED-HOST");
        String hostHeader = null;
        if (forwardedHeader != null && !forwardedHeader.isEmpty()) {
            hostHeader = forwardedHeader;
        } else {
            hostHeader = httpServletRequest.getHeader("HOST");
        }

        if (hostHeader != null && !hostHeader.isEmpty()) {
            // The tenant is the text before the first hyphen, upper-cased with a fixed locale:
            // "abc-xyz:8080" gives "ABC". A host with no hyphen, or one starting with a hyphen,
            // gives an empty result.
            int index = hostHeader.indexOf("-");
            if (index == -1) {
                return Optional.empty();
            } else {
                String tenant = hostHeader.substring(0, index);
                if (tenant.length() > 0) {
                    return Optional.of(tenant.toUpperCase(Locale.ENGLISH));
                } else {
                    return Optional.empty();
                }

            }
        } else {
            return Optional.empty();
        }
    }

    /**
     * Configure session request maximum inactivity.<br/>
     * So that the session is always deleted if a request from the same source is not executed between a 3 minutes period.
     * 
     * @param httpServletRequest
     *            the HTTP request to configure.
     */
    public static final void configureSessionRequestMaxInactivity(HttpServletRequest httpServletRequest) {
        String pathInfo = httpServletRequest.getPathInfo();
        // A null path info still gets the short timeout. Only paths listed in the constant keep
        // the container's default.
        if ((pathInfo == null) || (!CrawlApiConstants.CRAWL_API_PATHS_WITHOUT_SHORT_SESSION_TIMEOUT.contains(pathInfo))) {
            // getSession() creates a session when there is none, so every request reaching this
            // line ends up with one.
            HttpSession session = httpServletRequest.getSession();
            if (session != null) {
                // 180 seconds is 3 minutes of inactivity before the container invalidates the
                // session.
                session.setMaxInactiveInterval(180); // set session max inactive time to 3 minutes.
            }
        }
    }

    /**
     * Make a String that contains the {@link ServletConfig} basic informations.
     * 
     * @param servletConfig
     *            the {@link ServletConfig} to process.
     * @return a non <code>null</code> String.
     * @throws NullPointerException
     *             if <code>servletConfig</code> is <code>null</code>.
     */
    public static final String makeServletInitInfoString(ServletConfig servletConfig) {
        // Fails fast so a null config is not reported later as a NullPointerException from the
        // first getter.
        Objects.requireNonNull(servletConfig, "servletConfig");
        StringBuilder builder = new StringBuilder();
        builder.append("Initialized");
        builder.append(System.lineSeparator());
        builder.append(" ServletName='").append(servletConfig.getServletName()).append("'");

        Enumeration<String> parameterNames = servletConfig.getInitParameterNames();
        // The parameter block is only written when at least one init parameter exists. A null
        // value prints as empty quotes, e.g. name=''.
        if (parameterNames != null && parameterNames.hasMoreElements()) {
            builder.append(System.lineSeparator());
            builder.append("Parameters {");
            while (parameterNames.hasMoreElements()) {
                String name = parameterNames.nextElement();
                String value = servletConfig.getInitParameter(name);
                builder.append(System.lineSeparator());
                builder.append("\t");
                builder.append(name).append("='");
                if (value != null) {
                    builder.append(value);
                }
                builder.append("'");
            }
            builder.append(System.lineSeparator());
            builder.append("}");
        }
        return builder.toString();
    }

    /**
     * Get the servlet context debug string representation.
     * 
     * @param servletContext
     *            the servlet context to process.
     * @return a non <code>null</code> String.
     */
    public static final String getServletContextDebugString(ServletContext servletContext) {

        // Same layout as makeServletInitInfoString with one extra tab of indentation. Unlike that
        // method, the outer braces are always written, even with no init parameters.
        StringBuilder builder = new StringBuilder();

        builder.append("ServletContext {");
        builder.append(System.lineSeparator());
        builder.append("\tServerInfo='").append(servletContext.getServerInfo()).append("'");
        builder.append(System.lineSeparator());
        builder.append("\tServletContextName='").append(servletContext.getServletContextName()).append("'");
        builder.append(System.lineSeparator());
        builder.append("\tContextPath='").append(servletContext.getContextPath()).append("'");

        Enumeration<String> parameterNames = servletContext.getInitParameterNames();
        if (parameterNames != null && parameterNames.hasMoreElements()) {
            builder.append(System.lineSeparator());
            builder.append("\tInitParameters {");
            while (parameterNames.hasMoreElements()) {
                String name = parameterNames.nextElement();
                String value = servletContext.getInitParameter(name);
                builder.append(System.lineSeparator());
                builder.append("\t\t");
                builder.append(name).append("='");
                if (value != null) {
                    builder.append(value);
                }
                builder.append("'");
            }
            builder.append(System.lineSeparator());
            builder.append("\t}");
        }
        builder.append(System.lineSeparator());
        builder.append("}");
        return builder.toString();
    }

    /**
     * Return <code>true</code> if the current request has a valid CAS session for the given <code>tenant</code>.
     * 
     * @param environment
     *            the environment the application is executed in.
     * @param httpServletRequest
     *            the HTTP request.
     * @param tenant
     *            the tenant of the request.
     * @param personAssignments
     *            the {@link PersonAssignments} instance to use to check person's assignments.
     * @return <code>true</code> if the current request has a valid CAS session for the given <code>tenant</code>.
     * @throws NullPointerException
     *             if <code>httpServletRequest</code> is <code>null</code> or <code>environment</code> is <code>null</code> or
     *             <code>tenant</code> is <code>null</code>.
     */
    public static boolean hasValidCASSession(ICrawlerEnvironment environment, HttpServletRequest httpServletRequest, String tenant,
            PersonAssignments personAssignments) {
        // With validation disabled, every request passes regardless of session, user or tenant.
        if (environment.hasDisabledCasSessionValidation()) {
            return true;
        }
        // getSession(false) so that checking a request never creates a session as a side effect.
        HttpSession httpSession = httpServletRequest.getSession(false);
        Assertion assertion = null;
        if (httpSession != null) {
            // This is the session key under which the CAS client stores the validated assertion. A
            // non-Assertion value here would throw ClassCastException.
            assertion = (Assertion) httpSession.getAttribute("_const_cas_assertion_");
        }
        if (assertion != null) {
            AttributePrincipal principal = assertion.getPrincipal();
            if (principal != null) {
                String userName = principal.getName();
                if (userName != null && userName.length() > 0) {
                    if (environment.isCloudEnvironment()) {
                        // In the cloud, a listed service user passes for any tenant, compared
                        // case-insensitively. Any other user passes only on a tenant starting with
                        // DEVOPS, and only with the VPLMAdmin assignment there. The tenant prefix
                        // is checked first, so assignments are not looked up for other tenants.
                        return (CAS_SESSION_VALID_CLOUD_SVC_USERS_USING_LOWERCASE.contains(userName.toLowerCase(Locale.ENGLISH)))
                                || (tenant.startsWith("DEVOPS")
                                        && isPersonVPLMAdmin(personAssignments, tenant, userName));
                    } else {
                        // On premise, any user holding VPLMAdmin for the tenant passes.
                        return isPersonVPLMAdmin(personAssignments, tenant, userName);
                    }
                }
            }
        }
        // Reached when there is no session, assertion or principal, or the user name is empty.
        return false;
    }

    /**
     * Return <code>true</code> if the person called <code>userName</code> has the <code>VPLMAdmin</code> assignment for the given <code>tenant</code>.
     * 
     * @param personAssignments
     *            the {@link PersonAssignments} instance to use to check person's assignments.
     * @param tenant
     *            the tenant to check the assignment.
     * @param userName
     *            the person's name to check the assignment.
     * @return <code>true</code> if the person called <code>userName</code> has the <code>VPLMAdmin</code> assignment for the given <code>tenant</code>.
     * @throws NullPointerException
     *             if <code>userName</code> is <code>null</code> or <code>tenant</code> is <code>null</code>.
     */
    private static final boolean isPersonVPLMAdmin(PersonAssignments personAssignments, String tenant, String userName) {
        // Without a PersonAssignments instance nobody counts as admin, so only the listed cloud
        // service users can pass.
        return (personAssignments != null) && personAssignments.isPresent(tenant, userName, PersonAssignments.VPLM_ADMIN_ASSIGNMENT);
    }
}
