/*
 * Crawler runs crawl jobs for tenants grouped by activity and owns every service it needs to do
 * so. The constructor builds these services once from the environment and a read-only
 * configuration: a record data loader, an optional upgrade status updater, a crawl jobs service, a
 * status object and a metric registry published over JMX. Per-activity services are created lazily
 * in a map guarded by a lock. Most public calls validate their arguments, check the closed flag,
 * resolve the activity's tenant registry and delegate to the crawl jobs service. The move and
 * delete operations stop unfinished jobs and hold the tenant's crawl resource while they rename or
 * delete the event monitor and datasets directory, with backups and rollback for the move.
 */
package com.ds.apollo.er.crawler;

import static com.ds.apollo.er.crawler.util.Strings.requireNotNullOrEmpty;
import static java.util.Objects.requireNonNull;

import com.codahale.metrics.jmx.JmxReporter;
import com.codahale.metrics.MetricRegistry;
import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.config.CrawlerConfigurationRO;
import com.ds.apollo.er.crawler.db.IRecordDataLoaderServiceMetrics;
import com.ds.apollo.er.crawler.db.RecordDataLoaderService;
import com.ds.apollo.er.crawler.db.event.EventMonitorManagementHelper;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.db.tenant.TenantStats;
import com.ds.apollo.er.crawler.job.CrawlFilters;
import com.ds.apollo.er.crawler.job.CrawlJobsService;
import com.ds.apollo.er.crawler.job.ICrawlJobsServiceMetrics;
import com.ds.apollo.er.crawler.job.ICrawlStrategy;
import com.ds.apollo.er.crawler.job.IncrementalCrawlStrategy;
import com.ds.apollo.er.crawler.job.InitialCrawlStrategy;
import com.ds.apollo.er.crawler.job.MaintenanceCrawlStrategy;
import com.ds.apollo.er.crawler.service.impl.config.CrawlerConfiguration;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import matrix.util.MatrixException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared state is the activity map, which is guarded by its own lock, and the closed flag, which
 * is volatile and set under closeLock. Every other field is final and assigned once in the
 * constructor.
 */
@ThreadSafe
public class Crawler implements Closeable, ICrawler {

    // ---------------------------------------------------- STATIC FIELDS --------
    private static final Logger LOGGER = LoggerFactory.getLogger(Crawler.class);

    // ---------------------------------------------------- PRIVATE FIELDS -------
    private final String id;
    private final ICrawlerEnvironment crawlerEnvironment;
    private final CrawlerConfigurationRO crawlerConfiguration;
    private final RecordDataLoaderService recordDataLoaderSvc;
    /**
     * Stays null when the environment reports no upgrade status. The same possibly-null reference
     * is handed to the crawl jobs service, and close() checks for null before closing it.
     */
    private final UpgradeStatusUpdaterService upgradeStatusUpdaterSvc;
    private final CrawlJobsService crawlJobsSvc;
    private final CrawlerStatus crawlerStatus;

    /**
     * Only makes the check-and-set of the closed flag atomic, so that the shutdown sequence in
     * close() runs at most once even when several threads call it.
     */
    private final Object closeLock = new Object();
    /**
     * Volatile so that assertNotClosed() in any thread sees the flag without taking closeLock.
     */
    private volatile boolean closed = false;

    /**
     * Maps an activity name to its lazily built services. Each read and write in this class
     * happens inside activityServicesLock, because a plain HashMap gives no thread safety of its
     * own.
     */
    private final Map<String, ActivityServices> activityServices = new HashMap<>();
    private final Object activityServicesLock = new Object();

    /**
     * Constructed after both services exist, because its constructor reads their metrics through
     * the outer instance's fields.
     */
    private final Metrics metrics;
    private final JmxReporter jmxReporter;

    // ---------------------------------------------------- CONSTRUCTORS ---------

    /**
     * Creates a Crawler using the specified crawler configuration.
     *
     * @param crawlerId Crawler Id
     * @param crawlerEnvironment The crawler environment
     */
    public Crawler(String crawlerId, ICrawlerEnvironment crawlerEnvironment,
            CrawlerConfiguration crawlerConfiguration)
    {
        // Wraps the mutable configuration in a read-only view bound to the environment, then
        // delegates to the main constructor.
        this(crawlerId, crawlerEnvironment, new CrawlerConfigurationRO(crawlerEnvironment,
                crawlerConfiguration));
    }

    /**
     * Creates a Crawler using the specified crawler configuration.
     *
     * @param crawlerEnvironment The crawler environment
     */
    public Crawler(ICrawlerEnvironment crawlerEnvironment, CrawlerConfiguration crawlerConfiguration) {
        // With no id supplied, a random UUID string serves as the crawler id. That id also
        // prefixes the owner names used when crawl resources are acquired.
        this(UUID.randomUUID().toString(), crawlerEnvironment, new CrawlerConfigurationRO(
                crawlerEnvironment,
                crawlerConfiguration));
    }

