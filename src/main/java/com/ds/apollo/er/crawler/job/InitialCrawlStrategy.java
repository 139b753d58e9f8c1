/*
 * Runs an initial crawl for each tenant in two phases. First it builds, or reuses, an on-disk data
 * set of record identifiers split into typed partitions. Then it feeds those partitions to the
 * tenant's crawl end point in priority order, deleting each partition once its records have been
 * crawled. An event monitor is created, or cleared if it already existed, before the build. After
 * the crawl the monitor gets the "initialized_crawl" property. Start and stop notifications and
 * the per-tenant status record the outcome of each tenant.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.CrawlActivity;
import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.ERCrawlerConstants.Crawler;
import com.ds.apollo.er.crawler.NotificationHelper;
import com.ds.apollo.er.crawler.bus.NotificationKind;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.BuildDataSetFromQueryTask;
import com.ds.apollo.er.crawler.db.CloseableDataSetPartitionRecordIterator;
import com.ds.apollo.er.crawler.db.CrawlErrorPartitionValueToIdentifierTransformer;
import com.ds.apollo.er.crawler.db.RecordDataLoaderService;
import com.ds.apollo.er.crawler.db.RecordPartitionValueToIdentifierTransformer;
import com.ds.apollo.er.crawler.db.event.EventMonitorManagementHelper;
import com.ds.apollo.er.crawler.db.event.IEventMonitorManager;
import com.ds.apollo.er.crawler.db.query.QueryContext;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextsTLCache;
import com.ds.apollo.er.crawler.dset.CrawlDataSet;
import com.ds.apollo.er.crawler.dset.CrawlDataSet.PartitionType;
import com.ds.apollo.er.crawler.dset.CrawlDataSets;
import com.ds.apollo.er.crawler.dset.PartitionHeader;
import com.ds.apollo.er.crawler.dset.PartitionWriterTLCache;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.job.status.MutableInitialCrawlStatus;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import matrix.util.MatrixException;

import org.slf4j.MDC;

public class InitialCrawlStrategy extends 
	AbstractCrawlStrategy<MutableInitialCrawlStatus> {
	
	/**
	 * Crawl order of partition types. crawlFromDataSet reads the ids of each type in this list
	 * order, so every INIT_0 partition is crawled before any INIT partition, and ERROR partitions
	 * come last.
	 */
	private static final List<PartitionType> PARTITION_TYPE_BY_PRIORITY = 
		Arrays.asList(
			PartitionType.INIT_0,
			PartitionType.INIT, 
			PartitionType.ERROR);
	
	/**
	 * Each of these kinds is built on its own into INIT_0 partitions, so its records are crawled
	 * before the bulk INIT records. The loop over this EnumSet follows enum declaration order, not
	 * the order written here.
	 */
	private static final EnumSet<RecordKind> TOP_PRIORITY_RECORD_KINDS = EnumSet.of(
		RecordKind.CONNECTION_TYPE, 
		RecordKind.BUSINESS_OBJECT_TYPE, 
		RecordKind.INTERFACE_TYPE, 
		RecordKind.PATH_TYPE, 
		RecordKind.LINK_TYPE, 
		RecordKind.DIMENSION);
	
	//fields
	
	private final IEventMonitorManager eventMonitorManager;
	private final RecordDataLoaderService recordDataLoaderSvc;
	/**
	 * Names the monitor that is created or cleared before a build and that carries the
	 * "initialized_crawl" property after the crawl.
	 */
	private final String eventMonitorName;
	/**
	 * Parent directory of the per-tenant data sets; it is created, with its parents, on the first
	 * crawl that needs it.
	 */
	private final Path stateStorageDirPath;
	/**
	 * When true, an existing data set is deleted and rebuilt even if it was marked initialized.
	 */
	private final boolean resetState;
	/**
	 * Supplies the record kind filter, the per-kind where clause and the vault pattern used when
	 * building, and is printed by toString.
	 */
	private final CrawlFilters crawlFilters;

	/**
	 * Constructor
	 * @param eventMonitorManager
	 * @param recordDataLoaderSvc
	 * @param eventMonitorName
	 * @param stateStorageDirPath
	 * @param resetState
	 * @param crawlFilters
	 */
	public InitialCrawlStrategy(
			final IEventMonitorManager eventMonitorManager,
			final RecordDataLoaderService recordDataLoaderSvc,
			final String eventMonitorName, 
			final Path stateStorageDirPath, 
			final boolean resetState,
			final CrawlFilters crawlFilters) {
		super();
		// Every reference argument is required; resetState is a primitive, so it needs no check.
		this.eventMonitorManager = Objects.requireNonNull(eventMonitorManager, "eventMonitorManager");
		this.recordDataLoaderSvc = Objects.requireNonNull(recordDataLoaderSvc, "recordDataLoaderSvc");
		this.eventMonitorName = Objects.requireNonNull(eventMonitorName,"eventMonitorName");
		this.stateStorageDirPath = Objects.requireNonNull(stateStorageDirPath, "stateStoragePath");
		this.resetState = resetState;
		this.crawlFilters =  Objects.requireNonNull(crawlFilters, "crawlFilters");
	}
	
	/**
	 * Prints the scalar settings on one line, then the filters on the next lines, tab-indented,
	 * inside braces.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("InitialCrawlStrategy [");
		sb.append("eventMonitorName='");
		sb.append(this.eventMonitorName);
		sb.append("', ");
		sb.append("resetState='");
		sb.append(this.resetState);
		sb.append("', ");
		sb.append("stateStorageDirPath='");
		sb.append(this.stateStorageDirPath);
		sb.append("']");
		sb.append(" {");
		sb.append(System.lineSeparator());
		sb.append(this.crawlFilters.asString("\t"));
		sb.append(System.lineSeparator());
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Only the creation time is set here; onCrawl sets the start and end times when the tenant is
	 * actually crawled.
	 */
	@Override
	protected MutableInitialCrawlStatus createCrawlStatus(
			String tenant, 
			long crawlCreationTimeInEpochMilli) {
		final MutableInitialCrawlStatus crawlStatus = new MutableInitialCrawlStatus(tenant);
		crawlStatus.setCrawlCreationTimeInEpochMilli(crawlCreationTimeInEpochMilli);
		return crawlStatus;
	}
	
	/**
	 * Tenants are crawled one after another on the calling thread. A failure in one tenant is
	 * rethrown, so the remaining tenants in the context are not crawled.
	 */
	@Override
	protected void onCrawl(final CrawlContext crawlContext) {
		// log all tenants to run on
		if(logger.isInfoEnabled()) {
			logger.info("{}", crawlContext.toString());
		}
		for(final TenantCrawlContext tenantContext : crawlContext.getContexts()) {
			
			// Tags every log line of this tenant's crawl; the outer finally removes the key so it
			// does not stick to later log lines of the thread.
			MDC.put("tenant", tenantContext.getTenant());
			try {
				final MutableInitialCrawlStatus crawlStatus = this.getCrawlStatus(tenantContext.getTenant());
				crawlStatus.setCrawlStartTimeInEpochMilli(Instant.now().toEpochMilli());
				
				try {
					
					NotificationHelper.sendStartCrawlNotificationMessage(
						crawlContext,
						tenantContext,
						CrawlActivity.INITIAL_CRAWL,
						""); // no payload
					
					// The tenant database contexts cache is closed when this block exits, before
					// the catch below runs. A failure while sending the SUCCESS notification, or
					// while closing, is therefore also reported as an ERROR stop.
					try(final TenantDatabaseContextsTLCache tenantDatabaseContextsTLCache = new TenantDatabaseContextsTLCache(this.recordDataLoaderSvc.getTenantDatabaseContextFactory())) {
						this.onCrawlTenant(
								crawlContext.getCrawlJobId(),
								tenantContext.getTenant(), 
								tenantDatabaseContextsTLCache,
								crawlContext.getCommonTaskService(),
								tenantContext.getCrawlEndPoint(),
								crawlStatus);
						
						NotificationHelper.sendStopCrawlNotificationMessage(
							crawlContext,
							tenantContext,
							CrawlActivity.INITIAL_CRAWL,
							NotificationKind.SUCCESS,
							""); // no payload
					}
					catch(final Throwable t) {
						// The error is stored in the status before notifying. A failure of the
						// notification itself is only logged, so the original throwable is the one
						// rethrown.
						crawlStatus.setExecutionError(t);
						try {
							NotificationHelper.sendStopCrawlNotificationMessage(
								crawlContext,
								tenantContext,
								CrawlActivity.INITIAL_CRAWL,
								NotificationKind.ERROR,
								Throwables.getStackTraceAsString(t));
						}
						catch(final Throwable tt) {
							logger.error("An error happened while sending `stopCrawl` notification message '{}'", tt.getMessage(), tt);
						}
						throw t;
					}
				}
				finally {
					// Set on success and on failure alike, so a status always has an end time once
					// its tenant was attempted.
					crawlStatus.setCrawlEndTimeInEpochMilli(Instant.now().toEpochMilli());
				}
			}
			finally {
				MDC.remove("tenant");
			}
		}
	}
	
	/** 
	 * crawl a single tenant
	 * @param tenant
	 * @param crawlEndPoint
	 * @param crawlStatus
	 */
	protected void onCrawlTenant(
			final String crawlJobId,
			final String tenant,
			final ITenantDatabaseContextsProvider tenantsDatabaseContextProvider,
			final ExecutorService commonTaskService,
			final ICrawlEndPoint crawlEndPoint,
			final MutableInitialCrawlStatus crawlStatus) {
		
		// The provider and executor are not checked here; they are used directly below.
		Objects.requireNonNull(tenant, "tenant");
		Objects.requireNonNull(crawlEndPoint, "crawlEndPoint");
		Objects.requireNonNull(crawlStatus, "crawlStatus");
		
		/*==============================================
		 * create state storage directory if needed
		 *==============================================*/
		if(Files.notExists(stateStorageDirPath)) {
			// Files.createDirectories also creates missing parents; an I/O failure aborts this
			// tenant with an unchecked exception.
			final String stateStorageDirPathStr = stateStorageDirPath.toAbsolutePath().toString();
			logger.debug("State storage directory '{}' does not exists, creating it...", stateStorageDirPathStr);
			try {
				Files.createDirectories(this.stateStorageDirPath);
				logger.debug("Created state storage directory '{}'", stateStorageDirPathStr);
			} catch (IOException e) {
				throw new RuntimeException("An error happened while creating Data Sets parent directory '" + this.stateStorageDirPath.toAbsolutePath().toString() + "': " + e.getMessage(), e);
			}
		}
		
		// Each tenant gets its own data set, keyed by "initial-crawl" and the tenant, under the
		// shared storage directory.
		final String dataSetId =  Crawler.DataSet.createFullyQualifiedDataSetId("initial-crawl", tenant);
		final CrawlDataSet crawlDataSet = new CrawlDataSet(this.stateStorageDirPath, dataSetId);
		// Chosen from resetState, root existence and the initialized marker: reset with an
		// existing root means delete and build; a missing root means build; an initialized root
		// without reset means reuse; an uninitialized root means delete and rebuild. Reset with a
		// missing root therefore simply builds.
		final boolean buildBySelf;
		
		// the data set found but the 'reset' flag is set
		if (this.resetState && Files.exists(crawlDataSet.getRootPath())) {
			logger.warn("Data set '{}' will be overwritten", dataSetId);
			// clear data set
			this.deleteDataSet(crawlDataSet);
			buildBySelf = true;
		}
		else {
			
			final String crawlDataSetRootPathStr = crawlDataSet.getRootPath().toAbsolutePath().toString();
			
			if (Files.notExists(crawlDataSet.getRootPath())) {
				logger.info("Data set root path '{}' does not exist, let's build it", crawlDataSetRootPathStr);
				
				buildBySelf = true;
			} 
			
			// In this case the data set has been successfully built
			else if (crawlDataSet.isInitialized()) {
				logger.debug(
						"Data set root path '{}' found & marked as initialized, "
						+ "but reset flag not set, "
						+ "skip build of data set", 
						crawlDataSetRootPathStr);
				// A reused data set still holds only the partitions that an earlier crawl did not
				// delete, so the crawl below resumes with what remains.
				buildBySelf = false;
			}
			
			// in case the data set is not completely built
			else {
				logger.info("Data set root path '{}' found, reset flag not set, but data set not marked as initialized so let's re-build it",
						crawlDataSetRootPathStr);

				// clear data set
				this.deleteDataSet(crawlDataSet);
				buildBySelf = true;
			}
		}
		
		if(buildBySelf) {
			
			
			// Any failure in this block deletes the partly built data set, so the next run takes
			// the "root does not exist" path instead of trusting incomplete partitions.
			try {
				
				// get database context of the tenant 
				final TenantDatabaseContext tenantDatabaseContext = 
					tenantsDatabaseContextProvider.getTenantDatabaseContext(tenant);
				
				// get or create event monitor
				boolean createdEventMonitor = 
					this.eventMonitorManager.createEventMonitor(
							tenantDatabaseContext, 
							this.eventMonitorName, 
							Crawler.EventMonitor.SUPPORTED_EVENT_TYPES);
				
				// when event monitor has already been declared we must reset its state
				if(!createdEventMonitor) {
					// clear monitor records and the initialized property
					EventMonitorManagementHelper.clear(tenantDatabaseContext, this.eventMonitorName);
					// An existing monitor loses its recorded events and its "initialized_crawl"
					// property, so it is not marked initialized again until the crawl below
					// finishes.
					EventMonitorManagementHelper.removeProperty(tenantDatabaseContext, 
							this.eventMonitorName, 
							"initialized_crawl");
				}
				
				logger.info(
						"Start build of data set '{}' [targetDir='{}']", 
						crawlDataSet.getId(), 
						crawlDataSet.getRootPath().toAbsolutePath().toString());
				
				/*==============================================
				 * build data set
				 *==============================================*/
				final long before= System.nanoTime();
				
				// The default set is cloned because the removals below would otherwise alter the
				// shared constant.
				final EnumSet<RecordKind> recordKinds = 
					this.crawlFilters.getRecordKindFilters().orElse(Crawler.QUERYABLE_RECORD_KINDS.clone());

				// remove record kinds that are not queryable
				final Iterator<RecordKind> recordKindsIte = recordKinds.iterator();
				// Drops requested kinds that cannot be queried; for example, a filter of
				// ACCESS_LIST plus a non-queryable kind leaves only ACCESS_LIST.
				while(recordKindsIte.hasNext()) {
					final RecordKind rk = recordKindsIte.next();
					if(!Crawler.QUERYABLE_RECORD_KINDS.contains(rk)) {
						logger.debug("Ignore record kind '{}': not queryable", rk);
						recordKindsIte.remove();
					}
				}
				
				/*
				 * process access list records first
				 */
				if(recordKinds.remove(RecordKind.ACCESS_LIST)) {
					// ACCESS_LIST is built first, and alone. Because it lands in INIT and not
					// INIT_0, it is still crawled after the top-priority kinds.
					this.buildDataSetPartitionsForRecordKinds(
						crawlDataSet,
						tenantsDatabaseContextProvider,
						crawlJobId, 
						tenantDatabaseContext, 
						commonTaskService,
						EnumSet.of(RecordKind.ACCESS_LIST),
						PartitionType.INIT); // also into INIT partitions
				}
				
				/*
				 * process top-order record kinds
				 */
				for(final RecordKind rk : TOP_PRIORITY_RECORD_KINDS) {
					// remove returns false for kinds absent from the filtered set, so only
					// requested top-priority kinds are built, each in its own call.
					if(recordKinds.remove(rk)) {
						this.buildDataSetPartitionsForRecordKinds(
							crawlDataSet, 
							tenantsDatabaseContextProvider,
							crawlJobId,
							tenantDatabaseContext, 
							commonTaskService, 
							EnumSet.of(rk), 
							PartitionType.INIT_0);
					}
				}
				
				/*
				 * process remaining kinds
				 */
				if(!recordKinds.isEmpty()) {
					// All remaining kinds share one call, so their queries run concurrently and
					// write into the same INIT partitions.
					this.buildDataSetPartitionsForRecordKinds(
						crawlDataSet,
						tenantsDatabaseContextProvider,
						crawlJobId,
						tenantDatabaseContext,
						commonTaskService,
						recordKinds,
						PartitionType.INIT);
				}
				
				logger.info(
					"Built data set '{}' in '{}' [dir='{}']", 
					crawlDataSet.getId(), 
					Strings.nanosecondsToString(System.nanoTime() - before),
					crawlDataSet.getRootPath().toAbsolutePath().toString());
				
				// mark data set build is ok
				if(!crawlDataSet.markAsInitialized()) {
					// The marker is written only after every build call returned normally; the
					// next run checks it to decide between reusing and rebuilding.
					logger.warn("Suspicious: data set '{}' ready marker was already present", crawlDataSet.getId());
				}
				
				
			}
			
			/*
			 * in case an error happened during build data set, clean it to help next
			 * successful attempts 
			 */
			catch (RuntimeException | ExecutionException | IOException | MatrixException e) {
					// If the cleanup also fails, the thrown exception carries the cleanup error as
					// its cause, and the build error only appears in this log line.
					logger.error("An error happened while building data set, removing data set...", e);
					try {
						CrawlDataSets.delete(logger, crawlDataSet);
					} 
					catch(Exception ee) {
						throw new RuntimeException(
							"An error happened while building data set '" + 
							crawlDataSet.getId() + "', "
							+ "and another one happened while trying to clean it: "
							+ "please, delete it manually or overwrite it on the next run: " + ee.getMessage(), ee);
					}
					throw new RuntimeException("An error happened while building data set '" + crawlDataSet.getId() + "': " + e.getMessage(), e);
			}
		}
		
		try {
			// Runs both for a freshly built data set and for a reused one.
			this.crawlFromDataSet(
					crawlDataSet,
					crawlJobId,
					tenant, 
					tenantsDatabaseContextProvider,
					crawlEndPoint,
					crawlStatus);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		try {
			// get database context of the tenant 
			final TenantDatabaseContext tenantDatabaseContext = 
				tenantsDatabaseContextProvider.getTenantDatabaseContext(tenant);

			// add property marking eventMonitor as initialized / operational.
			if(buildBySelf || !EventMonitorManagementHelper.hasProperty(tenantDatabaseContext, this.eventMonitorName, "initialized_crawl")) {
				// A reused data set skips the clearing above, so the property is written only if
				// missing. A fresh build removed the property earlier and always writes it again.
				EventMonitorManagementHelper.addProperty(tenantDatabaseContext, 
						this.eventMonitorName, 
						"initialized_crawl",
						"true");
			}
		} catch (MatrixException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Turns the checked I/O failure of a data set delete into an unchecked one carrying the data
	 * set id.
	 */
	private void deleteDataSet(final CrawlDataSet crawlDataSet) {
		try {
			CrawlDataSets.delete(logger, crawlDataSet);
		} 
		catch(IOException e) {
			throw new RuntimeException("An error happened while clearing the data set '" + crawlDataSet.getId() + "': " + e.getMessage(), e);
		}
	}
	
	/**
	 * Builds one query task per record kind and runs them all on the shared executor. The tasks
	 * share a thread-local cache of partition writers, each writer opening a string partition of
	 * destinationPartitionType with DATASET_PARTITION_MAX_VALUES. The cache is closed only after
	 * every task has finished.
	 */
	private void buildDataSetPartitionsForRecordKinds(
			final CrawlDataSet crawlDataSet,
			final ITenantDatabaseContextsProvider tenantsDatabaseContextProvider,
			final String crawlJobId,
			final TenantDatabaseContext tenantDatabaseContext, 
			final ExecutorService commonTaskService, 
			final EnumSet<RecordKind> recordKinds,
			final PartitionType destinationPartitionType)
					throws IOException, ExecutionException, MatrixException {
		
		// An empty set would submit no task and create no partition, so it is rejected as a caller
		// error.
		if (recordKinds == null || recordKinds.isEmpty()) {
			throw new IllegalArgumentException("recordKinds can't be null or empty");
		}
		
		try (
			final PartitionWriterTLCache mappedStringDataSetPartitionWriterTLCache = 
				new PartitionWriterTLCache<>(()-> {
					try {
						return crawlDataSet.openStringPartitionWriter(
							// for loaded records
							destinationPartitionType,
							CrawlerVariable.IntVariable.DATASET_PARTITION_MAX_VALUES.getValue());
					} catch (IOException e) {
						throw new RuntimeException();
					}
				})) {
			
			final List<BuildDataSetFromQueryTask> buildDataSetFromQueryTasks = new ArrayList<>();
			for(final RecordKind recordKind : recordKinds) {
				
				// The optional where clause is resolved per kind with the tenant's date formats,
				// and null means no clause. Only identifier select statements are queried, page by
				// page.
				final QueryContext qctx = 
					new QueryContext.Builder()
						.withQueryWhereClause(this.crawlFilters
							.getResolvedMqlWhereClause(
								tenantDatabaseContext.getDatabaseDateFormat(),
								tenantDatabaseContext.getGenericDatabaseDateFormat(),
								recordKind)
							.orElse(null))
						.withVaultPattern(this.crawlFilters.getVaultPattern())
						.withQuerySelectStmts(Crawler.getIdQuerySelectStmts(recordKind))
						.withQueryPageSize(CrawlerVariable.IntVariable.ID_QUERY_PAGE_SIZE.getValue())
						.build(tenantDatabaseContext.getTenant(), recordKind);
				
				buildDataSetFromQueryTasks.add(new BuildDataSetFromQueryTask(
					logger,
					tenantsDatabaseContextProvider,
					qctx, 
					mappedStringDataSetPartitionWriterTLCache));
			}
			
			// invokeAll waits for every task. get() then rethrows the first failure in submission
			// order as an ExecutionException, which the build catch handles.
			for(Future<?> future : commonTaskService.invokeAll(buildDataSetFromQueryTasks)) {
				future.get();
			}
			
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the unchecked exception is raised, so callers
			// can still see it.
			Thread.currentThread().interrupt();
			throw new RuntimeException("interrupted", e);
		}
	}
	
	private void crawlFromDataSet(
			final CrawlDataSet crawlDataSet, 
			final String crawlJobId,
			final String tenant,
			final ITenantDatabaseContextsProvider tenantsDatabaseContextProvider,
			final ICrawlEndPoint crawlEndPoint,
			final MutableInitialCrawlStatus crawlStatus) throws IOException {
		
		final Thread thread = Thread.currentThread();
		
		final long before= System.nanoTime();
		logger.info(
				"Start crawl of data set '{}' [dir='{}']", 
				crawlDataSet.getId(), 
				crawlDataSet.getRootPath().toAbsolutePath().toString());
		
		// The insertion order keeps the type priority, and within each type the comparator order;
		// each id is kept once.
		final LinkedHashSet<String> partitionIdsToProcess = new LinkedHashSet<>();
		for(PartitionType partitionType : PARTITION_TYPE_BY_PRIORITY) {
			
			partitionIdsToProcess.addAll(crawlDataSet.readPartitionIds(
					EnumSet.of(partitionType),
					
					// prioritize partitions with more values to process, 
					// use creation time as tie breaker
					new Comparator<PartitionHeader>() {
						@Override
						public int compare(PartitionHeader o1, PartitionHeader o2) {
							// Larger partitions first, older first on ties. For example,
							// partitions holding 500 and 1200 values come out 1200 then 500; two
							// with 800 values come out in increasing creation timestamp.
							final int valueLengthCmp = Integer.compare(o1.getNbDataValues(), o2.getNbDataValues());
							if(valueLengthCmp == 0) {
								return Long.compare(o1.getCreationTimestamp(), o2.getCreationTimestamp());
							}
							else {
								// negate -> larger partition to process goes first
								return -valueLengthCmp;
							}
						}
					}));
		}
		
		// no partition to crawl
		if(partitionIdsToProcess.isEmpty()) {
			logger.info("Crawl done ! No crawlable partitions available in data set '{}'", crawlDataSet.getId());
			return;
		}
		
		/*=================================
		 * status configuration
		 *=================================*/
		
		// nb partitions to crawl
		crawlStatus.setNbPartitions(partitionIdsToProcess.size());
		
		// wrapper to add statistics about processing
		final InitialCrawlEventListener initialCrawlEventListener = 
				new InitialCrawlEventListener(crawlStatus);
		
		for(final String partitionId : partitionIdsToProcess) {
			
			// Interruption is only checked between partitions; a partition already started runs to
			// its end.
			if(thread.isInterrupted()) {
				logger.warn("Crawl interrupted");
				throw new RuntimeException("Crawl of data set '" + crawlDataSet.getId() + "' interrupted");
			}
			
			final long beforePart= System.nanoTime();
			
			// The stored type decides which reader and value transformer
			// createDataSetPartitionRecordIterator uses.
			final PartitionType partitionType = crawlDataSet.getPartitionType(partitionId);
			
			// The iterator and the partition builder are both closed at the end of each partition,
			// after the finally block below has unregistered them.
			try(final CloseableDataSetPartitionRecordIterator<?> iterator = 
					this.createDataSetPartitionRecordIterator(
							crawlJobId,
							tenantsDatabaseContextProvider.getTenantDatabaseContext(tenant),
							crawlDataSet, 
							partitionId, 
							partitionType);
				final InitialCrawlStatePartitionsBuilder partitionBuilder = 
						new InitialCrawlStatePartitionsBuilder(logger, crawlDataSet)) {
				
				// push crawl events to the partition builder
				crawlEndPoint.registerEventListener(partitionBuilder);
				// The partition builder receives events from both the end point and the iterator,
				// while the statistics listener only receives iterator events.
				iterator.registerEventListener(partitionBuilder);
				
				// add crawl listener for statistics
				iterator.registerEventListener(initialCrawlEventListener);
				
				// read partition header
				final PartitionHeader partitionHeader = crawlDataSet.readPartitionHeader(partitionId);
				
				// declare the last processed partition in the current crawl
				// status for further statistics.
				crawlStatus.startPartitionProcessing(partitionHeader.getNbDataValues());
				
				// The finally resets the per-partition statistics and detaches all three
				// registrations even when crawling fails, so no listener outlives its partition.
				try {
					logger.info(
						"Process records from partition '{}' ({}/{}) of type '{}' of data set '{}' [partitionSize='{}']",
						partitionId, crawlStatus.getNbProcessedPartitions() + 1, 
						crawlStatus.getNbPartitions(), 
						partitionHeader.getType(), 
						crawlDataSet.getId(), 
						crawlStatus.getNbRecordsBeingProcessedPartition());
					
					crawlRecords(tenant, crawlEndPoint, iterator);
					
					// The +1 gives the 1-based position of the current partition, read before
					// endPartitionProcessing, e.g. "1/4" for the first of four.
					logger.info(
						"Processed partition '{}' ({}/{}) of data set '{}' in '{}'{}\t"
						+ "Record: totalLoaded='{}', totalDependentLoaded='{}', totalLoadFailures='{}'", 
						partitionId, 
						crawlStatus.getNbProcessedPartitions() + 1, 
						crawlStatus.getNbPartitions(),
						crawlDataSet.getId(), 
						Strings.nanosecondsToString(System.nanoTime() - beforePart),
						System.lineSeparator(),
						crawlStatus.getNbLoadedRecordsBeingProcessedPartition(),
						crawlStatus.getNbLoadedDependentRecordsBeingProcessedPartition(),
						crawlStatus.getNbLoadFailureBeingProcessedPartition());
				}
				finally {
					// reset statistics about last processed partition
					crawlStatus.endPartitionProcessing();
					
					// remove listeners
					iterator.unregisterEventListener(initialCrawlEventListener);
					iterator.unregisterEventListener(partitionBuilder);
					crawlEndPoint.unregisterEventListener(partitionBuilder);
				}
			}
			
			// delete partition when all data have been crawled
			crawlDataSet.deletePartition(partitionId);
			// Reached only when the partition's records were crawled without an exception. A
			// failing partition stays on disk and is crawled again when a later run reuses the
			// data set.
			logger.info("Deleted processed partition '{}' of data set '{}'", partitionId, crawlDataSet.getId());
		}
		
		// Totals come from the status, which the statistics listener filled across all partitions.
		logger.info(
			"Crawl of data set '{}' done in '{}'{}\t"
			+ "Record: totalLoaded='{}', totalDependentLoaded='{}', totalLoadFailures='{}'", 
			crawlDataSet.getId(), 
			Strings.nanosecondsToString(System.nanoTime() - before),
			System.lineSeparator(),
			crawlStatus.getNbLoadedRecords(),
			crawlStatus.getNbLoadedDependentRecords(),
			crawlStatus.getNbLoadFailures());
	}
	
	/**
	 * String partitions of type INIT_0, INIT and SUCCESS map their values with
	 * RecordPartitionValueToIdentifierTransformer, and ERROR partitions use the error reader with
	 * CrawlErrorPartitionValueToIdentifierTransformer. Both iterators use RECORDS_PROMISE_SIZE,
	 * and any other type throws with its id.
	 */
	private CloseableDataSetPartitionRecordIterator<?> createDataSetPartitionRecordIterator(
			final String crawlJobId,
			final TenantDatabaseContext tenantDatabaseContext, 
			final CrawlDataSet crawlDataSet, 
			final String partitionId,
			final PartitionType partitionType) throws IOException {
		
		switch(partitionType) {
		case INIT_0: 
		case INIT: 
		case SUCCESS: // successfully processed partitions are not expected here
			
			return new CloseableDataSetPartitionRecordIterator<>(
					logger,
					crawlJobId,
					tenantDatabaseContext.getTenant(),
					crawlDataSet.readStringPartition(partitionType, partitionId),
					new RecordPartitionValueToIdentifierTransformer(),
					this.recordDataLoaderSvc,
					CrawlerVariable.IntVariable.RECORDS_PROMISE_SIZE.getValue());
		
		case ERROR:
			
			return new CloseableDataSetPartitionRecordIterator<>(
					logger,
					crawlJobId,
					tenantDatabaseContext.getTenant(),
					crawlDataSet.readErrorPartition(partitionType, partitionId),
					new CrawlErrorPartitionValueToIdentifierTransformer(),
					this.recordDataLoaderSvc,
					CrawlerVariable.IntVariable.RECORDS_PROMISE_SIZE.getValue());
			
		default: 
			throw new UnsupportedOperationException(partitionType.getId());
		}
		
	}
}
