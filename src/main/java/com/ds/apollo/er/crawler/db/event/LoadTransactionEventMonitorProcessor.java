/*
 * Scans event monitor events for one transaction, picked out by matching each event's CE stamp,
 * and reduces them to at most one put or delete record event per key in transactionEventsPerId,
 * where a higher sequence number replaces a lower one. Business object and relationship events are
 * keyed by physical id, admin resource events by their search index config identifier, and other
 * admin and MIB admin events by OID. The transaction event itself sets the expected event count
 * and the instant on the shared builder, and each matched event with a positive sequence number
 * raises the processed count. onObjectEvent keeps asking for events until the builder can build;
 * getLoadedTransaction then checks the counts, hands over the collected events and builds the
 * Transaction.
 */
package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.ERCrawlerConstants.Crawler.SearchIndexConfig;
import com.ds.apollo.er.crawler.annotation.concurrent.NotThreadSafe;
import com.ds.apollo.er.crawler.data.MIBHelper;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.util.Strings;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.ObjectEvent;
import matrix.db.ObjectWithSelect;
import matrix.util.MatrixException;

@NotThreadSafe
class LoadTransactionEventMonitorProcessor extends AbstractEventMonitorProcessor {

    /**
     * Compared with every event's CE stamp; events with another stamp record nothing, but they
     * still reach the keepLoading check at the end of onObjectEvent.
     */
    private final String transactionId;

    /**
     * Holds the expected and processed counts and the instant while loading; it receives the
     * collected events only in getLoadedTransaction.
     */
    private final Transaction.Builder transactionBuilder = new Transaction.Builder();

    /**
     * One event per key; each compute call keeps the existing entry when its sequence number is
     * greater than or equal to the new one, so on a tie the first event seen wins.
     */
    private final Map<String, ITransactionEvent> transactionEventsPerId = new HashMap<>();

    /**
     * Instant.from needs the parsed timestamp to resolve to an instant, so a pattern without zone
     * or offset makes the transaction event throw a DateTimeException.
     */
    private final DateTimeFormatter inputDateTimeFormatter;

    /**
     * Taken at construction, so the duration logged in onObjectEvent also counts any time before
     * the first event arrived.
     */
    private final Instant startLoadingInstant = Instant.now();

    public LoadTransactionEventMonitorProcessor(final String tenant,
            final String eventMonitorName,
            final String transactionId,
            final DateTimeFormatter inputDateTimeFormatter) {
        super(tenant, eventMonitorName, false);
        this.transactionId = Strings.requireNotNullOrEmpty(transactionId, "transactionId");
        this.inputDateTimeFormatter = Objects.requireNonNull(inputDateTimeFormatter, "inputDateTimeFormatter");
    }

    /**
     * Both count checks only log and never stop the build. For example, expected 10 and processed
     * 7 logs 3 missing events, while processed 12 against expected 10 logs the shared identifier
     * warning.
     */
    public Transaction getLoadedTransaction() {

        if (transactionBuilder.getProcessedEventsCount() > transactionBuilder.getExpectedEventsCount()) {
            logger.warn(
                    "Invalid processed events counts for transaction '{}' of tenant '{}' [processed='{}', expected='{}'] {{}\tProbably a transaction identifier being shared by multiple transactions{}}",
                    this.transactionId,
                    this.tenant,
                    transactionBuilder.getProcessedEventsCount(),
                    transactionBuilder.getExpectedEventsCount(),
                    System.lineSeparator(),
                    System.lineSeparator());

        } else if (transactionBuilder.getProcessedEventsCount() < transactionBuilder.getExpectedEventsCount()) {

            final int missingEvents = Math.abs(
                    transactionBuilder.getExpectedEventsCount() - transactionBuilder.getProcessedEventsCount());

            logger.warn(
                    "Failed to load '{}' events for transaction '{}' of tenant '{}' [processed='{}', expected='{}'] {{}\tProbably a corrupted event monitor{}}",
                    missingEvents,
                    this.transactionId,
                    this.tenant,
                    transactionBuilder.getProcessedEventsCount(),
                    transactionBuilder.getExpectedEventsCount(),
                    System.lineSeparator(),
                    System.lineSeparator());
        }

        // The map values go to the builder in HashMap iteration order, so any ordering has to come
        // from the builder or from the sequence numbers the events carry.
        transactionEventsPerId.values().forEach(te -> transactionBuilder.withEvent(te));
        return transactionBuilder.build(this.transactionId, this.tenant);
    }

