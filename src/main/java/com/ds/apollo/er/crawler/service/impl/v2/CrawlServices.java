package com.ds.apollo.er.crawler.service.impl.v2;

import com.ds.apollo.er.crawler.Crawler;
import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.ICrawler;
import com.ds.apollo.er.crawler.ICrawlerEnvironment;
import com.ds.apollo.er.crawler.ICrawlerStatus;
import com.ds.apollo.er.crawler.ITenantStatus;
import com.ds.apollo.er.crawler.TenantNotRegisteredException;
import com.ds.apollo.er.crawler.config.IndexDataModelFactory;
import com.ds.apollo.er.crawler.config.LoggingConfigurationHelper;
import com.ds.apollo.er.crawler.db.PersonAssignments;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextsTLCache;
import com.ds.apollo.er.crawler.db.tenant.TenantStats;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlStrategy;
import com.ds.apollo.er.crawler.ext.datamodel.api.DataModelFragment;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;
import com.ds.apollo.er.crawler.logging.LoggingHelper;
import com.ds.apollo.er.crawler.service.impl.OnCloudThreedSpaceCrawlerEnvironment;
import com.ds.apollo.er.crawler.service.impl.OnPremiseThreedSpaceCrawlerEnvironment;
import com.ds.apollo.er.crawler.service.impl.PlatformServices;
import com.ds.apollo.er.crawler.service.impl.config.CrawlerConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.LoggerConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.LoggingConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.TenantCrawlConfiguration;
import com.ds.apollo.er.crawler.service.impl.config.TenantCrawlConfigurationList;
import com.ds.apollo.er.crawler.supplemental.ISupplementalConfigurationRO;
import com.ds.apollo.er.crawler.util.ExecutorServiceHelper;
import com.ds.apollo.er.crawler.util.LogUncaughtExceptionHandler;
import com.ds.apollo.er.crawler.util.Strings;
import com.ds.apollo.er.crawler.util.ThreadInfo;
import com.ds.apollo.er.crawler.util.Trace;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for the crawl API: owns the lazily created crawler, the persisted tenant
 * configurations and, on cloud only, the platform services and the periodic config reloader. Each
 * crawl call goes through getOrCreateCrawler, so a restarted crawler is rebuilt on the next call.
 */
