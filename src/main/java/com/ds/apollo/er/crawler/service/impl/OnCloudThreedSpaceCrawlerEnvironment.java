package com.ds.apollo.er.crawler.service.impl;

import com.dassault_systemes.registry.client.RegistryClient;
import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.ICrawlerEnvironment;
import com.ds.apollo.er.crawler.db.MatrixApiVersion;
import com.ds.apollo.er.crawler.db.event.IEventMonitorManager;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.service.impl.util.EnvironmentHelper;
import com.ds.apollo.er.crawler.util.Strings;

import java.net.URL;
import java.nio.file.Path;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cloud 3DSpace ER crawler environment (environment variable <code>PodDefinitionName</code> set): the base
 * environment, plus the ENOVIA database of the 3DSpace it runs in, the 3DS platform registry client, the pod's
 * messaging information and the Kafka security level. The configuration lives in ENOVIA pages, the upgrade markers in
 * ENOVIA programs.
 * <p>
 * Read from the process environment only: <code>ER_CRAWLER_ENOVIA_SERVER_URL</code> (default
 * <code>"localhost"</code>, the in-process ENOVIA kernel), <code>ER_CRAWLER_ENOVIA_CONTEXT_USER</code> (if unset,
 * user agent authentication), <code>ER_CRAWLER_ENOVIA_CONTEXT_PASSWORD</code>,
 * <code>ER_CRAWLER_ENOVIA_CONTEXT_ROLE</code>. Read through {@link EnvironmentHelper#loadVariable} (the process
 * environment, else the ENOVIA environment variable): <code>ER_CRAWLER_REGISTRY_URL</code> (mandatory),
 * <code>ER_CRAWLER_USE_SECURITY_STEP2</code> (<code>true</code> for the secure Kafka servers, default
 * <code>false</code>) and <code>ER_CRAWLER_DISABLE_CAS_SESSION_VALIDATION</code> (default <code>false</code>). The
 * pod's messaging information is read from the ENOVIA program <code>eServiceSystemInformation.tcl</code> with the
 * tenant agnostic 3DPassport URL (the registry's <code>3DPASSPORT</code> service of the <code>global</code> tenant);
 * without it, on-behalf credentials are not used.
 */
public class OnCloudThreedSpaceCrawlerEnvironment implements ICrawlerEnvironment {

    private static final Logger LOGGER = LoggerFactory.getLogger(OnCloudThreedSpaceCrawlerEnvironment.class);

    static final String ENV_VAR_ENOVIA_SERVER_URL = "ER_CRAWLER_ENOVIA_SERVER_URL";
    static final String ENV_VAR_ENOVIA_CONTEXT_USER = "ER_CRAWLER_ENOVIA_CONTEXT_USER";
    static final String ENV_VAR_ENOVIA_CONTEXT_PASSWORD = "ER_CRAWLER_ENOVIA_CONTEXT_PASSWORD";
    static final String ENV_VAR_ENOVIA_CONTEXT_ROLE = "ER_CRAWLER_ENOVIA_CONTEXT_ROLE";
    static final String VAR_REGISTRY_URL = "ER_CRAWLER_REGISTRY_URL";
    static final String VAR_USE_SECURITY_STEP2 = "ER_CRAWLER_USE_SECURITY_STEP2";
    static final String VAR_DISABLE_CAS_SESSION_VALIDATION = "ER_CRAWLER_DISABLE_CAS_SESSION_VALIDATION";

    private static final String LOCALHOST = "localhost";

    private final BaseThreedSpaceCrawlerEnvironment baseEnvironment;
    private final String podDefinitionName;
    private final TenantDatabaseContextFactory tenantDatabaseContextFactory;
    private final RegistryClient registryClient;
    private final PodMessagingInfo podMessagingInfo;
    private final boolean useSecurityStep2;
    private final boolean disabledCasSessionValidation;

    /**
     * @param baseEnvironment
     *            the base environment, on the cloud.
     * @param podDefinitionName
     *            the pod's name (environment variable <code>PodDefinitionName</code>).
     * @throws NullPointerException
     *             if an argument is <code>null</code>.
     * @throws IllegalArgumentException
     *             if the base environment is not a cloud one, or <code>podDefinitionName</code> is empty.
     * @throws IllegalStateException
     *             if the registry URL can't be read.
     */
    public OnCloudThreedSpaceCrawlerEnvironment(
            final BaseThreedSpaceCrawlerEnvironment baseEnvironment,
            final String podDefinitionName) {
        this.baseEnvironment = Objects.requireNonNull(baseEnvironment, "baseEnvironment");
        // Checked before anything is built, so a wrong base environment fails before any database
        // context or registry client exists.
        if (!baseEnvironment.isCloudEnvironment()) {
            throw new IllegalArgumentException("Not a cloud base environment");
        }
        this.podDefinitionName = Strings.requireNotNullOrEmpty(podDefinitionName, "podDefinitionName");

        // Built before reading any variable, because loadVariable falls back to the ENOVIA
        // database through this factory when the process environment lacks one.
        this.tenantDatabaseContextFactory = makeTenantDatabaseContextFactory();

        final String registryUrl = EnvironmentHelper.loadVariable(LOGGER, tenantDatabaseContextFactory, VAR_REGISTRY_URL);
        // An empty value counts as unset and fails construction, as the constructor contract
        // states.
        if (registryUrl == null || registryUrl.isEmpty()) {
            throw new IllegalStateException("Can't create the cloud crawler environment, '" + VAR_REGISTRY_URL
                    + "' is not set in the environment nor in the database");
        }
        this.registryClient = new RegistryClient(registryUrl);

        // parseBoolean gives false for null or any text other than "true" in any case, so an unset
        // variable means false.
        this.useSecurityStep2 = Boolean.parseBoolean(
                EnvironmentHelper.loadVariable(LOGGER, tenantDatabaseContextFactory, VAR_USE_SECURITY_STEP2));
        this.disabledCasSessionValidation = Boolean.parseBoolean(
                EnvironmentHelper.loadVariable(LOGGER, tenantDatabaseContextFactory, VAR_DISABLE_CAS_SESSION_VALIDATION));

        // Loaded last, because it needs registryClient, podDefinitionName and the factory. Its
        // failures give null rather than an exception.
        this.podMessagingInfo = loadPodMessagingInfo();

        // Logs neither password nor role. The messaging information appears only as available or
        // not.
        LOGGER.info("Initialized cloud crawler environment [pod='{}', enoviaServerUrl='{}', registryUrl='{}', "
                + "useSecurityStep2='{}', podMessagingInfo='{}']", podDefinitionName,
                tenantDatabaseContextFactory.getEnoviaServerUrl(), registryUrl, useSecurityStep2,
                podMessagingInfo != null ? "available" : "not available");
    }

    /**
     * @return the pod's name
     */
    public String getPodDefinitionName() {
        return podDefinitionName;
    }

    /**
     * @return the client of the 3DS platform registry, never <code>null</code>
     */
    public RegistryClient getRegistryClient() {
        return registryClient;
    }

    /**
     * @return the pod's messaging information, or <code>null</code> if it could not be read
     */
    public PodMessagingInfo getPodMessagingInfo() {
        return podMessagingInfo;
    }

    /**
     * @return <code>true</code> to use the secure (TLS) Kafka servers
     */
    public boolean useSecurityStep2() {
        return useSecurityStep2;
    }

    @Override
    public MatrixApiVersion getMatrixApiVersion() {
        return baseEnvironment.getMatrixApiVersion();
    }

    @Override
    public IEventMonitorManager getEventMonitorManager() {
        return baseEnvironment.getEventMonitorManager();
    }

    @Override
    public TenantDatabaseContextFactory getTenantDatabaseContextFactory() {
        return tenantDatabaseContextFactory;
    }

    /**
     * @return a <code>config</code> folder in the storage folder; the configuration itself lives in ENOVIA pages.
     */
    @Override
    public Path getConfigDirPath() {
        // Resolved on each call from the base storage folder, so it follows whatever that folder
        // is.
        return baseEnvironment.getStorageDirPath()
                .resolve(ERCrawlerConstants.Crawler.DataDir.Component.CONFIG.getDirName());
    }

    @Override
    public Path getStorageDirPath() {
        return baseEnvironment.getStorageDirPath();
    }

    @Override
    public Path getLogDirPath() {
        return baseEnvironment.getLogDirPath();
    }

    @Override
    public Path getDataSetsRootDirPath() {
        return baseEnvironment.getDataSetsRootDirPath();
    }

    @Override
    public boolean isCloudEnvironment() {
        return true;
    }

    /**
     * @return <code>true</code>: crawls wait for the upgrade markers of their tenant.
     */
    @Override
    public boolean hasUpgradeStatus() {
        return true;
    }

    @Override
    public boolean shouldNotifyCrawlingStatus() {
        return baseEnvironment.shouldNotifyCrawlingStatus();
    }

    @Override
    public boolean hasDisabledCasSessionValidation() {
        return disabledCasSessionValidation;
    }

    private static TenantDatabaseContextFactory makeTenantDatabaseContextFactory() {
        String enoviaServerUrl = System.getenv(ENV_VAR_ENOVIA_SERVER_URL);
        // Empty counts as unset and falls back to the in-process kernel.
        if (enoviaServerUrl == null || enoviaServerUrl.isEmpty()) {
            enoviaServerUrl = LOCALHOST;
        }
        final String user = System.getenv(ENV_VAR_ENOVIA_CONTEXT_USER);
        // With no user, user agent authentication is used and the password and role variables are
        // not read. With a user, they are passed as read and may be null.
        if (user == null || user.isEmpty()) {
            return new TenantDatabaseContextFactory(enoviaServerUrl);
        }
        return new TenantDatabaseContextFactory(enoviaServerUrl, user, System.getenv(ENV_VAR_ENOVIA_CONTEXT_PASSWORD),
                System.getenv(ENV_VAR_ENOVIA_CONTEXT_ROLE));
    }

    /**
     * @return the pod's messaging information, or <code>null</code> if the tenant agnostic 3DPassport URL or the
     *         ENOVIA program can't be read
     */
    private PodMessagingInfo loadPodMessagingInfo() {
        final URL tenantAgnosticPassportUrl;
        try {
            // Only RuntimeException is caught here. A registry failure leaves the messaging
            // information null instead of failing construction.
            tenantAgnosticPassportUrl = ServiceURLProvider.get(ERCrawlerConstants.GLOBAL_TENANT, ERCrawlerServiceConstants.PASSPORT_SERVICE_NAME,
                    null, registryClient);
        } catch (final RuntimeException e) {
            // The exception is given after the single placeholder, so SLF4J logs its stack trace
            // too.
            LOGGER.warn("Can't resolve the tenant agnostic 3DPassport URL, pod messaging info won't be available: '{}'",
                    e.getMessage(), e);
            return null;
        }

        // try-with-resources closes the global tenant context whether load returns or throws.
        try (TenantDatabaseContext tenantDbContext = tenantDatabaseContextFactory
                .makeContext(ERCrawlerConstants.GLOBAL_TENANT)) {
            return PodMessagingInfo.load(tenantDbContext, tenantAgnosticPassportUrl, podDefinitionName);
        } catch (final Exception e) {
            LOGGER.warn("Can't load pod messaging info: '{}'", e.getMessage(), e);
            return null;
        }
    }
}
