/*
 * Loads the data of a batch of record descriptions for one tenant, choosing a loader by record
 * kind and turning any failure into a checked exception. load fetches the tenant's load context
 * and checks that a selectable set exists for the kind. Business objects and connections first get
 * their invalid ownership vectors updated, then are bulk loaded and turned into Record objects.
 * Content, link, path and search-index kinds go to the content loader or record factory, and every
 * other kind goes to the admin record loader. The collaborators and output formatter are fixed at
 * construction and shared by all calls, and steps over 30 seconds are logged as warnings.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.annotation.concurrent.NotThreadSafe;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseLoadContextsProvider;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseLoadContext;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.base.Throwables;
import com.matrixone.jdl.bosSelectArraySt;
import com.matrixone.jdl.bosSelectObjectsDataSt;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
final class RecordDataLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecordDataLoader.class);

    /**
     * Kinds in this set are loaded through the static AdminRecordLoaderService.loadAdminRecords
     * with the tenant database context. Any other kind that reaches the default branch goes
     * through the instance service, keyed by tenant name.
     */
    private static final EnumSet<RecordKind> PARALLELIZABLE_ADMIN_RECORD_KINDS = EnumSet.of(
            RecordKind.POLICY,
            RecordKind.ATTRIBUTE,
            RecordKind.BUSINESS_OBJECT_TYPE,
            RecordKind.CONNECTION_TYPE,
            RecordKind.PATH_TYPE,
            RecordKind.LINK_TYPE,
            RecordKind.INTERFACE_TYPE,
            RecordKind.FORMAT,
            RecordKind.DIMENSION,
            RecordKind.PACKAGE,
            RecordKind.MODULE,
            RecordKind.BRANCH);

    private final ITenantDatabaseLoadContextsProvider dbLoadContextsProvider;
    private final AdminRecordLoaderService adminRecordLoaderSvc;
    private final SelectableSets selectableSets;
    private final DateTimeFormatter outputDateTimeFormatter;

    /**
     * Every argument is required: a null one fails at once with a NullPointerException naming the
     * parameter.
     */
    public RecordDataLoader(ITenantDatabaseLoadContextsProvider dbLoadContextsProvider, AdminRecordLoaderService adminRecordLoaderSvc, SelectableSets selectableSets,
            DateTimeFormatter outputDateTimeFormatter) {
        this.dbLoadContextsProvider = Objects.requireNonNull(dbLoadContextsProvider, "dbLoadContextsProvider");
        this.adminRecordLoaderSvc = Objects.requireNonNull(adminRecordLoaderSvc, "adminRecordLoaderSvc");
        this.selectableSets = Objects.requireNonNull(selectableSets, "selectableSets");
        this.outputDateTimeFormatter = Objects.requireNonNull(outputDateTimeFormatter, "outputDateTimeFormatter");
    }

    public DateTimeFormatter getOutputDateTimeFormatter() {
        return outputDateTimeFormatter;
    }

    public SelectableSets getSelectableSets() {
        return selectableSets;
    }

    /**
     * The load context lookup sits outside the try, so it runs even for empty input and its
     * exceptions are not wrapped. Null or empty descs returns an immutable empty list. Any
     * exception inside the try, including the missing-selectables case, is rethrown as
     * RecordDataLoaderException.
     */
    public List<Record> load(String tenantName, RecordKind descsKind, List<RecordDescription> descs, Optional<String> optTransactionId) throws RecordDataLoaderException {
        final TenantDatabaseLoadContext dbLoadCtx = dbLoadContextsProvider.getTenantDatabaseLoadContext(tenantName);
        if (descs == null || descs.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            // Check first if we have selectables to work with.
            final SelectableSet selectableSet = selectableSets.getSelectableSet(descsKind);
            // Thrown unchecked so the catch below rewraps it with the kind and descriptions.
            if (selectableSet == null) {
                throw new RuntimeException("No selectables available for '" + descsKind + "'");
            }
            switch (descsKind) {
            case BUSINESS_OBJECT:
            case CONNECTION: {
                final Instant outerStartInstant = Instant.now();
                // Only descriptions flagged as having invalid ownership vectors are passed, by
                // physical id, and the list may be empty. The update runs before the load below.
                adminRecordLoaderSvc.updateOwnershipVectors(tenantName, descsKind, descs.stream()
                        .filter(RecordDescription::hasInvalidOwnershipVectors)
                        .map(RecordDescription::getPhysicalId)
                        .collect(Collectors.toList()));
                // getSeconds truncates, so 30.9 s is not logged while 31 s is.
                final Duration updateDurationEstimate = Duration.between(outerStartInstant, Instant.now());
                if (updateDurationEstimate.getSeconds() > 30) {
                    LOGGER.warn("Update of ownership vectors took '{}' for the following records of kind '{}': '{}'",
                            Strings.nanosecondsToString(updateDurationEstimate.toNanos()), descsKind, getRecordDescIdsAsString(descs));
                }
                // The database date format's pattern string is turned into a java.time formatter.
                // It is used as the builder's input formatter, alongside outputDateTimeFormatter.
                return loadBusinessObjectsOrConnectionsRecords(descsKind, descs, dbLoadCtx,
                        DateTimeFormatter.ofPattern(dbLoadCtx.getDatabaseDateFormat().toPattern()), optTransactionId);
            }
            case CONNECTION_CONTENT:
            case BUSINESS_OBJECT_CONTENT:
            case PATH_CONTENT:
                // Ids are collected into a set, so duplicate ids are loaded once and the result
                // can be shorter than descs.
                return ContentRecordLoader.load(dbLoadCtx.getTenantDatabaseContext(), descsKind,
                        descs.stream().map(RecordDescription::getId).collect(Collectors.toSet()), selectableSet,
                        DateTimeFormatter.ofPattern(dbLoadCtx.getDatabaseDateFormat().toPattern()), outputDateTimeFormatter, optTransactionId);
            case LINK: {
                // Groups link ids by the part of the physical id before the first colon. For
                // example, "A:1" and "A:2" both fall under key "A". A description whose physical
                // id is null, has no colon, or starts with a colon (idx 0) is skipped and yields
                // no record.
                final Map<String, Set<String>> idsByPhysicalIds = new HashMap<>();
                for (final RecordDescription d : descs) {
                        final String physicalId = d.getPhysicalId();
                        if (physicalId != null) {
                            final int idx = physicalId.indexOf(":");
                            if (idx > 0) {
                                final String physicalIdFrom = physicalId.substring(0, idx);
                            final Set<String> ids = idsByPhysicalIds.computeIfAbsent(physicalIdFrom, k -> new HashSet<>());
                                ids.add(d.getId());
                            }
                    }
                }
                final List<Record> links = new ArrayList<>();
                // makeLinks is called once per source key. HashMap iteration order applies, so
                // links do not follow the order of descs.
                for (final Map.Entry<String, Set<String>> e : idsByPhysicalIds.entrySet()) {
                    links.addAll(RecordFactory.makeLinks(dbLoadCtx.getTenantDatabaseContext(), selectableSet, e.getKey(), e.getValue(), optTransactionId));
                }
                return Collections.unmodifiableList(links);
            }
            // Ids go through a set, so duplicates are loaded once.
            case PATH: {
                return RecordFactory.makePaths(dbLoadCtx.getTenantDatabaseContext(), selectableSet,
                        descs.stream().map(RecordDescription::getId).collect(Collectors.toSet()), optTransactionId);
            }
            // Search-index configs take no selectable set, though the null check above still
            // applies to this kind.
            case SEARCHINDEX_CONFIG: {
                return RecordFactory.makeSearchIndexConfigs(dbLoadCtx.getTenantDatabaseContext(),
                        descs.stream().map(RecordDescription::getId).collect(Collectors.toSet()), optTransactionId);
            }
            default:
                if (PARALLELIZABLE_ADMIN_RECORD_KINDS.contains(descsKind)) {
                    return AdminRecordLoaderService.loadAdminRecords(dbLoadCtx.getTenantDatabaseContext(), descsKind, descs, selectableSet, outputDateTimeFormatter,
                            optTransactionId);
                } else {
                    return adminRecordLoaderSvc.loadAdminRecords(tenantName, descsKind, descs, selectableSet, outputDateTimeFormatter, optTransactionId);
                }
            }
        } catch (final Exception e) {
            // Only the root cause is attached to the new exception, and its message feeds the
            // text. For kind PATH, ids "1" and "2" and cause message "x", the message is "Failed
            // to load data of kind 'PATH' for the following record(s): '1,2': 'x'".
            final Throwable cause = Throwables.getRootCause(e);
            final String recordDescsIdsStr = getRecordDescIdsAsString(descs);
            final StringBuilder msgSB = new StringBuilder();
            msgSB.append("Failed to load data of kind '");
            msgSB.append(descsKind.toString());
            msgSB.append("' for the following record(s): '");
            msgSB.append(recordDescsIdsStr);
            msgSB.append("': '");
            if (cause.getMessage() != null && !cause.getMessage().isEmpty()) {
                msgSB.append(cause.getMessage());
            } else {
                msgSB.append("Check mxtraces, no error message available");
            }
            msgSB.append("'");
            throw new RecordDataLoaderException(descsKind, descs, msgSB.toString(), cause);
        }
    }

    /**
     * Connections load in one call. Business objects whose type is in the ignored-history set are
     * loaded separately with loadBusinessObjects(descs, false), and their records are appended
     * after the rest. When that split happens, the output order differs from the order of descs.
     * Each batch must return exactly one row per description.
     */
    private List<Record> loadBusinessObjectsOrConnectionsRecords(RecordKind type, List<RecordDescription> descs, TenantDatabaseLoadContext dbCtx,
            DateTimeFormatter inputDateTimeFormatter, Optional<String> optTransactionId) throws Exception {
        final Instant outerStartInstant = Instant.now();
        bosSelectObjectsDataSt rawLoadedData;
        bosSelectObjectsDataSt rawHistoryLoadedData = null;

        if (type == RecordKind.BUSINESS_OBJECT) {
            List<RecordDescription> ignoreHistoryDescs = null;
            // Check to split.
            for (final RecordDescription d : descs) {
                if (ERCrawlerConstants.Crawler.BUSINESS_OBJECT_TYPES_IGNORED_HISTORY.contains(d.getType())) {
                    if (ignoreHistoryDescs == null) {
                        ignoreHistoryDescs = new ArrayList<>();
                    }
                    ignoreHistoryDescs.add(d);
                }
            }
            if (ignoreHistoryDescs != null) {
                // Works on a copy, so the caller's list is left unchanged. removeAll matches by
                // equals, so every equal entry is removed.
                final List<RecordDescription> withHistoryDescs = new ArrayList<>(descs);
                withHistoryDescs.removeAll(ignoreHistoryDescs);
                // If every description was split off, this still runs with an empty list and must
                // return zero rows.
                rawLoadedData = assertValidLoadedData(dbCtx.loadBusinessObjects(withHistoryDescs), withHistoryDescs);
                rawHistoryLoadedData = assertValidLoadedData(dbCtx.loadBusinessObjects(ignoreHistoryDescs, false), ignoreHistoryDescs);
            } else {
                rawLoadedData = assertValidLoadedData(dbCtx.loadBusinessObjects(descs), descs);
            }
        } else {
            rawLoadedData = assertValidLoadedData(dbCtx.loadConnections(descs), descs);
        }
        final Duration slowLoadingDurationEstimate = Duration.between(outerStartInstant, Instant.now());
        if (slowLoadingDurationEstimate.getSeconds() > 30) {
            LOGGER.warn("Loading data took '{}' for records of kind '{}' [ids='{}']",
                    Strings.nanosecondsToString(slowLoadingDurationEstimate.toNanos()), type, getRecordDescIdsAsString(descs));
        }
        final List<Record> records = loadBusinessObjectsOrConnectionsRecords(type, rawLoadedData, inputDateTimeFormatter, optTransactionId);
        if (rawHistoryLoadedData != null) {
            records.addAll(loadBusinessObjectsOrConnectionsRecords(type, rawHistoryLoadedData, inputDateTimeFormatter, optTransactionId));
        }
        return Collections.unmodifiableList(records);
    }

    /**
     * Turns each raw row into a Record, resolving its values against the shared
     * loadedData.objects.strings table. A single builder is reused and recycled after each build
     * so no state carries into the next row. The list is returned mutable so the caller can append
     * the history batch.
     */
    private final List<Record> loadBusinessObjectsOrConnectionsRecords(RecordKind type, bosSelectObjectsDataSt loadedData, DateTimeFormatter inputDateTimeFormatter,
            Optional<String> optTransactionId) {
        Objects.requireNonNull(loadedData, "loadedData");
        final Record.Builder recordBuilder = new Record.Builder(inputDateTimeFormatter, outputDateTimeFormatter);
        final List<Record> records = new ArrayList<>(loadedData.objects.list.length);
        for (final bosSelectArraySt rb : loadedData.objects.list) {
            recordBuilder.withKeyValues(rb, loadedData.objects.strings);
            final Record record = recordBuilder.build(type, optTransactionId);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Loaded '{}'", record.toString());
            }
            records.add(record);
            recordBuilder.recycle();
        }
        return records;
    }

    /**
     * Comma-joined ids, used in slow-load warnings and failure messages.
     */
    private static final String getRecordDescIdsAsString(Collection<RecordDescription> descs) {
        return descs.stream().map(RecordDescription::getId).collect(Collectors.joining(","));
    }

    /**
     * Rejects a result with a non-empty error message or a row count that differs from the number
     * of descriptions. For example, 3 descriptions and 2 rows throws with expected='3',
     * loaded='2'. The input is returned unchanged so calls can be chained.
     */
    private static final bosSelectObjectsDataSt assertValidLoadedData(bosSelectObjectsDataSt loadedData, List<RecordDescription> descs) {
        Objects.requireNonNull(loadedData, "loadedData");
        if (loadedData.errmsg != null && loadedData.errmsg.length() > 0) {
            throw new RuntimeException(loadedData.errmsg);
        }

        if (loadedData.objects.list.length != descs.size()) {
            throw new RuntimeException("Invalid number of loaded data returned, please ensure you are trying to load the correct identifier/type pairs [expected='"
                    + descs.size() + "', loaded='" + loadedData.objects.list.length + "']");
        }
        return loadedData;
    }

}