    @Override
    protected void onDone(final Context context) {
        // nothing to do
    }

    @Override
    protected boolean onObjectEvent(final ObjectEvent objectEvent) {

        // getCEStamp is compared to transactionId through equals, so a null stamp does not match
        // and does not throw.
        if (this.transactionId.equals(objectEvent.getCEStamp())) {

            // The count covers every matched event with a positive sequence number, the
            // transaction event included, and it is raised before dispatch, so events that are
            // later skipped, such as MIB content or a BOOC event with an empty id, still count.
            if (objectEvent.getSequenceNumber() > 0) {
                this.transactionBuilder.increaseProcessedEventsCount();
            }

            try {

                // Only the listed type codes are turned into records; type 2 becomes a delete in
                // every handler and the other listed codes become puts. Codes not listed are
                // logged at debug only.
                switch (objectEvent.getEventType()) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 11:
                case 12:
                    // The kind checks run in this order, so an event that answers true to several
                    // of them goes to the first matching handler only.
                    if (objectEvent.isBusinessObjectEvent() || objectEvent.isRelationshipEvent()) {
                        processBOOCEvent(objectEvent);
                    } else if (objectEvent.isAdministrationObjectEvent()) {
                        processAdminEvent(objectEvent, this.transactionId);
                    } else if (objectEvent.isMIBAdministrationObjectEvent()) {
                        processMIBAdminEvent(objectEvent, this.transactionId);
                    } else if (objectEvent.isMIBContentEvent()) {
                        // MIB content events are ignored
                    }
                    break;
                case 10:
                    if (objectEvent.isTransactionEvent()) {
                        // The sequence number of the transaction event is taken as the number of
                        // events the transaction should contain.
                        this.transactionBuilder.withExpectedEventsCount(objectEvent.getSequenceNumber());
                        this.transactionBuilder.withTransactionInstant(Instant.from(
                                this.inputDateTimeFormatter.parse(objectEvent.getTimestamp())));
                    }
                    break;
                default:
                    if (logger.isDebugEnabled()) {
                        logger.debug("Ignore unsupported event type '{}'",
                                ObjectEvent.getEventType(objectEvent.getEventType()));
                    }
                }
            } catch (final MatrixException e) {
                // Wrapped as unchecked because onObjectEvent declares no checked exceptions; it
                // aborts the scan for every caller in the chain.
                throw new RuntimeException(e);
            }
        }

        // Evaluated for every event, matching or not, so loading stops on the first event after
        // the builder becomes buildable.
        final boolean keepLoading = !transactionBuilder.canBuild();

        if (!keepLoading) {
            final Duration d = Duration.between(startLoadingInstant, Instant.now());
            // Only whole seconds count: 29.9 seconds gives getSeconds 29 and no warning.
            if (d.getSeconds() >= 30L) {
                logger.warn("Loading of transaction events took '{}' [transactionId='{}']",
                        Strings.nanosecondsToString(d.toNanos()),
                        transactionId);
            }
        }