    /**
     * Creates a Crawler using the specified {@link CrawlerConfiguration}.
     *
     * @param crawlerEnvironment The crawler environment
     * @param crawlerConfiguration The crawler configuration
     */
    public Crawler(ICrawlerEnvironment crawlerEnvironment, CrawlerConfigurationRO crawlerConfiguration) {
        this(UUID.randomUUID().toString(), crawlerEnvironment, crawlerConfiguration);
    }

    /**
     * Creates a Crawler using the specified {@link CrawlerConfiguration}.
     *
     * @param crawlerId Crawler Id
     * @param crawlerEnvironment The crawler environment
     * @param crawlerConfiguration The crawler configuration
     */
    public Crawler(
            String crawlerId,
            ICrawlerEnvironment crawlerEnvironment,
            CrawlerConfigurationRO crawlerConfiguration)
    {
        // Arguments are checked before any logging or service creation, so a bad argument throws
        // before any thread or JMX reporter is started.
        id = requireNotNullOrEmpty(crawlerId, "crawlerId");
        this.crawlerEnvironment = requireNonNull(crawlerEnvironment, "crawlerEnvironment");
        this.crawlerConfiguration = requireNonNull(crawlerConfiguration, "crawlerConfiguration");

        LOGGER.info("Starting crawler '{}'...", id);
        LOGGER.info(CrawlerEnvironmentHelper.toDebugString(crawlerEnvironment));
        LOGGER.info(this.crawlerConfiguration.toString());

        // The loader gets the tenant database context factory, the selectable sets, its thread
        // count and the ownership-vector updater flag, all taken from configuration.
        recordDataLoaderSvc = new RecordDataLoaderService(
                this.crawlerEnvironment.getTenantDatabaseContextFactory(),
                this.crawlerConfiguration.getSelectableSets(),
                this.crawlerConfiguration.getNbDataLoaderThreads(),
                this.crawlerConfiguration.isEnableOwnershipVectorsUpdaterService());

        // The refresh interval comes from a crawler variable rather than from the configuration
        // object.
        if (crawlerEnvironment.hasUpgradeStatus()) {
            upgradeStatusUpdaterSvc = new UpgradeStatusUpdaterService(
                    crawlerEnvironment.getTenantDatabaseContextFactory(),
                    CrawlerVariable.IntVariable.UPGRADE_STATUS_CACHE_UPDATE_INTERVAL_IN_SECONDS.getValue());
        } else {
            // No upgrade status available
            upgradeStatusUpdaterSvc = null;
        }

        // The crawl jobs service gets its parallelism, queue limit, incremental interval, retained
        // completed-status count and end-point thread count from configuration. It may receive a
        // null upgrade status updater.
        crawlJobsSvc = new CrawlJobsService(this.crawlerEnvironment.getTenantDatabaseContextFactory(),
                upgradeStatusUpdaterSvc,
                this.crawlerConfiguration.getNbParallelCrawlJobs(),
                this.crawlerConfiguration.getMaxQueuedCrawlJobs(),
                this.crawlerConfiguration.getIncrementalCrawlIntervalInMilli(),
                this.crawlerConfiguration.getMaxCompletedCrawlJobStatuses(),
                this.crawlerConfiguration.getNbCrawlEndPointThreads());

        // The status records the start time in epoch milliseconds and reads job state from the
        // crawl jobs service.
        crawlerStatus = new CrawlerStatus(Instant.now().toEpochMilli(), crawlJobsSvc);

        metrics = new Metrics();

        // The reporter exposes the same registry that getMetrics() returns. It keeps publishing
        // until close() stops it.
        jmxReporter = JmxReporter.forRegistry(metrics.asMetricRegistry())
                .build();
        jmxReporter.start();

        LOGGER.info("Crawler '{}' started", id);
    }

