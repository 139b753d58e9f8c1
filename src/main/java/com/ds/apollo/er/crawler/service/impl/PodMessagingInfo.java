/*
 * Holds a pod's messaging settings, namely pod id, messaging URL, service, secret key and JNDI
 * factory, read from a database program's properties, plus the pod name and a tenant-agnostic
 * Passport URL. load runs one MQL query and passes the first five split values to the
 * package-private constructor. The constructor rejects null or empty values and derives a service
 * id from the pod name and pod id. PlatformServices uses the factory and URL to build the JNDI
 * context for on-behalf credentials.
 */
package com.ds.apollo.er.crawler.service.impl;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.util.Strings;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Objects;

import matrix.util.MatrixException;

public class PodMessagingInfo {

    private static final String ESERVICE_SYSTEM_INFORMATION_PROGRAM = "eServiceSystemInformation.tcl";

    private final URL tenantAgnosticPassportUrl;
    private final String podName;
    private final String podId;
    private final String messagingUrl;
    private final String messagingService;
    private final String messagingSecKey;
    private final String messagingFactory;
    private final String messagingServiceId;

    public static final PodMessagingInfo load(
            final TenantDatabaseContext tenantDbContext,
            final URL tenantAgnosticPassportUrl,
            final String podName) throws MatrixException {
        Objects.requireNonNull(tenantDbContext, "tenantDbContext");

        // Placeholders $1 to $7 are bound in order: the program name, five property selects, and
        // the dump delimiter that puts the five values on one line.
        final String mqlCmdRes = tenantDbContext.runMQLCommandWithoutHistory(
                "print program '$1' select '$2' '$3' '$4' '$5' '$6' dump $7;",
                ESERVICE_SYSTEM_INFORMATION_PROGRAM,
                "property[PODID].value",
                "property[MessagingURL].value",
                "property[MessagingService].value",
                "property[MessagingSecretKey].value",
                "property[MessagingFactory].value",
                "@@@@");
        Objects.requireNonNull(mqlCmdRes, "mqlCmdRes");

        final List<String> propagationInfoCmdResSplitted =
            ERCrawlerConstants.Crawler.MQL_VALUE_DELIMITER_SPLITTER.splitToList(mqlCmdRes);
        // Fewer than five values fail here; any values past the fifth are ignored.
        if (propagationInfoCmdResSplitted.size() < 5) {
            throw new IllegalStateException("Unexpected number of results when loading pod information: '"
                    + propagationInfoCmdResSplitted.size() + "'");
        }

        // Split values map by position: PODID, MessagingURL, MessagingService, MessagingSecretKey,
        // then MessagingFactory.
        return new PodMessagingInfo(
                tenantAgnosticPassportUrl,
                podName,
                propagationInfoCmdResSplitted.get(0),
                propagationInfoCmdResSplitted.get(1),
                propagationInfoCmdResSplitted.get(2),
                propagationInfoCmdResSplitted.get(3),
                propagationInfoCmdResSplitted.get(4));
    }

    /**
     * Every string argument must be non-null and non-empty, so an empty property value from load
     * fails here. The service id joins name and id with a dot: pod name "eu1" and pod id "42" give
     * "eu1.42".
     */
    PodMessagingInfo(
            final URL tenantAgnosticPassportUrl,
            final String podName,
            final String podId,
            final String messagingUrl,
            final String messagingService,
            final String messagingSecKey,
            final String messagingFactory) {
        this.tenantAgnosticPassportUrl = Objects.requireNonNull(tenantAgnosticPassportUrl, "tenantAgnosticPassportUrl");
        this.podName = Strings.requireNotNullOrEmpty(podName, "podName");
        this.podId = Strings.requireNotNullOrEmpty(podId, "podId");
        this.messagingUrl = Strings.requireNotNullOrEmpty(messagingUrl, "messagingUrl");
        this.messagingService = Strings.requireNotNullOrEmpty(messagingService, "messagingService");
        this.messagingSecKey = Strings.requireNotNullOrEmpty(messagingSecKey, "messagingSecKey");
        this.messagingFactory = Strings.requireNotNullOrEmpty(messagingFactory, "messagingFactory");

        // Pod ID seems to be unique in a given platform, but just in case we add the pod name.
        this.messagingServiceId = this.podName + "." + this.podId;
    }

    public URL getTenantAgnosticPassportUrl() {
        return tenantAgnosticPassportUrl;
    }

    public String getTenantAgnosticPassportFQDN() {
        final URI tenantAgnosticPassportUri;
        try {
            tenantAgnosticPassportUri = tenantAgnosticPassportUrl.toURI();
        } catch (final URISyntaxException e) {
            throw new RuntimeException(
                    "An error happened while transforming tenant agnostic Passport URL to URI: '" + e.getMessage() + "'", e);
        }

        final String tenantAgnosticPassportFQDN = tenantAgnosticPassportUri.getHost();

        return tenantAgnosticPassportFQDN.startsWith("www.")
                ? tenantAgnosticPassportFQDN.substring(4)
                : tenantAgnosticPassportFQDN;
    }

    public String getPodName() {
        return podName;
    }

    public String getPodId() {
        return podId;
    }

    public String getMessagingUrl() {
        return messagingUrl;
    }

    public String getMessagingService() {
        return messagingService;
    }

    public String getMessagingSecKey() {
        return messagingSecKey;
    }

    public String getMessagingFactory() {
        return messagingFactory;
    }

    public String getMessagingServiceId() {
        return messagingServiceId;
    }

}