        return keepLoading;
    }

    /**
     * When ENABLE_MIB is off, the event is dropped after a debug log. Otherwise the details are
     * tokenized, and the first token selects BRANCH or MODULE. A record keyed by OID is then
     * stored, and for branches iteration details are merged in.
     */
    private void processMIBAdminEvent(
            final ObjectEvent objectEvent,
            final String transactionId) {

        if (!CrawlerVariable.BooleanVariable.ENABLE_MIB.getValue()) {

            if (logger.isDebugEnabled()) {
                logger.debug("MIB disabled - Ignore MIB admin event '{}' [transactionId='{}']",
                        ObjectEventHelper.createObjectEventDebugString(objectEvent), transactionId);
            }
            return;
        }

        // A null details string, or fewer than two tokens, makes the event a silent no-op.
        final String details = objectEvent.getDetails();

        if (details != null) {

            // Tokenize the details, keeping quoted values as single tokens
            final List<String> tokens = new ArrayList<>();

            // Tokens are split on whitespace and quotes are stripped: a "b c" d yields a, b c, d.
            // A pair of empty quotes yields an empty token, because group(1) is then empty rather
            // than null.
            final java.util.regex.Matcher m = ADMIN_EVENT_DETAILS_TOKENS_PATTERN.matcher(details);
            while (m.find()) {
                if (m.group(1) != null) {
                    tokens.add(m.group(1));
                } else {
                    tokens.add(m.group());
                }
            }

            if (tokens != null && !tokens.isEmpty() && tokens.size() >= 2) {

                final String adminTypName = tokens.get(0);

                // Only module and branch MIB admin types are supported
                final RecordKind recordKind = RECORD_KIND_PER_MQL_MIB_ADMIN_NAME.get(adminTypName);
                // Admin types outside the MIB map only produce a debug log.
                if (recordKind != null) {

                    String adminObjectId = null;
                    String adminObjectName = null;
                    IterationDetails iterationDetails = null;

                    switch (recordKind) {
                    case BRANCH:

                        // Branches are identified by their prefixed physical UUID
                        adminObjectId = objectEvent.getPhysicalId();
                        if (adminObjectId == null) {
                            throw new IllegalStateException(
                                    "Missing UUID: '" + ObjectEventHelper.createObjectEventDebugString(objectEvent)
                                    + "'");
                        }

                        adminObjectId = MIBHelper.prefixBranchUUID(adminObjectId);

                        adminObjectName = adminObjectId;

                        // Iteration details
                        final String iterationText;
                        final String moduleName;
                        final String branchName;

                        // Only basic event type 28 with at least four tokens carries iteration
                        // data, as token 1 branch, token 2 module, token 3 iteration; any other
                        // branch event leaves iterationDetails null.
                        if (objectEvent.getBasicEventType() == 28
                                && tokens.size() >= 4) {
                            iterationText = tokens.get(3);
                            moduleName = tokens.get(2);
                            branchName = tokens.get(1);
                        } else {
                            iterationText = null;
                            moduleName = null;
                            branchName = null;
                        }

                        // All three parts must be non-empty. "12" gives iteration 12, "-1" is
                        // parsed but ignored, and "x" logs a warning. In each failing case the
                        // event is still stored, with no iteration details.
                        if (moduleName != null && moduleName.length() > 0 && branchName != null
                                && branchName.length() > 0 && iterationText != null
                                && iterationText.length() > 0) {
                            try {
                                final int iteration = Integer.parseInt(iterationText);
                                if (iteration >= 0) {
                                    iterationDetails = new IterationDetails(moduleName, branchName, iteration);
                                    if (logger.isDebugEnabled()) {
                                        logger.debug(
                                                "Detected branch iteration details: module='{}', branch='{}', iteration='{}'",
                                                iterationDetails.getModule(),
                                                iterationDetails.getBranch(),
                                                iterationDetails.getIteration());
                                    }
                                }
                            } catch (final NumberFormatException e) {
                                logger.warn("Failed to parse iteration '{}': '{}'", iterationText, e.getMessage());
                            }
                        }
                        break;
                    case MODULE:
                    default:
                        // For modules the id is the OID, and the name is token 2 for basic event
                        // type 31 with at least three tokens, otherwise token 1.
                        adminObjectId = objectEvent.getOid();

                        if (objectEvent.getBasicEventType() == 31 && tokens.size() >= 3) {
                            adminObjectName = tokens.get(2);
                        } else {
                            adminObjectName = tokens.get(1);
                        }
                        break;
                    }

                    logger.trace("MIB Admin object event [type='{}', name='{}', transactionId='{}']", adminTypName,
                            adminObjectName, transactionId);

                    final String finalAdminObjectId = adminObjectId;

                    // Both branches key the map by OID, even for branches whose record id is the
                    // prefixed physical UUID.
                    if (objectEvent.getEventType() == 2) {

                        final String finalAdminObjectName = adminObjectName;

                        transactionEventsPerId.compute(objectEvent.getOid(), (k, existing) -> {
                            // Ignore current event is we found an more up to date one
                            if (existing != null && objectEvent.getSequenceNumber() <= existing.getSequenceNumber()) {
                                return existing;
                            }
                            return new DeleteRecordEvent(finalAdminObjectId,
                                    recordKind,
                                    finalAdminObjectName,
                                    objectEvent.getOid(),
                                    objectEvent.getSequenceNumber());
                        });
                    } else {

                        final IterationDetails finalIterationDetails = iterationDetails;
                        final String finalAdminObjectName = adminObjectName;

                        transactionEventsPerId.compute(objectEvent.getOid(), (k, existing) -> {

                            // A modify branch might not report the iteration details
                            final IterationDetails finalIterationDetails2;
                            // When this event carries no iteration details, any details already on
                            // a stored put are reused, so an update without them does not lose
                            // them.
                            if (finalIterationDetails == null && existing instanceof PutRecordEvent) {
                                finalIterationDetails2 = ((PutRecordEvent) existing).getIterationDetails();
                            } else {
                                finalIterationDetails2 = finalIterationDetails;
                            }

                            final ITransactionEvent r;
                            // Ignore current event is we found an more up to date one
                            if (existing != null && objectEvent.getSequenceNumber() <= existing.getSequenceNumber()) {
                                r = existing;
                            } else {
                                r = new PutRecordEvent(finalAdminObjectName,
                                        recordKind,
                                        recordKind.getERDataModelClassName(),
                                        finalAdminObjectId,
                                        objectEvent.getSequenceNumber());
                            }

                            // This runs even when the older stored put is kept, which updates that
                            // stored event in place. The lowest iteration wins: with 5 stored, an
                            // event with 3 sets 3, and one with 7 leaves 5. A stored delete is
                            // returned unchanged.
                            if (r instanceof PutRecordEvent) {
                                final PutRecordEvent pr = (PutRecordEvent) r;
                                final IterationDetails prd = pr.getIterationDetails();
                                if (finalIterationDetails2 != null && (prd == null
                                        || prd.getIteration() > finalIterationDetails2.getIteration())) {
                                    pr.setIterationDetails(finalIterationDetails2);
                                }
                            }
                            return r;
                        });
                    }
                } else {

                    logger.debug(
                            "Ignore unsupported MIB admin event type '{}' [transactionId='{}']",
                            adminTypName,
                            transactionId);
                }
            }
        }
    }

    /**
     * Holds only MODULE and BRANCH, keyed by the MQL command text of each.
     */
    private static final Map<String, RecordKind> RECORD_KIND_PER_MQL_MIB_ADMIN_NAME;

    static {
        final Map<String, RecordKind> tmp = new HashMap<>();
        tmp.put(RecordKind.MODULE.asMQLCmd(), RecordKind.MODULE);
        tmp.put(RecordKind.BRANCH.asMQLCmd(), RecordKind.BRANCH);
        RECORD_KIND_PER_MQL_MIB_ADMIN_NAME = Collections.unmodifiableMap(tmp);
    }

    private static final Map<String, RecordKind> RECORD_KIND_PER_MQL_ADMIN_NAME;

    /**
     * Builds a map of "MQL admin name" to the queryable admin {@link RecordKind}.
     */
    static {
        final Map<String, RecordKind> tmp = new HashMap<>();
        for (final RecordKind recordKind : RecordKind.values()) {
            // A kind whose checks or asMQLCmd throw is left out of the map instead of failing
            // class initialization.
            try {
                if (recordKind.isQueryable() && recordKind.isAdmin()) {
                    final String adminType = recordKind.asMQLCmd();
                    tmp.put(adminType, recordKind);
                }
            } catch (final Exception ex) {
                // Nothing to do
            }
        }
        RECORD_KIND_PER_MQL_ADMIN_NAME = Collections.unmodifiableMap(tmp);
    }

    /**
     * Admin type token that routes an event to the search index config path instead of the
     * RecordKind lookup.
     */
    private static final String RESOURCE_ADMIN_TYPE = "resource";

    private static final Map<String, SearchIndexConfig> SEARCH_INDEX_CONFIG_PER_RESOURCE_NAME;

    /**
     * This map allows accessing {@link SearchIndexConfig} from the name of the
     * actual admin resource.
     */
    static {
        final Map<String, SearchIndexConfig> tmp = new HashMap<>();
        for (final SearchIndexConfig config : SearchIndexConfig.values()) {
            // If two configs share a resource name, the later one in values() order replaces the
            // earlier.
            tmp.put(config.getResourceName(), config);
        }
        SEARCH_INDEX_CONFIG_PER_RESOURCE_NAME = Collections.unmodifiableMap(tmp);
    }

    /**
     * Admin "resource" events are mapped onto their {@link SearchIndexConfig};
     * other admin types are mapped onto their {@link RecordKind}.
     */
    private void processAdminEvent(
            final ObjectEvent objectEvent,
            final String transactionId) {

        final String details = objectEvent.getDetails();

        if (details != null) {

            final List<String> tokens = new ArrayList<>();

            final java.util.regex.Matcher m = ADMIN_EVENT_DETAILS_TOKENS_PATTERN.matcher(details);
            while (m.find()) {
                if (m.group(1) != null) {
                    tokens.add(m.group(1));
                } else {
                    tokens.add(m.group());
                }
            }

            if (tokens != null && !tokens.isEmpty() && tokens.size() >= 2) {

                final String adminType = tokens.get(0);

                // Some basic event types carry the admin name as the third token
                final String adminName;
                // Basic event type 19 with at least three tokens names the object in token 2;
                // every other case uses token 1.
                if (objectEvent.getBasicEventType() == 19 && tokens.size() >= 3) {
                    adminName = tokens.get(2);
                } else {
                    adminName = tokens.get(1);
                }

                logger.trace("Admin object event [type='{}', name='{}', transactionId='{}']", adminType, adminName,
                        transactionId);

                if (RESOURCE_ADMIN_TYPE.equals(adminType)) {

                    final SearchIndexConfig config = SEARCH_INDEX_CONFIG_PER_RESOURCE_NAME.get(adminName);

                    if (config == null) {
                        logger.debug("Ignore unsupported event for admin resource '{}'", adminName);
                    } else if (objectEvent.getEventType() == 2) {

                        // Resource events are keyed by the config identifier, which also fills the
                        // record's id and object id fields, so all events for one resource
                        // collapse into one entry.
                        transactionEventsPerId.compute(config.getIdentifier(), (k, existing) -> {

                            ITransactionEvent r;

                            // Ignore current event is we found an more up to date one
                            if (existing != null && objectEvent.getSequenceNumber() <= existing.getSequenceNumber()) {
                                r = existing;
                            } else {
                                r = new DeleteRecordEvent(config.getIdentifier(),
                                        config.getRecordKind(),
                                        adminName,
                                        config.getIdentifier(),
                                        objectEvent.getSequenceNumber());
                            }
                            return r;
                        });
                    } else {

                        transactionEventsPerId.compute(config.getIdentifier(), (k, existing) -> {
                            ITransactionEvent r;

                            // Ignore current event is we found an more up to date one
                            if (existing != null && objectEvent.getSequenceNumber() <= existing.getSequenceNumber()) {
                                r = existing;
                            } else {
                                r = new PutRecordEvent(config.getIdentifier(),
                                        config.getRecordKind(),
                                        config.getRecordKind().getERDataModelClassName(),
                                        config.getIdentifier(),
                                        objectEvent.getSequenceNumber());
                            }
                            return r;
                        });
                    }
                } else {

                    // Non-resource admin types are keyed by OID and resolved through
                    // RECORD_KIND_PER_MQL_ADMIN_NAME, so only kinds that passed the queryable and
                    // admin checks are recorded.
                    final RecordKind recordKind = RECORD_KIND_PER_MQL_ADMIN_NAME.get(adminType);
                    if (recordKind != null) {

                        if (objectEvent.getEventType() == 2) {

                            transactionEventsPerId.compute(objectEvent.getOid(), (k, existing) -> {
                                // Ignore current event is we found an more up to date one
                                if (existing != null
                                        && objectEvent.getSequenceNumber() <= existing.getSequenceNumber()) {
                                    return existing;
                                }
                                return new DeleteRecordEvent(objectEvent.getOid(),
                                        recordKind,
                                        adminName,
                                        objectEvent.getOid(),
                                        objectEvent.getSequenceNumber());
                            });
                        } else {

                            transactionEventsPerId.compute(objectEvent.getOid(), (k, existing) -> {
                                // Ignore current event is we found an more up to date one
                                if (existing != null
                                        && objectEvent.getSequenceNumber() <= existing.getSequenceNumber()) {
                                    return existing;
                                }
                                return new PutRecordEvent(adminName,
                                        recordKind,
                                        recordKind.getERDataModelClassName(),
                                        objectEvent.getOid(),
                                        objectEvent.getSequenceNumber());
                            });
                        }
                    } else {
                        logger.debug(
                                "Ignore unsupported admin event type '{}' [transactionId='{}']",
                                adminType,
                                transactionId);
                    }
                }
            }
        }
    }

    /**
     * Returns true unless both ownership vector flags (iov and dov) are
     * explicitly false.
     */
    private static final boolean hasInvalidOwnershipVectors(final ObjectWithSelect objectWithSelect) {
        // A missing select value comes back as a string that does not equal "false", so the object
        // is then treated as having invalid vectors.
        final String iov = objectWithSelect.getSelectData("hasinvalidiov");
        final String dov = objectWithSelect.getSelectData("hasinvaliddov");
        // The comparison ignores case: "FALSE" and "false" give false, while "false" paired with
        // null gives true.
        if (Boolean.FALSE.toString().equalsIgnoreCase(iov) && Boolean.FALSE.toString().equalsIgnoreCase(dov)) {
            return false;
        }
        return true;
    }

    /**
     * Keys both record kinds by physical id and strips double quotes from the type name. Deletes
     * need no selects, but puts require the selects and a non-empty "id" value. MatrixException is
     * rewrapped inside the compute lambdas because the remapping function cannot throw checked
     * exceptions.
     */
    private void processBOOCEvent(final ObjectEvent objectEvent) throws MatrixException {

        final RecordKind recordKind = objectEvent.isBusinessObjectEvent() ? RecordKind.BUSINESS_OBJECT
                : RecordKind.CONNECTION;

        if (objectEvent.getEventType() == 2) {

            transactionEventsPerId.compute(objectEvent.getPhysicalId(), (k, existing) -> {
                // Ignore current event is we found an more up to date one
                if (existing != null && objectEvent.getSequenceNumber() <= existing.getSequenceNumber()) {
                    return existing;
                }

                try {
                    return new DeleteRecordEvent(objectEvent.getPhysicalId(), recordKind,
                            Strings.stripDoubleQuotes(objectEvent.getBusRelType()),
                            objectEvent.getOid(), objectEvent.getSequenceNumber());
                } catch (final MatrixException e) {
                    throw new RuntimeException(e);
                }
            });
        } else {

            // id is OID
            final ObjectWithSelect objectWithSelect = objectEvent.getSelects();
            // A put without selects aborts loading with a RuntimeException instead of being
            // skipped.
            if (objectWithSelect == null) {
                throw new RuntimeException("Selects MUST be provided for BOOC events");
            }

            // If the OID returned by the ObjectWithSelect is empty ignore the event
            final String objectId = objectWithSelect.getSelectData("id");
            // An empty or missing id drops the event with no record, although it was already
            // counted as processed.
            if (objectId == null || objectId.isEmpty()) {
                return;
            }

            // Ownership vectors validity flags
            final boolean invalidOwnershipVectors = hasInvalidOwnershipVectors(objectWithSelect);

            transactionEventsPerId.compute(objectEvent.getPhysicalId(), (k, existing) -> {
                // Ignore current event is we found an more up to date one
                if (existing != null && objectEvent.getSequenceNumber() <= existing.getSequenceNumber()) {
                    return existing;
                }

                try {
                    return new PutRecordEvent(objectId, recordKind,
                            Strings.stripDoubleQuotes(objectEvent.getBusRelType()), objectEvent.getPhysicalId(),
                            objectEvent.getSequenceNumber(), invalidOwnershipVectors);
                } catch (final MatrixException e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    // Matches bare tokens or double-quoted strings (quoted content captured in group 1)
    private static final Pattern ADMIN_EVENT_DETAILS_TOKENS_PATTERN = Pattern.compile("[^\\s\"]+|\"([^\"]*)\"");

}