    @Override
    public void close() throws IOException {
        // Only the first caller sets the flag and continues; later callers return at once. The
        // flag is set before any service is stopped, so calls that check it afterwards fail with
        // IllegalStateException.
        synchronized (closeLock) {
            if (closed) {
                return;
            }
            closed = true;
        }

        LOGGER.info("Stopping crawler '{}'...", id);

        // Shutdown order is: reporter, upgrade status updater, crawl jobs, data loader, then each
        // activity's services.
        jmxReporter.stop();
        if (upgradeStatusUpdaterSvc != null) {
            upgradeStatusUpdaterSvc.close();
        }
        crawlJobsSvc.close();
        recordDataLoaderSvc.close();
        synchronized (activityServicesLock) {
            for (ActivityServices services : activityServices.values()) {
                try {
                    // A failure closing one activity's services is logged and the loop continues,
                    // so the remaining activities still get closed.
                    services.close();
                } catch (IOException e) {
                    LOGGER.error("An error happened while closing activity '{}' services: '{}'",
                            services.getActivity(), e.getMessage(), e);
                }
            }
            // The map is emptied so the closed crawler holds no activity services.
            activityServices.clear();
        }

        LOGGER.info("Crawler '{}' stopped", id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ICrawlerEnvironment getEnvironment() {
        return crawlerEnvironment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ICrawlerMetrics getMetrics() {
        return metrics;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ICrawlerStatus getStatus() {
        // Returns the single status object built in the constructor, not a snapshot.
        return crawlerStatus;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ITenantStatus getTenantStatus(String tenant, String activity, boolean refresh) {
        // Validation runs before the closed check, so a closed crawler still rejects null or empty
        // arguments with the validation error first.
        requireNotNullOrEmpty(tenant, "tenant");
        requireNotNullOrEmpty(activity, "activity");

        assertNotClosed();
        // An activity that was never seen gets services created here as a side effect of a query.
        return getOrCreateActivityServices(activity).getTenantRegistryService().getTenantStatus(tenant, refresh);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ITenantStatus> getTenantStatuses(boolean refresh) {
        // Unlike the per-activity queries, this creates no services. It covers only activities
        // that already exist, and returns an empty list when there are none.
        assertNotClosed();

        List<ITenantStatus> results = new ArrayList<>();
        // The lock is held for the whole loop, including any refresh, so other threads needing
        // activity services wait until every registry has answered.
        synchronized (activityServicesLock) {
            for (ActivityServices services : activityServices.values()) {
                // Statuses from all activities go into one flat list. A tenant registered under
                // two activities appears twice.
                results.addAll(services.getTenantRegistryService().getTenantStatuses(refresh).values());
            }
        }
        return results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, ITenantStatus> getTenantStatuses(String activity, boolean refresh) {
        requireNotNullOrEmpty(activity, "activity");

        assertNotClosed();
        // The returned map comes straight from the registry service, keyed as that service keys
        // it.
        return getOrCreateActivityServices(activity).getTenantRegistryService().getTenantStatuses(refresh);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TenantStats getTenantStats(String tenant, String activity, boolean refresh) {
        requireNotNullOrEmpty(tenant, "tenant");
        requireNotNullOrEmpty(activity, "activity");

        assertNotClosed();

        // Whether stats can be computed depends on the compute-tenant-stats flag passed when the
        // activity's services were created.
        TenantRegistryService tenantRegistryService = getOrCreateActivityServices(activity).getTenantRegistryService();
        return tenantRegistryService.getTenantStats(tenant, refresh);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, TenantStats> getTenantStats(String activity, boolean refresh) {
        requireNotNullOrEmpty(activity, "activity");

        assertNotClosed();

        TenantRegistryService tenantRegistryService = getOrCreateActivityServices(activity).getTenantRegistryService();
        return tenantRegistryService.getTenantStats(refresh);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCrawlJobDone(String crawlJobId, String tenant) throws UnknownCrawlJobException {
        requireNotNullOrEmpty(crawlJobId, "crawlJobId");
        requireNotNullOrEmpty(tenant, "tenant");

        assertNotClosed();
        // Job lookup is by id and tenant; an unknown id surfaces as UnknownCrawlJobException from
        // the service.
        return crawlJobsSvc.isCrawlJobDone(crawlJobId, tenant);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void monitorCrawl(String crawlJobId, String tenant) {
        // The job id is only checked for null here, whereas the other job-id methods also reject
        // an empty id.
        requireNonNull(crawlJobId, "crawlJobId");
        requireNotNullOrEmpty(tenant, "tenant");

        assertNotClosed();
        crawlJobsSvc.monitorCrawl(crawlJobId, tenant);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerOrUpdateTenant(String tenant, String activity, ICrawlEndPointProvider crawlEndPointProvider) {
        requireNotNullOrEmpty(tenant, "tenant");
        requireNotNullOrEmpty(activity, "activity");
        requireNonNull(crawlEndPointProvider, "crawlEndPointProvider");

        assertNotClosed();

        TenantRegistryService tenantRegistryService = getOrCreateActivityServices(activity).getTenantRegistryService();
        // Registering a tenant that already exists goes through the same call, which is how an
        // update happens.
        tenantRegistryService.registerTenant(tenant, crawlEndPointProvider);
        LOGGER.info("Registered tenant: '{}'", tenant);

        // Job statuses are refreshed after the registry changes, so jobs reflect the new or
        // updated tenant.
        crawlJobsSvc.refreshCrawlJobsStatuses();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String startCrawl(ICrawlStrategy crawlStrategy, String tenant, String activity, Map<String, String> reservedParams) {
        requireNonNull(crawlStrategy, "crawlStrategy");
        requireNotNullOrEmpty(activity, "activity");
        requireNotNullOrEmpty(tenant, "tenant");

        assertNotClosed();
        // The activity's plain tenant registry is used. reservedParams is forwarded without a null
        // check.
        return crawlJobsSvc.startCrawl(crawlStrategy, getOrCreateActivityServices(activity).getTenantRegistryService(), tenant, reservedParams);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String startIncrementalCrawl(String tenant, String activity, Map<String, String> parameters) {
        // The strategy is built before startCrawl validates anything.
        // getEventMonitorName(activity) therefore creates the activity's services before tenant
        // and activity are checked.
        return startCrawl(
                new IncrementalCrawlStrategy(
                        crawlerEnvironment.getEventMonitorManager(),
                        recordDataLoaderSvc,
                        getEventMonitorName(activity),
                        crawlerConfiguration.getMinEventsPerBatchedTransactions(),
                        crawlerConfiguration.getMaxEventsPerTransaction()),
                tenant,
                activity,
                parameters);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String startInitialCrawl(boolean resetState, CrawlFilters crawlFilters,
                                           String tenant, String activity, Map<String, String> parameters)
    {
        // The datasets directory for an initial crawl is the datasets root resolved by the
        // activity name, for example root/sales for activity sales.
        return startCrawl(
                new InitialCrawlStrategy(
                        crawlerEnvironment.getEventMonitorManager(),
                        recordDataLoaderSvc,
                        getEventMonitorName(activity),
                        crawlerEnvironment.getDataSetsRootDirPath().resolve(activity),
                        resetState,
                        crawlFilters),
                tenant,
                activity,
                parameters);
    }

    @Override
    public String startMaintenanceCrawl(ICrawlEndPointProvider crawlEndPointProvider,
                                           CrawlFilters crawlFilters,
                                           String tenant,
                                           String activity,
                                           boolean clearEventMonitor,
                                           Map<String, String> parameters)
    {
        requireNotNullOrEmpty(tenant, "tenant");
        requireNotNullOrEmpty(activity, "activity");

        assertNotClosed();

        // Unlike the incremental and initial strategies, this one takes no event monitor manager.
        // The clear flag decides whether the activity's event monitor is cleared.
        MaintenanceCrawlStrategy crawlStrategy = new MaintenanceCrawlStrategy(
                recordDataLoaderSvc,
                crawlFilters,
                getEventMonitorName(activity),
                clearEventMonitor);

        // When a provider is given, the activity's registry is wrapped so this tenant uses that
        // provider for this job only. The registered tenant set is left unchanged.
        if (crawlEndPointProvider != null) {
            MaintenanceTenantRegistryService maintenanceTenantRegistryService = new MaintenanceTenantRegistryService(
                    getOrCreateActivityServices(activity).getTenantRegistryService(),
                    tenant,
                    crawlEndPointProvider);
            // This calls the crawl jobs service directly, because startCrawl always passes the
            // plain registry and would drop the wrapper.
            return crawlJobsSvc.startCrawl(crawlStrategy, maintenanceTenantRegistryService, tenant, parameters);
        }

        // With no provider, the tenant's registered end-point provider is used through the normal
        // path.
        return startCrawl(crawlStrategy, tenant, activity, parameters);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String startMonitoredCrawl(ICrawlStrategy crawlStrategy, String tenant, String activity,
                                      long crawlJobMonitoringInMilli, Map<String, String> reservedParams) {

        requireNonNull(crawlStrategy, "crawlStrategy");
        requireNotNullOrEmpty(tenant, "tenant");
        requireNotNullOrEmpty(activity, "activity");

        assertNotClosed();

        // The monitoring interval is passed through unchecked.
        return crawlJobsSvc.startMonitoredCrawl(crawlStrategy,
                getOrCreateActivityServices(activity).getTenantRegistryService(),
                tenant,
                crawlJobMonitoringInMilli,
                reservedParams);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String startMonitoredIncrementalCrawl(String tenant, String activity, long crawlJobMonitoringInMilli, Map<String, String> parameters) {
        // This mirrors startIncrementalCrawl but goes through the monitored path with the given
        // interval.
        return startMonitoredCrawl(
                new IncrementalCrawlStrategy(
                        crawlerEnvironment.getEventMonitorManager(),
                        recordDataLoaderSvc,
                        getEventMonitorName(activity),
                        crawlerConfiguration.getMinEventsPerBatchedTransactions(),
                        crawlerConfiguration.getMaxEventsPerTransaction()),
                tenant,
                activity,
                crawlJobMonitoringInMilli,
                parameters);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String startMonitoredInitialCrawl(boolean resetState, CrawlFilters crawlFilters,
                                                    String tenant, String activity,
                                                    long crawlJobMonitoringInMilli, Map<String, String> parameters)
    {
        // This mirrors startInitialCrawl but goes through the monitored path with the given
        // interval.
        return startMonitoredCrawl(
                new InitialCrawlStrategy(
                        crawlerEnvironment.getEventMonitorManager(),
                        recordDataLoaderSvc,
                        getEventMonitorName(activity),
                        crawlerEnvironment.getDataSetsRootDirPath().resolve(activity),
                        resetState,
                        crawlFilters),
                tenant,
                activity,
                crawlJobMonitoringInMilli,
                parameters);
    }

    @Override
    public String startMonitoredMaintenanceCrawl(ICrawlEndPointProvider crawlEndPointProvider,
                                                    CrawlFilters crawlFilters,
                                                    String tenant,
                                                    String activity,
                                                    boolean clearEventMonitor,
                                                    long crawlJobMonitoringInMilli,
                                                    Map<String, String> parameters)
    {
        requireNotNullOrEmpty(tenant, "tenant");
        requireNotNullOrEmpty(activity, "activity");

        assertNotClosed();

        MaintenanceCrawlStrategy crawlStrategy = new MaintenanceCrawlStrategy(
                recordDataLoaderSvc,
                crawlFilters,
                getEventMonitorName(activity),
                clearEventMonitor);

        // As in startMaintenanceCrawl, a supplied provider is wrapped and the service is called
        // directly so the wrapper reaches the job.
        if (crawlEndPointProvider != null) {
            MaintenanceTenantRegistryService maintenanceTenantRegistryService = new MaintenanceTenantRegistryService(
                    getOrCreateActivityServices(activity).getTenantRegistryService(),
                    tenant,
                    crawlEndPointProvider);
            return crawlJobsSvc.startMonitoredCrawl(crawlStrategy, maintenanceTenantRegistryService, tenant,
                    crawlJobMonitoringInMilli, parameters);
        }

        return startMonitoredCrawl(crawlStrategy, tenant, activity, crawlJobMonitoringInMilli, parameters);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopCrawl(String crawlJobId, String tenant) throws UnknownCrawlJobException {
        requireNotNullOrEmpty(crawlJobId, "crawlJobId");
        requireNotNullOrEmpty(tenant, "tenant");

        assertNotClosed();
        crawlJobsSvc.stopCrawl(crawlJobId, tenant);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterTenant(String tenant, String activity) {
        requireNotNullOrEmpty(tenant, "tenant");
        requireNotNullOrEmpty(activity, "activity");

        assertNotClosed();

        TenantRegistryService tenantRegistryService = getOrCreateActivityServices(activity).getTenantRegistryService();
        // Only the registry for this activity is changed; the same tenant under other activities
        // stays registered.
        tenantRegistryService.unregisterTenant(tenant);
        LOGGER.info("Unregistered tenant: '{}'", tenant);

        crawlJobsSvc.refreshCrawlJobsStatuses();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void waitUntilCrawlJobIsDone(String crawlJobId) throws UnknownCrawlJobException, InterruptedException {
        requireNotNullOrEmpty(crawlJobId, "crawlJobId");

        assertNotClosed();
        // Waits by job id alone, with no tenant, and throws InterruptedException if the waiting
        // thread is interrupted.
        crawlJobsSvc.waitUntilCrawlJobIsDone(crawlJobId);
    }

    @Override
    public void moveCrawlResources(String tenant, String fromActivity, String toActivity) {
        requireNotNullOrEmpty(tenant, "tenant");
        // Error messages name these arguments srcActivity and destActivity.
        requireNotNullOrEmpty(fromActivity, "srcActivity");
        requireNotNullOrEmpty(toActivity, "destActivity");

        // Looking up the name creates the source activity's services if they are absent.
        String fromEventMonitorName = getEventMonitorName(fromActivity);

        // The tenant context stays open for the whole move. Failures opening or closing it are
        // wrapped by the IOException/MatrixException handler at the end.
        try (TenantDatabaseContext context = crawlerEnvironment.getTenantDatabaseContextFactory().makeContext(tenant)) {

            // An activity with no event monitor is treated as unknown, and nothing is stopped or
            // moved.
            if (!EventMonitorManagementHelper.hasEventMonitor(context, fromEventMonitorName)) {
                // The source activity has no event monitor
                throw new UnknownActivityException(fromActivity);
            }

            // Unfinished jobs on both activities are stopped before their crawl resources are
            // acquired, so no running job holds them.
            crawlJobsSvc.stopUncompletedCrawlJobs(tenant, fromActivity);
            crawlJobsSvc.stopUncompletedCrawlJobs(tenant, toActivity);

            // Get previously cached activity information and make sure a crawling is not in progress
            ActivityServices from = getOrCreateActivityServices(fromActivity);
            ActivityServices to = getOrCreateActivityServices(toActivity);

            // A resource is acquired only when the tenant is registered under that activity;
            // otherwise the variable stays null and no release happens.
            AcquiredCrawlResource acquiredCrawlResourceFrom = null;
            if (from.getTenantRegistryService().isTenantRegistered(tenant)) {
                acquiredCrawlResourceFrom = from.getTenantRegistryService().acquireCrawlResource(id + "_moveCrawlResources", tenant);
            }

            // The nested finally blocks release the destination resource first and the source
            // resource last, the reverse of acquisition.
            try {
                AcquiredCrawlResource acquiredCrawlResourceTo = null;
                if (to.getTenantRegistryService().isTenantRegistered(tenant)) {
                    acquiredCrawlResourceTo = to.getTenantRegistryService().acquireCrawlResource(id + "_moveCrawlResources", tenant);
                }

                String toEventMonitorName = getEventMonitorName(toActivity);
                // For example, a destination monitor named M is parked as M.bak while the source
                // monitor takes the name M.
                String toEventMonitorBackupName = toEventMonitorName + ".bak";
                // Tells the outer catch whether the source monitor was already renamed and must be
                // renamed back.
                boolean eventMonitorMoved = false;
                try {

                    // Move/rename event monitor if exists
                    if (EventMonitorManagementHelper.hasEventMonitor(context, fromEventMonitorName)) {

                        // Step 1: backup destination event monitor if exists
                        // Step 2: move event monitor
                        // Step 3: remove backup, once the datasets are moved

                        // Backup destination event monitor if exists
                        try {
                            // A failed backup throws before any rename has happened.
                            // eventMonitorMoved is still false, so the outer catch only rethrows.
                            if (EventMonitorManagementHelper.hasEventMonitor(context, toEventMonitorName)) {
                                EventMonitorManagementHelper.rename(context, toEventMonitorName, toEventMonitorBackupName);
                            }
                        } catch (Exception e) {
                            throw new RuntimeException("An error happened while creating event monitor '" +
                                    toEventMonitorName + "' backup: '" + e.getMessage() + "'", e);
                        }

                        // Move event monitor
                        try {
                            // If this rename fails, the parked backup is renamed back to the
                            // destination name before the error is raised.
                            EventMonitorManagementHelper.rename(context, fromEventMonitorName, toEventMonitorName);
                        } catch (Exception e) {

                            // Rollback: restore destination event monitor backup if exists
                            try {
                                if (EventMonitorManagementHelper.hasEventMonitor(context, toEventMonitorBackupName)) {
                                    EventMonitorManagementHelper.rename(context, toEventMonitorBackupName, toEventMonitorName);
                                }
                            } catch (Exception e2) {
                                LOGGER.error("Rollback of event monitor move failed: '{}'", e2.getMessage(), e2);
                                // When both the move and its rollback fail, the rollback error is
                                // only logged and the original move error is the cause of the
                                // thrown exception.
                                throw new RuntimeException("An error happened while renaming event monitor '" +
                                        fromEventMonitorName + "' to '" + toEventMonitorName + "' and rollback failed: '" +
                                        e.getMessage() + "'", e);
                            }

                            throw new RuntimeException("An error happened while renaming event monitor '" +
                                    fromEventMonitorName + "' to '" + toEventMonitorName + "', but we rollbacked: '" +
                                    e.getMessage() + "'", e);
                        }
                        // Set only after the rename succeeds, so a later failure in the dataset
                        // step knows to undo it.
                        eventMonitorMoved = true;
                    }

                    Path datasetsDirFrom = crawlerEnvironment.getDataSetsRootDirPath().resolve(fromActivity);
                    // When the source has no datasets directory, the dataset step is skipped and
                    // only the event monitor move applies.
                    if (Files.exists(datasetsDirFrom)) {

                        // atomic move
                        Path dataSetsBackupDir = Files.createTempDirectory(crawlerEnvironment.getDataSetsRootDirPath(), ".er-crawler.bak");
                        Path datasetsDirTo = crawlerEnvironment.getDataSetsRootDirPath().resolve(toActivity);
                        // For example, root/sales would be backed up as <tempdir>/sales.
                        Path datasetsDirToBackup = dataSetsBackupDir.resolve(datasetsDirTo.getFileName());

                        // Backup destination datasets if exists
                        if (Files.exists(datasetsDirTo)) {
                            try {
                                // Any existing destination datasets are moved out of the way
                                // first, because the atomic move of the source onto an existing
                                // target can fail.
                                Files.move(datasetsDirTo, datasetsDirToBackup, StandardCopyOption.ATOMIC_MOVE);
                            } catch (Exception e) {
                                throw new RuntimeException("An error happened while creating datasets '" +
                                        datasetsDirTo.toAbsolutePath() + "' backup: '" + e.getMessage() + "'", e);
                            }
                        }

                        // Move datasets
                        try {
                            // On failure, the destination backup is restored before throwing. The
                            // outer catch then renames the event monitor back.
                            Files.move(datasetsDirFrom, datasetsDirTo, StandardCopyOption.ATOMIC_MOVE);
                        } catch (Exception e) {

                            // Rollback: restore destination datasets backup if exists
                            if (Files.exists(datasetsDirToBackup)) {
                                try {
                                    Files.move(datasetsDirToBackup, datasetsDirTo, StandardCopyOption.ATOMIC_MOVE);
                                } catch (Exception e2) {
                                    LOGGER.error("Rollback of datasets move failed: '{}'", e2.getMessage(), e2);
                                    // When the restore also fails, its error is only logged and
                                    // the original move error becomes the cause.
                                    throw new RuntimeException("An error happened while moving datasets '" +
                                            datasetsDirFrom + "' to '" + datasetsDirTo + "' and rollback failed: '" +
                                            e.getMessage() + "'", e);
                                }
                            }

                            throw new RuntimeException("An error happened while moving datasets '" +
                                    datasetsDirFrom + "' to '" + datasetsDirTo + "', but we rollbacked: '" +
                                    e.getMessage() + "'", e);
                        }

                        // Remove backup if exists
                        try {
                            // Failure to delete the backup is only logged, so the move still
                            // counts as successful.
                            if (Files.exists(datasetsDirToBackup)) {
                                FileUtils.deleteDirectory(datasetsDirToBackup.toFile());
                            }
                        } catch (Exception e) {
                            LOGGER.error("An error happened while removing datasets backup '{}': '{}'",
                                    datasetsDirToBackup, e.getMessage(), e);
                        }
                    }

                    // Remove event monitor backup if exists, once the datasets are moved
                    try {
                        // The monitor backup is deleted only after the datasets step, so a failure
                        // there can still restore the old destination monitor.
                        if (EventMonitorManagementHelper.hasEventMonitor(context, toEventMonitorBackupName)) {
                            EventMonitorManagementHelper.delete(context, toEventMonitorBackupName);
                        }
                    } catch (Exception e) {
                        LOGGER.error("An error happened while removing event monitor backup '{}': '{}'",
                                toEventMonitorBackupName, e.getMessage(), e);
                    }

                } catch (RuntimeException | IOException e) {

                    // Rollback: move the event monitor back and restore destination event monitor backup if exists
                    if (eventMonitorMoved) {
                        try {
                            // Renames the moved monitor back to its source name, then restores the
                            // parked destination monitor if one exists. Errors here are logged and
                            // the original exception still propagates.
                            EventMonitorManagementHelper.rename(context, toEventMonitorName, fromEventMonitorName);
                            if (EventMonitorManagementHelper.hasEventMonitor(context, toEventMonitorBackupName)) {
                                EventMonitorManagementHelper.rename(context, toEventMonitorBackupName, toEventMonitorName);
                            }
                        } catch (Exception e2) {
                            LOGGER.error("Rollback of event monitor move failed: '{}'", e2.getMessage(), e2);
                        }
                    }
                    // A rethrown IOException is then wrapped by the outer handler, which adds the
                    // activities and tenant to the message.
                    throw e;
                } finally {
                    if (acquiredCrawlResourceTo != null) {
                        acquiredCrawlResourceTo.release();
                    }
                }
            } finally {
                if (acquiredCrawlResourceFrom != null) {
                    acquiredCrawlResourceFrom.release();
                }
            }

        } catch (IOException | MatrixException e) {
            // The message names both activities and the tenant; the original exception is kept as
            // the cause.
            throw new RuntimeException("An error happened while moving crawl resources from activity '" +
                    fromActivity + "' to activity '" + toActivity + "' for tenant '" +
                    tenant + "': '" +
                    e.getMessage() + "'", e);

        } catch (InterruptedException e) {
            // Acquiring a crawl resource can be interrupted. The interrupt flag is restored before
            // the unchecked exception is thrown.
            Thread.currentThread().interrupt();
            throw new RuntimeException("interrupted", e);
        }
    }

    @Override
    public void deleteCrawlResources(String tenant, String activity) {
        requireNotNullOrEmpty(tenant, "tenant");
        requireNotNullOrEmpty(activity, "activity");

        // Unfinished jobs for the activity are stopped first, so acquiring the crawl resource does
        // not wait on a running job.
        crawlJobsSvc.stopUncompletedCrawlJobs(tenant, activity);

        // Get previously cached activity information and make sure a crawling is not in progress
        ActivityServices activityServices = getOrCreateActivityServices(activity);

        try {
            // Unlike moveCrawlResources, the resource is acquired even when the tenant is not
            // registered under the activity.
            AcquiredCrawlResource acquiredCrawlResource = activityServices.getTenantRegistryService().acquireCrawlResource(id + "_deleteCrawlResources", tenant);
            try {
                String eventMonitorName = getEventMonitorName(activity);

                // Delete event monitor
                try (TenantDatabaseContext context = crawlerEnvironment.getTenantDatabaseContextFactory().makeContext(tenant)) {
                    // If deleting the event monitor fails, an exception is thrown before the
                    // datasets are touched, and the resource is still released in the finally
                    // block.
                    EventMonitorManagementHelper.delete(context, eventMonitorName);
                } catch (MatrixException | IOException e) {
                    throw new RuntimeException("An error happened while deleting eventmonitor '" +
                            eventMonitorName + "' for tenant '" +
                            tenant + "': '" +
                            e.getMessage() + "'", e);
                }

                // Delete datasets
                Path datasetsDir = crawlerEnvironment.getDataSetsRootDirPath().resolve(activity);
                try {
                    // FileUtils.deleteDirectory returns without error when the directory does not
                    // exist, so an activity with no datasets still succeeds.
                    FileUtils.deleteDirectory(datasetsDir.toFile());
                } catch (IOException e) {
                    throw new RuntimeException("An error happened while deleting activity '" +
                            activity + "' datasets directory '" +
                            datasetsDir.toAbsolutePath() + "': '" +
                            e.getMessage() + "'", e);
                }
            } finally {
                // The resource is released on every path, including a failed event monitor or
                // datasets deletion.
                acquiredCrawlResource.release();
            }

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("interrupted", e);
        }
    }

    // ---------------------------------------------------- PUBLIC METHODS -------

    @Override
    public final String getEventMonitorName(String activity) {
        // Calling this creates the activity's services if they are absent, so it registers the
        // activity as a side effect.
        return getOrCreateActivityServices(activity).getEventMonitorName();
    }

    // ---------------------------------------------------- PRIVATE METHODS ------

    private final ActivityServices getOrCreateActivityServices(String activity) {
        // The assert is checked only when assertions are enabled; otherwise a null activity
        // reaches the map.
        assert activity != null;
        synchronized (activityServicesLock) {
            // computeIfAbsent under the lock guarantees one ActivityServices per activity name.
            // The constructor runs while the lock is held, so other activity lookups wait until it
            // finishes.
            return activityServices.computeIfAbsent(activity, a ->
                    new ActivityServices(a, id, crawlerEnvironment, crawlJobsSvc,
                            crawlerConfiguration.isComputeTenantStats()));
        }
    }

    private void assertNotClosed() {
        // Only a flag read, with no lock; a call that passes this check can still overlap with a
        // close() that starts just after.
        if (closed) {
            throw new IllegalStateException("closed");
        }
    }

    // ---------------------------------------------------- INNER CLASSES --------

    private class Metrics implements ICrawlerMetrics {
        /**
         * Each crawler has its own registry, so two crawlers in one JVM do not share metric names
         * within a registry.
         */
        private final MetricRegistry metrics = new MetricRegistry();

        /**
         * Reads recordDataLoaderSvc and crawlJobsSvc from the outer instance, so it must run after
         * both fields are assigned in the constructor.
         */
        public Metrics() {
            // Register the services' metric sets
            metrics.register(
                    ERCrawlerConstants.Crawler.Metric.RECORD_DATA_LOADER_SVC.getRegistryName(""),
                    getRecordDataLoaderServiceMetrics().asMetricSet());
            // MetricRegistry rejects a name that is already registered, so each service's metric
            // set is registered once per registry.
            metrics.register(
                    ERCrawlerConstants.Crawler.Metric.CRAWL_JOBS_SVC.getRegistryName(""),
                    getCrawlJobsServiceMetrics().asMetricSet());
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public MetricRegistry asMetricRegistry() {
            return metrics;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ICrawlJobsServiceMetrics getCrawlJobsServiceMetrics() {
            // Delegates to the live service metrics on each call rather than caching them.
            return crawlJobsSvc.getMetrics();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public IRecordDataLoaderServiceMetrics getRecordDataLoaderServiceMetrics() {
            // Delegates to the live loader metrics on each call rather than caching them.
            return recordDataLoaderSvc.getMetrics();
        }
    }
}
