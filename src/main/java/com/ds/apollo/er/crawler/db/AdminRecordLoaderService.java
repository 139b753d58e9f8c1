/*
 * Loads admin records for a tenant and triggers ownership-vector recomputation, sending the
 * instance methods' database work through one single-thread executor that the service owns. The
 * static loadAdminRecords works on a TenantDatabaseContext supplied by the caller: it builds an
 * AdminRecordLoader from the selectables and the date formatter, collects every record the loader
 * passes to its callback, and checks the count against the requested descriptions. The instance
 * overload looks up the tenant's context through the provider inside a task on that executor and
 * blocks for the result, so concurrent callers are served one at a time. updateOwnershipVectors
 * splits physical IDs into slices, queues one ACL-updating QueryTask per slice and waits for all
 * of them; close shuts the executor down once.
 */
package com.ds.apollo.er.crawler.db;

import static com.google.common.collect.Iterables.partition;
import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.toSet;

import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.query.QueryContext;
import com.ds.apollo.er.crawler.db.query.QueryHelper;
import com.ds.apollo.er.crawler.db.query.QueryTask;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.util.ExecutorServiceHelper;
import com.ds.apollo.er.crawler.util.LogUncaughtExceptionHandler;
import com.ds.apollo.er.crawler.util.MDCAwareCallable;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminRecordLoaderService implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdminRecordLoaderService.class);

    /**
     * Upper bound on physical IDs in one match-list where clause, also used as the query page
     * size; for example 600 IDs become slices of 256, 256 and 88, giving three QueryTasks.
     */
    private static final int MAX_PHYSICAL_ID_PER_QUERY = 256;

    private final ITenantDatabaseContextsProvider tenantDbContextsProvider;
    /**
     * A single worker thread named "AdminRecordLoaderService-N", so tasks queued by concurrent
     * callers run strictly one after another; uncaught exceptions on it go to the logger.
     */
    private final ExecutorService executorSvc;
    /**
     * When false, updateOwnershipVectors returns at once, before it validates any argument.
     */
    private final boolean enableOwnershipVectorsUpdates;

    /**
     * Guards the check-and-set of closed so only the first close call reaches the shutdown; closed
     * is volatile so assertNotClosed can read it without the lock.
     */
    private final Object closeLock = new Object();
    private volatile boolean closed = false;

    public AdminRecordLoaderService(ITenantDatabaseContextsProvider tenantDbContextsProvider, boolean enableOwnershipVectorsUpdates) {
        this.enableOwnershipVectorsUpdates = enableOwnershipVectorsUpdates;

        final ThreadFactoryBuilder tfb = new ThreadFactoryBuilder();
        tfb.setNameFormat("AdminRecordLoaderService-%d");
        tfb.setUncaughtExceptionHandler(new LogUncaughtExceptionHandler(LOGGER));

        this.tenantDbContextsProvider = requireNonNull(tenantDbContextsProvider, "tenantDbContextsProvider");
        this.executorSvc = Executors.newSingleThreadExecutor(tfb.build());

        LOGGER.info("Admin Record Loader service started [enableOwnershipVectorsUpdates='{}']", enableOwnershipVectorsUpdates);
    }

    @Override
    public void close() {
        synchronized (closeLock) {
            if (closed) {
                return;
            }
            closed = true;
        }
        // Runs outside the lock; any later close call has already returned because closed is true.
        ExecutorServiceHelper.shutdown(LOGGER, executorSvc, 0l, TimeUnit.SECONDS);
        LOGGER.info("Admin Record service stopped");
    }

    /**
     * Runs the loading of the specified admin records to the specified
     * {@code TenantDatabaseContext}.
     * <p>
     * <b>NOTE: caller must decide how and when close the specified
     * {@code TenantDatabaseContext}</b>
     *
     * @param outputDateTimeFormatter the target formatter for the dates to put
     * in the loaded records.
     */
    public static final List<Record> loadAdminRecords(final TenantDatabaseContext tenantDbContext,
            final RecordKind kind, final List<RecordDescription> descs, final SelectableSet selectableSet,
            final DateTimeFormatter outputDateTimeFormatter, final Optional<String> optTransactionId)
            throws MatrixException, IOException {
        requireNonNull(tenantDbContext, "tenantDbContext");
        requireNonNull(kind, "kind");
        requireNonNull(descs, "descs");
        requireNonNull(selectableSet, "selectableSet");
        requireNonNull(outputDateTimeFormatter, "outputDateTimeFormatter");
        requireNonNull(optTransactionId, "optTransactionId");

        // Empty input returns before the kind check, so even an unsupported kind yields an empty
        // list rather than an exception.
        if (descs.isEmpty()) {
            return Collections.emptyList();
        }

        // Only admin kinds that are not dependent are accepted.
        if (!kind.isAdmin() || kind.isDependent()) {
            throw new UnsupportedOperationException(kind.toString());
        }

        // Duplicate ids collapse in the set, but the size check below still compares against
        // descs.size(); for example descs with ids a, a, b give {a, b}, while the expected count
        // stays 3.
        final Set<String> uuids = descs.stream().map(d -> d.getId()).collect(toSet());

        final AdminRecordLoader.Builder recordLoaderBuilder = new AdminRecordLoader.Builder();
        recordLoaderBuilder.withSelectStmts(selectableSet.getSelectables());
        recordLoaderBuilder.withOutputDateTimeFormatter(outputDateTimeFormatter);
        final AdminRecordLoader recordLoader = recordLoaderBuilder.build(kind);

        final List<Record> records = new ArrayList<Record>(uuids.size());

        // The callback may be called once or several times; each call appends its records in order
        // to the local list, which is returned only after load finishes.
        recordLoader.load(tenantDbContext, uuids, optTransactionId, adminRecords -> {
            for (final Record record : adminRecords) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Loaded '{}'", record.toString());
                }
                records.add(record);
            }
        });

        // A shortfall or excess fails the whole call instead of returning partial data; for
        // example 5 descriptions with 4 loaded records give expected='5', loaded='4'.
        if (records.size() != descs.size()) {
            throw new RuntimeException("Invalid number of loaded data returned, please ensure you are trying to load the correct identifiers "
                    + "[expected='" + descs.size() + "', loaded='" + records.size() + "']");
        }

        return Collections.unmodifiableList(records);
    }

    public List<Record> loadAdminRecords(final String tenant, final RecordKind kind, final List<RecordDescription> descs,
            final SelectableSet selectableSet, final DateTimeFormatter outputDateTimeFormatter,
            final Optional<String> optTransactionId) throws MatrixException, IOException {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        requireNonNull(kind, "kind");
        requireNonNull(descs, "descs");
        requireNonNull(selectableSet, "selectableSet");
        requireNonNull(outputDateTimeFormatter, "outputDateTimeFormatter");
        requireNonNull(optTransactionId, "optTransactionId");

        // These checks repeat the static method's checks on the caller's thread, so bad input
        // fails before anything is queued.
        if (descs.isEmpty()) {
            return Collections.emptyList();
        }

        if (!kind.isAdmin() || kind.isDependent()) {
            throw new UnsupportedOperationException(kind.toString());
        }

        // Both the tenant context lookup and the load run on the worker thread; the caller blocks
        // on get below until that task finishes.
        final Future<List<Record>> records = executorSvc.submit(new MDCAwareCallable<List<Record>>() {
            @Override
            protected List<Record> _call() throws Exception {
                return loadAdminRecords(tenantDbContextsProvider.getTenantDatabaseContext(tenant), kind, descs, selectableSet, outputDateTimeFormatter,
                        optTransactionId);
            }
        });

        try {
            return records.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers further up; the submitted task is not
            // cancelled and may still run.
            Thread.currentThread().interrupt();
            throw new RuntimeException("interrupted");
        } catch (ExecutionException e) {
            // The ExecutionException wraps whatever the task threw, such as MatrixException,
            // IOException or the count-mismatch error, and keeps it as the cause.
            throw new RuntimeException("An error happened while loading admin records: '" + e.getMessage() + "'", e);
        }
    }

    /**
     * Only BUSINESS_OBJECT and CONNECTION kinds trigger queries; other kinds are ignored. The call
     * blocks until every slice has been processed.
     */
    public void updateOwnershipVectors(String tenant, RecordKind kind, List<String> physicalIDs) {
        if (!enableOwnershipVectorsUpdates) {
            return;
        }

        Strings.requireNotNullOrEmpty(tenant, "tenant");
        requireNonNull(kind, "kind");
        requireNonNull(physicalIDs, "physicalIds");

        if (physicalIDs.isEmpty()) {
            return;
        }

        // Reached only after the feature flag and the empty-list check, so a closed service still
        // accepts disabled or empty calls.
        assertNotClosed();

        switch (kind) {
        case BUSINESS_OBJECT:
        case CONNECTION:
            List<QueryTask> tasks = new ArrayList<>();

            // Guava's partition yields consecutive sublists of at most MAX_PHYSICAL_ID_PER_QUERY
            // IDs, in input order.
            for (List<String> slicedPhysicalIDs : partition(physicalIDs, MAX_PHYSICAL_ID_PER_QUERY)) {
                QueryContext.Builder queryContextBuilder = new QueryContext.Builder();
                queryContextBuilder.withQueryPageSize(MAX_PHYSICAL_ID_PER_QUERY);
                queryContextBuilder.withUpdateACL(true);
                queryContextBuilder
                        .withQueryWhereClause(QueryHelper.generateWhereExpressionWithMatchListForPhysicalIDs(slicedPhysicalIDs));

                // No result handler is passed; the only output used is each task's completion, as
                // the returned counts are discarded below.
                QueryTask task = new QueryTask(LOGGER, tenantDbContextsProvider, queryContextBuilder.build(tenant, kind), null);
                tasks.add(task);
            }

            try {
                // invokeAll returns only after every task has completed, and on the single worker
                // thread they run one after another.
                final List<Future<Long>> futures = executorSvc.invokeAll(tasks);

                // The first failed slice raises a RuntimeException, but by then all slices have
                // already run because invokeAll waited for all of them.
                for (Future<Long> future : futures) {
                    try {
                        future.get();
                    } catch (ExecutionException e) {
                        throw new RuntimeException("An error happened while computing ownership vectors: '" + e.getMessage() + "'", e);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("interrupted", e);
            }
            break;
        default:
            // do nothing
        }
    }

    private void assertNotClosed() {
        if (closed) {
            throw new IllegalStateException("closed");
        }
    }

}