public class CrawlServices implements Closeable, ITenantStatsProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(CrawlServices.class);
    private static final LogUncaughtExceptionHandler UNCAUGHT_EXCEPTION_HANDLER = new LogUncaughtExceptionHandler(LOGGER);
    private static final String CONFIG_RELOADER_ID_FORMAT = "CrawlServicesConfigReloader-%d";
    private static final String CRAWLER_ID_FILENAME = "crawler-id";

    // Members allowing to instantiate the crawl services
    private final String crawlerId;
    private final ICrawlerEnvironment crawlerEnvironment;
    private final CrawlApiConfigurationManager configManager;

    private final CrawlEndPointFactory crawlEndPointFactory;
    private final PersonAssignments personAssignments;

    /**
     * Only available for cloud platform
     */
    private final PlatformServices platformServices;

    /**
     * Only available for cloud platform
     */
    private final ListeningScheduledExecutorService configReloaderSvc;

    // Tenant configuration & crawler locks
    private final Object tenantConfigurationLock = new Object();
    private final Object crawlerLock = new Object();
    /**
     * Volatile so that the unlocked read in getOrCreateCrawler sees a fully built crawler, or null
     * after forceCrawlerRestart.
     */
    private volatile ICrawler crawler = null;

    /**
     * The crawler itself is not built here; it is created on the first call that needs it.
     */
    public CrawlServices(ICrawlerEnvironment crawlerEnvironment, CrawlApiConfigurationManager configManager) {
        Objects.requireNonNull(crawlerEnvironment, "crawlerEnvironment");
        Objects.requireNonNull(configManager, "configManager");
        this.configManager = configManager;

        // Generate or retrieve crawler ID
        this.crawlerId = getOrGenerateCrawlerId(crawlerEnvironment);

        // The crawler ID is resolved first because PlatformServices below is built from it.
        this.crawlerEnvironment = crawlerEnvironment;
        if (this.crawlerEnvironment instanceof OnCloudThreedSpaceCrawlerEnvironment) {

            // Platform services can only be enabled for cloud platform
            final OnCloudThreedSpaceCrawlerEnvironment env = (OnCloudThreedSpaceCrawlerEnvironment) this.crawlerEnvironment;
            this.platformServices = new PlatformServices(this.crawlerId,
                    env.getRegistryClient(),
                    env.getPodMessagingInfo(),
                    env.useSecurityStep2());

            // Start configuration reloader
            final ThreadFactoryBuilder tfb = new ThreadFactoryBuilder();
            // ThreadFactoryBuilder replaces %d with a thread counter, giving names such as
            // CrawlServicesConfigReloader-0.
            tfb.setNameFormat(CONFIG_RELOADER_ID_FORMAT);
            // Daemon so that the reloader thread never keeps the JVM alive on its own.
            tfb.setDaemon(true);
            tfb.setUncaughtExceptionHandler(UNCAUGHT_EXCEPTION_HANDLER);
            // Single thread, so reload runs never overlap. The first run happens 30 seconds after
            // startup, then each run starts the configured number of seconds after the previous
            // one ends. The future of a fixed-delay task only completes when the task is cancelled
            // or throws, so the callback only reports those cases.
            this.configReloaderSvc = MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor(tfb.build()));

            // We add a callback in case there is an uncaught exception by our scheduled task
            Futures.addCallback(this.configReloaderSvc.scheduleWithFixedDelay(
                    new CrawlServicesConfigReloader(this),
                    30,
                    CrawlerVariable.IntVariable.CRAWL_SERVICES_CONFIG_RELOAD_INTERVAL_IN_SECONDS.getValue(),
                    TimeUnit.SECONDS),
                    UNCAUGHT_EXCEPTION_HANDLER,
                    MoreExecutors.directExecutor());
        } else {
            this.platformServices = null;
            this.configReloaderSvc = null;
        }

        // On-premise the endpoint factory receives null platform services.
        this.crawlEndPointFactory = new CrawlEndPointFactory(this.crawlerEnvironment, this.platformServices);
        this.personAssignments = new PersonAssignments(this.crawlerEnvironment.getTenantDatabaseContextFactory(), getMag1Crd(this.crawlerEnvironment));
        LOGGER.info("Initialized crawl services [enoviaServerUrl='{}']", crawlerEnvironment.getTenantDatabaseContextFactory().getEnoviaServerUrl());
    }

    /**
     * Steps are ordered: the reloader is stopped first so it does not force a restart while the
     * crawler is being closed. Failures closing the crawler are logged so platform services are
     * still closed.
     */
    @Override
    public void close() throws IOException {

        // Close the config reloader (cloud only)
        if (this.configReloaderSvc != null) {
            ExecutorServiceHelper.shutdown(LOGGER, this.configReloaderSvc, 0, TimeUnit.SECONDS);
        }

        // Close the crawler if exists
        synchronized (this.crawlerLock) {
            if (this.crawler != null) {
                try {
                    this.crawler.close();
                } catch (Exception e) {
                    LOGGER.error("An error happened while closing crawler", e);
                }
            }
        }

        // Close the platform services (cloud)
        if (this.platformServices != null) {
            try {
                this.platformServices.close();
            } catch (Exception e) {
                LOGGER.error("An error happened while closing platform services", e);
            }
        }

        LOGGER.info("Closed crawl services");
    }

    /**
     * Retrieves the crawler environment
     */
    public ICrawlerEnvironment getCrawlerEnvironment() {
        return this.crawlerEnvironment;
    }

    public PersonAssignments getPersonAssignments() {
        return this.personAssignments;
    }

    public ICrawlerStatus getCrawlerStatus() {
        return getOrCreateCrawler().getStatus();
    }

    /**
     * The thread-local cache is closed on return; the fragments are copied into a new list before
     * that happens.
     */
    public List<DataModelFragment> getDataModelFragments(String tenant, boolean isStandardDataModel) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        try (final TenantDatabaseContextsTLCache tenantDbContextCache = new TenantDatabaseContextsTLCache(this.crawlerEnvironment.getTenantDatabaseContextFactory())) {
            return new ArrayList<>(IndexDataModelFactory.listDataModelFragments(tenantDbContextCache.getTenantDatabaseContext(tenant), isStandardDataModel));
        }
    }

    /**
     * Creates or updates a crawl configuration for a tenant.
     *
     * @param configuration The crawl configuration to add or update for a tenant
     */
    public void registerOrUpdateTenant(TenantCrawlConfiguration configuration) {
        Objects.requireNonNull(configuration, "tenantCrawlConfiguration");
        // The lock keeps the configuration file and the crawler registrations in the same order
        // across concurrent register and unregister calls. The configuration is persisted first,
        // so if the crawler cannot be created (for example, disabled), the tenant is still
        // restored when a crawler is created later.
        synchronized (this.tenantConfigurationLock) {

            // Register tenant in configuration file
            this.configManager.registerOrUpdateTenantCrawlConfiguration(configuration);

            // Register tenant in the crawler
            final ICrawler localCrawler = getOrCreateCrawler();
            // The endpoint supplier captures this crawler instance, so endpoints are made with the
            // ID of the crawler it was registered on.
            localCrawler.registerOrUpdateTenant(
                    configuration.getTenant(), configuration.getActivity(),
                    (crawlEndPointName) -> this.crawlEndPointFactory.make(
                            localCrawler.getId(), crawlEndPointName, configuration.getTenant(),
                            configuration.getCrawlConfiguration().getCrawlEndPointConfiguration()));
        }
    }

    /**
     * Tells whether a crawl job is done or not.
     *
     * @param crawlJobId The crawl job id
     * @param tenant The tenant
     * @return true if done, false otherwise
     */
    public boolean isCrawlJobDone(String crawlJobId, String tenant) {
        Strings.requireNotNullOrEmpty(crawlJobId, "crawlJobId");
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        return getOrCreateCrawler().isCrawlJobDone(crawlJobId, tenant);
    }

    public void monitorCrawl(String crawlJobId, String tenant) {
        Strings.requireNotNullOrEmpty(crawlJobId, "crawlJobId");
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        getOrCreateCrawler().monitorCrawl(crawlJobId, tenant);
    }

    /**
     * Starts a crawl for a tenant
     *
     * @param tenant The tenant
     * @param activity The name of the activity
     * @param crawlStrategy The crawl strategy to use
     * @param crawlParamsMap The crawl parameters
     * @return The crawl job id
     */
    public String startCrawl(
            String tenant,
            String activity,
            CrawlStrategy crawlStrategy,
            Map<String, String> crawlParamsMap) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        Strings.requireNotNullOrEmpty(activity, "activity");
        Objects.requireNonNull(crawlStrategy, "crawlStrategy");
        // crawlParamsMap is not checked here and is passed through as given. The strategy chooses
        // how to launch through accept, and the launcher returns the job ID.
        final CrawlStrategyLauncher crawlStrategyLauncher = new CrawlStrategyLauncher(
                getOrCreateCrawler(),
                tenant,
                activity,
                this.crawlEndPointFactory,
                crawlParamsMap);
        return crawlStrategy.accept(crawlStrategyLauncher);
    }

    /**
     * starts a monitored crawl for one tenant
     *
     * @param tenant The tenant
     * @param activity The name of the activity
     * @param crawlStrategy The crawl strategy to use
     * @param monitorPeriod The monitoring period
     * @param crawlParamsMap The crawl parameters
     * @return The crawl job id
     */
    public String startMonitoredCrawl(String tenant,
                                      String activity,
                                      CrawlStrategy crawlStrategy,
                                      long monitorPeriod,
                                      Map<String, String> crawlParamsMap) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        Strings.requireNotNullOrEmpty(activity, "activity");
        Objects.requireNonNull(crawlStrategy, "crawlStrategy");
        final MonitoredCrawlStrategyLauncher monitoredCrawlStrategyLauncher = new MonitoredCrawlStrategyLauncher(
                getOrCreateCrawler(),
                tenant,
                activity,
                monitorPeriod,
                this.crawlEndPointFactory,
                crawlParamsMap);
        return crawlStrategy.accept(monitoredCrawlStrategyLauncher);
    }

    /**
     * Stops a crawl for a tenant
     *
     * @param crawlJobId The crawl job id
     * @param tenant The tenant
     */
    public void stopCrawl(String crawlJobId, String tenant) {
        Strings.requireNotNullOrEmpty(crawlJobId, "crawlJobId");
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        getOrCreateCrawler().stopCrawl(crawlJobId, tenant);
    }

    /**
     * Unregisters a tenant.
     *
     * @param tenant Name of the tenant to unregister
     * @param activity The name of the activity
     */
    public void unregisterTenant(String tenant, String activity) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        Strings.requireNotNullOrEmpty(activity, "activity");
        // Removed from the configuration first so that a crawler created after a restart does not
        // restore this tenant.
        synchronized (this.tenantConfigurationLock) {
            this.configManager.unregisterTenantCrawlConfiguration(tenant, activity);
            getOrCreateCrawler().unregisterTenant(tenant, activity);
        }
    }

    /**
     * Deletes crawl resources of a tenant for an activity.
     *
     * @param tenant The tenant
     * @param activity The name of the activity
     */
    public void deleteCrawlResources(String tenant, String activity) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        Strings.requireNotNullOrEmpty(activity, "activity");
        getOrCreateCrawler().deleteCrawlResources(tenant, activity);
    }

    /**
     * Moves crawl resources of a tenant from a source activity to a destination activity.
     *
     * @param tenant The tenant
     * @param srcActivity Source activity
     * @param destActivity Destination activity
     */
    public void moveCrawlResources(String tenant, String srcActivity, String destActivity) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        Strings.requireNotNullOrEmpty(srcActivity, "srcActivity");
        Strings.requireNotNullOrEmpty(destActivity, "destActivity");
        getOrCreateCrawler().moveCrawlResources(tenant, srcActivity, destActivity);
    }

    public ITenantStatus getTenantStatus(String tenant, String activity) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        Strings.requireNotNullOrEmpty(activity, "activity");
        return getOrCreateCrawler().getTenantStatus(tenant, activity);
    }

    public List<ITenantStatus> getTenantStatuses() {
        return getOrCreateCrawler().getTenantStatuses(false);
    }

    public Map<String, ITenantStatus> getTenantStatuses(String activity) {
        Strings.requireNotNullOrEmpty(activity, "activity");
        return getOrCreateCrawler().getTenantStatuses(activity, false);
    }

    /**
     * Retrieves statistics for one tenant
     *
     * @param activity The name of the activity
     * @param tenant Name of the tenant
     * @return the stats
     */
    @Override
    public TenantStats getTenantStats(String activity, String tenant) {
        Strings.requireNotNullOrEmpty(activity, "activity");
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        // This method takes activity first, but the crawler takes tenant first.
        return getOrCreateCrawler().getTenantStats(tenant, activity);
    }

    /**
     * Retrieves statistics for all crawled tenants
     *
     * @param activity The name of the activity
     * @return A map of stats per tenant
     */
    public Map<String, TenantStats> getTenantsStats(String activity) {
        Strings.requireNotNullOrEmpty(activity, "activity");
        return getOrCreateCrawler().getTenantStats(activity, false);
    }

    /**
     * Retrieves all crawl jobs statuses for a tenant
     *
     * @param tenant Name of the tenant
     * @return the list of crawl job statuses
     */
    public List<CrawlJobStatus> getCrawlJobsStatuses(String tenant) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        return getOrCreateCrawler().getStatus().getCrawlJobsStatuses(tenant);
    }

    /**
     * Retrieves a crawl job status
     *
     * @param crawlJobId The crawl job id
     * @return The crawl job status
     */
    public CrawlJobStatus getCrawlJobStatus(String crawlJobId) {
        Strings.requireNotNullOrEmpty(crawlJobId, "crawlJobId");
        return getOrCreateCrawler().getStatus().getCrawlJobStatus(crawlJobId);
    }

    /**
     * Retrieves all registered tenant crawl configurations
     *
     * @param activity The name of the activity
     * @return TenantCrawlConfigurationList the list of registered tenant
     *         configurations
     */
    public TenantCrawlConfigurationList getRegisteredCrawlConfigurations(String activity) {
        // A missing configuration list yields an empty result, never null. Entries are filtered by
        // activity only, so several entries for one tenant are all returned.
        Strings.requireNotNullOrEmpty(activity, "activity");
        final TenantCrawlConfigurationList tenantCrawlConfigurationList = this.configManager.getTenantCrawlConfigurationList();
        final List<TenantCrawlConfiguration> list = new ArrayList<>();
        if (tenantCrawlConfigurationList != null) {
            for (TenantCrawlConfiguration t : tenantCrawlConfigurationList.getConfigurations()) {
                if (activity.equals(t.getActivity())) {
                    list.add(t);
                }
            }
        }
        return new TenantCrawlConfigurationList().withConfigurations(list);
    }

    /**
     * Retrieves a registered tenant crawl configuration
     *
     * @param tenant The tenant
     * @param activity The name of the activity
     * @return a tenant configuration instance
     * @throws TenantNotRegisteredException if the tenant is not registered
     */
    public TenantCrawlConfiguration getRegisteredCrawlConfiguration(String tenant, String activity) {
        // Only the first entry matching both tenant and activity is returned. A missing list and
        // no match both throw TenantNotRegisteredException.
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        Strings.requireNotNullOrEmpty(activity, "activity");
        final TenantCrawlConfigurationList list = this.configManager.getTenantCrawlConfigurationList();
        if (list == null) {
            throw new TenantNotRegisteredException(tenant, activity);
        } else {
            for (TenantCrawlConfiguration tenantCrawlConfiguration : list.getConfigurations()) {

                // Retrieve the first element matching with tenant name and activity
                if (tenant.equals(tenantCrawlConfiguration.getTenant()) && activity.equals(tenantCrawlConfiguration.getActivity())) {
                    return tenantCrawlConfiguration;
                }
            }
        }
        throw new TenantNotRegisteredException(tenant, activity);
    }

    /**
     * Retrieves the registered logging configuration
     *
     * @return The registered logging configuration
     */
    public LoggingConfiguration getLoggingConfiguration() {
        return this.configManager.getLoggingConfiguration();
    }

    public LoggingConfiguration getLoggingConfiguration(boolean forceReload) {
        return this.configManager.getLoggingConfiguration(forceReload);
    }

    /**
     * Retrieves the registered crawler configuration
     *
     * @return The registered crawler configuration
     */
    public CrawlerConfiguration getCrawlerConfiguration() {
        return this.configManager.getCrawlerConfiguration();
    }

    public CrawlerConfiguration getCrawlerConfiguration(boolean forceReload) {
        return this.configManager.getCrawlerConfiguration(forceReload);
    }

    /**
     * Stores the new logging configuration and reconfigures the loggers
     *
     * @param loggingConfiguration The new logging configuration
     */
    public void setLoggingConfiguration(LoggingConfiguration loggingConfiguration) {
        Objects.requireNonNull(loggingConfiguration, "loggingConfiguration");
        this.configManager.setLoggingConfiguration(loggingConfiguration);
        reconfigureLoggers(loggingConfiguration);
    }

    /**
     * Stores the new crawler configuration and forces a crawler restart
     *
     * @param crawlerConfiguration The new crawler configuration
     */
    public void setCrawlerConfiguration(CrawlerConfiguration crawlerConfiguration) {
        // The configuration is saved before the restart, so the next crawler is built from it. If
        // it disables the crawler, every later call that needs a crawler throws.
        Objects.requireNonNull(crawlerConfiguration, "crawlerConfiguration");
        this.configManager.setCrawlerConfiguration(crawlerConfiguration);
        forceCrawlerRestart();
    }

    /**
     * Closes the current running crawler to force a restart at next incoming request
     */
    public void forceCrawlerRestart() {
        // The field is cleared before closing, so any getOrCreateCrawler call after this lock is
        // released builds a new crawler. Callers that already hold the old instance keep using it.
        // A failed close is logged and the field stays cleared.
        synchronized (this.crawlerLock) {
            final ICrawler crawlerToClose = this.crawler;
            this.crawler = null;
            if (crawlerToClose != null) {
                try {
                    crawlerToClose.close();
                } catch (Exception e) {
                    LOGGER.error("An error happened while closing the crawler: '{}'", e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Reloads loggers according to the supplied logging configuration
     *
     * @param loggingConfiguration The logging configuration
     */
    public void reconfigureLoggers(final LoggingConfiguration loggingConfiguration) {
        // On-premise nothing is reconfigured, although setLoggingConfiguration has already stored
        // the configuration.
        if (!this.crawlerEnvironment.isCloudEnvironment()) {
            LOGGER.info("Ignore loggers reconfiguration: works only on cloud");
            return;
        }
        LoggingHelper.configureLoggersLevel(LoggingConfigurationHelper.createLevelPerLoggerMap(loggingConfiguration));
        if (loggingConfiguration.getLoggers() != null) {
            for (LoggerConfiguration l : loggingConfiguration.getLoggers()) {
                LOGGER.info("Logger '{}' set to '{}' level", l.getName(), l.getLevel());
            }
        }
    }

    /**
     * Get thread info list
     *
     * @return the thread info list
     */
    public List<ThreadInfo> getThreadInfoList() {
        // Covers every live thread in the JVM, not only crawler threads. Each call returns a new
        // snapshot.
        final Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
        final List<ThreadInfo> threadInfoList = new ArrayList<>();

        for (Map.Entry<Thread, StackTraceElement[]> thread : threads.entrySet()) {
            // Thread infos
            final Thread t = thread.getKey();
            final ClassLoader threadClassLoader = t.getContextClassLoader();
            // The class name of the context class loader is recorded, not the loader's own name. A
            // null loader or thread group is reported as null.
            final String classLoaderName = threadClassLoader != null ? threadClassLoader.getClass().getName() : null;
            final ThreadGroup threadGroup = t.getThreadGroup();
            final String threadGroupName = threadGroup != null ? threadGroup.getName() : null;
            final ThreadInfo threadInfo = new ThreadInfo();
            threadInfo.setId(t.getId());
            threadInfo.setName(t.getName());
            threadInfo.setClassLoader(classLoaderName);
            threadInfo.setGroup(threadGroupName);
            threadInfo.setDaemon(t.isDaemon());
            threadInfo.setAlive(t.isAlive());
            threadInfo.setInterrupted(t.isInterrupted());

            // Thread trace
            final List<Trace> traceList = new ArrayList<>();
            final StackTraceElement[] stackTraces = thread.getValue();
            if (stackTraces.length > 0) {
                for (StackTraceElement stackTrace : stackTraces) {
                    if (stackTrace != null) {
                        final String className = stackTrace.getClassName();
                        final String file = stackTrace.getFileName();
                        final String method = stackTrace.getMethodName();

                        final Trace trace = new Trace();
                        trace.setClassName(className);
                        trace.setFile(file);
                        trace.setMethod(method);
                        trace.setLine(stackTrace.getLineNumber());
                        trace.setNativeMethod(stackTrace.isNativeMethod());
                        traceList.add(trace);
                    }
                }
            }
            threadInfo.setStack(traceList);
            threadInfoList.add(threadInfo);
        }
        return threadInfoList;
    }

    /**
     * Double-checked locking: the unlocked read serves the common case, and the second read under
     * the lock stops two threads from creating two crawlers. If createCrawler throws, the field
     * stays null and the next call tries again.
     */
    private ICrawler getOrCreateCrawler() {
        ICrawler localCrawler = this.crawler;
        if (localCrawler == null) {
            synchronized (this.crawlerLock) {
                localCrawler = this.crawler;
                if (localCrawler == null) {
                    localCrawler = this.crawler = createCrawler(this.crawlerEnvironment, this.crawlerId, this.crawlEndPointFactory, this.configManager);
                }
            }
        }
        return localCrawler;
    }

    /**
     * Every persisted tenant configuration is registered again on the new crawler, which is how
     * tenants survive forceCrawlerRestart.
     */
    private static final ICrawler createCrawler(ICrawlerEnvironment crawlerEnvironment, String crawlerId, CrawlEndPointFactory crawlEndPointFactory, CrawlApiConfigurationManager configManager) {

        // Throws while the crawler is disabled, so every call that needs a crawler fails until the
        // configuration enables it.
        if (!configManager.getCrawlerConfiguration().isEnable()) {
            throw new RuntimeException("can't create crawler: disabled at config level");
        }

        // Create the crawler and restore tenant crawls
        final Crawler localCrawler = new Crawler(crawlerId, crawlerEnvironment, configManager.getCrawlerConfiguration());
        final TenantCrawlConfigurationList tenantCrawlConfigurationList = configManager.getTenantCrawlConfigurationList();
        if (tenantCrawlConfigurationList != null) {
            for (TenantCrawlConfiguration cfg : tenantCrawlConfigurationList.getConfigurations()) {
                localCrawler.registerOrUpdateTenant(
                        cfg.getTenant(), cfg.getActivity(),
                        (crawlEndPointName) -> crawlEndPointFactory.make(
                                localCrawler.getId(), crawlEndPointName, cfg.getTenant(),
                                cfg.getCrawlConfiguration().getCrawlEndPointConfiguration()));
            }
        }
        return localCrawler;
    }

    /**
     * Returns an empty immutable set unless the environment is on-premise and has a supplemental
     * configuration. The HashSet drops a CAS user who is also listed among the authorized users.
     */
    private static final Set<String> getMag1Crd(ICrawlerEnvironment env) {
        if (env instanceof OnPremiseThreedSpaceCrawlerEnvironment) {
            final OnPremiseThreedSpaceCrawlerEnvironment onPremEnv = (OnPremiseThreedSpaceCrawlerEnvironment) env;
            ISupplementalConfigurationRO supplCrawlConfiguration = onPremEnv.getSupplementalConfiguration();
            if (supplCrawlConfiguration != null) {
                final Set<String> mag1Crd = new HashSet<>();

                // Add pre-configured crawl API authorized users
                if (supplCrawlConfiguration.getCrawlApiAuthorizedUsers() != null) {
                    mag1Crd.addAll(supplCrawlConfiguration.getCrawlApiAuthorizedUsers());
                }

                // Also adds logged CAS user if CAS session validation is enabled
                if (!supplCrawlConfiguration.isDisableCasSessionValidation() && supplCrawlConfiguration.getCasUser() != null && supplCrawlConfiguration.getCasUser().length() > 0) {
                    mag1Crd.add(supplCrawlConfiguration.getCasUser());
                }

                return mag1Crd;
            } else {
                return Collections.emptySet();
            }
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * The ID is persisted in the storage directory so the same ID is reused across restarts. Only
     * an unreadable or empty file, or a directory at that path, stops startup.
     */
    private static final String getOrGenerateCrawlerId(ICrawlerEnvironment crawlerEnvironment) {

        // Create storage dir if not exists
        final Path storageDirPath = crawlerEnvironment.getStorageDirPath();
        if (Files.notExists(storageDirPath)) {
            try {
                Files.createDirectories(storageDirPath);
            } catch (IOException e) {
                throw new RuntimeException("Failed to initialize storage dir path '"
                        + storageDirPath.toAbsolutePath().toString() + "': " + e.getMessage(), e);
            }
        }

        // Retrieve crawler ID file (ensure that it is not a directory)
        final Path cidFilePath = storageDirPath.resolve(CRAWLER_ID_FILENAME);
        // Checked before notExists, since a directory would otherwise be taken as an existing ID
        // file.
        if (Files.isDirectory(cidFilePath)) {
            throw new IllegalStateException("Invalid crawler id file: '"
                    + cidFilePath.toAbsolutePath().toString() + "' can't be a directory");
        }

        String crawlerId;
        if (Files.notExists(cidFilePath)) {
            LOGGER.info("Crawler ID file doesn't exist on disk, let's create it at '{}'",
                    cidFilePath.toAbsolutePath());
            // Generate unique crawler id
            crawlerId = UUID.randomUUID().toString();
            LOGGER.info("Generated new crawler ID '{}'", crawlerId);

            // Write crawler id file to disk
            try (BufferedWriter writer = Files.newBufferedWriter(cidFilePath,
                    StandardCharsets.UTF_8, StandardOpenOption.WRITE,
                    StandardOpenOption.CREATE, StandardOpenOption.SYNC)) {
                writer.write(crawlerId);
            } catch (IOException e) {
                throw new IllegalStateException("An error happened while creating crawler id file '"
                        + cidFilePath.toAbsolutePath().toString() + "': " + e.getMessage(), e);
            }
        } else {
            LOGGER.info("Crawler ID file exists on disk, let's read it at '{}'",
                    cidFilePath.toAbsolutePath().toString());
            // Read to retrieve crawler id
            try (BufferedReader reader = Files.newBufferedReader(cidFilePath, StandardCharsets.UTF_8)) {
                // Only the first line is read. An empty file gives null and is rejected below.
                crawlerId = reader.readLine();
                LOGGER.info("Crawler ID '{}' will be reused", crawlerId);
            } catch (IOException e) {
                throw new IllegalStateException("An error happened while reading crawler id file '"
                        + cidFilePath.toAbsolutePath().toString() + "' content: " + e.getMessage(), e);
            }
        }

        if (crawlerId == null || crawlerId.isEmpty()) {
            throw new IllegalStateException("Crawler ID can't be null or empty");
        }
        return crawlerId;
    }

}
