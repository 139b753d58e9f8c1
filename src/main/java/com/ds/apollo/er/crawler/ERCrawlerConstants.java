/*
 * Holds the crawler's shared constants in nested holder classes, and derives some of them from the
 * record kinds and the data model. SelectablePattern compiles anchored regular expressions that
 * pick the bracketed map key out of flattened select keys, through the named group mapKey. Crawler
 * builds the queryable kinds and the default selectable sets once, in its static initializer, from
 * RecordKind and ERCrawlerDataModel, so those must be usable when Crawler is first touched.
 * getIdQuerySelectStmts, by contrast, reads MatrixApiVersionHolder and a crawler variable on each
 * call, so its result follows their current values.
 */
package com.ds.apollo.er.crawler;

import com.codahale.metrics.MetricRegistry;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.MatrixApiVersion;
import com.ds.apollo.er.crawler.db.MatrixApiVersionHolder;
import com.ds.apollo.er.crawler.db.SelectableSets;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModel;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelClass;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.client.config.RequestConfig;

/**
 * No instances: only static members and nested holders, reached as ERCrawlerConstants.Crawler.X
 * and the like.
 */
public final class ERCrawlerConstants
{
    /**
     * Name of the tenant of an on-premise (non multi-tenant) database, and of the database context that administers
     * the tenants.
     */
    public static final String GLOBAL_TENANT = "global";

    /**
     * A zero-length array has no elements to change, so this one instance can be shared wherever
     * an empty String[] is needed, such as for toArray.
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * Output format of the date time values sent to the index: ISO-8601 with offset, in UTC.
     */
    public static final DateTimeFormatter INDEX_DEFAULT_DATE_TIME_FORMATTER = DateTimeFormatter.ISO_OFFSET_DATE_TIME
            .withZone(ZoneOffset.UTC);

    /**
     * Each limit is 60 000 ms and applies separately: opening the connection, waiting for a pooled
     * connection, and inactivity between data packets, so a slow but steady response can last
     * longer than one minute in all.
     */
    public static final RequestConfig REQUEST_CONFIG_ONE_MINUTE_TIMEOUT = RequestConfig.custom()
            .setConnectTimeout(60_000)
            .setConnectionRequestTimeout(60_000)
            .setSocketTimeout(60_000)
            .build();

    /**
     * Names that logging configuration code can refer to without repeating the literals.
     */
    public static final class Logging
    {
        /**
         * Each appender's name is the same text as its constant name, so name() and getName()
         * return equal strings.
         */
        public enum Appender
        {
            CONSOLE("CONSOLE"),
            ROLLING_FILE("ROLLING_FILE");

            private final String name;

            Appender(final String name)
            {
                this.name = name;
            }

            public String getName()
            {
                return this.name;
            }
        }

        /**
         * Dotted logger names form a hierarchy, so CRAWLER's name is a prefix of BUS_MESSAGE's and
         * a level set on CRAWLER also reaches the bus loggers unless BUS_MESSAGE has its own.
         */
        public enum Logger
        {
            BUS_MESSAGE("com.ds.apollo.er.crawler.bus"),
            CRAWLER("com.ds.apollo.er.crawler"),
            KAFKA("org.apache.kafka");

            private final String name;

            Logger(final String name)
            {
                this.name = name;
            }

            public String getName()
            {
                return this.name;
            }
        }

        private Logging()
        {
        }
    }

    /**
     * Patterns of the flattened select keys of the loaded records, e.g. {@code attribute[Color].id} for the
     * {@code attribute[].id} selectable. The bracket content (the key of the map structures) is captured by the
     * {@code mapKey} group.
     */
    public static final class SelectablePattern
    {
        /**
         * An empty suffix means the key must end right at the closing bracket: access[read]
         * matches with mapKey read, while access[read].x does not.
         */
        public static final Pattern ACCESS_ARRAY_PATTERN = bracketPattern("access", "");
        public static final Pattern ACCESS_DOT_PASS_ARRAY_PATTERN = bracketPattern("access.pass", "");
        public static final Pattern ACCESSBYNAME_DOT_PASS_ARRAY_PATTERN = bracketPattern("accessbyname.pass", "");
        public static final Pattern ALLBRANCH_ARRAY_DOT_UUID_PATTERN = bracketPattern("allbranch", ".uuid");
        public static final Pattern ALLCHILDREN_ARRAY_DOT_ID_PATTERN = bracketPattern("allchildren", ".id");
        public static final Pattern ALLPARENTS_ARRAY_DOT_ID_PATTERN = bracketPattern("allparents", ".id");
        public static final Pattern ANCESTOR_ARRAY_DOT_ID_PATTERN = bracketPattern("ancestor", ".id");
        public static final Pattern ASSIGNMENT_ARRAY_DOT_ID_PATTERN = bracketPattern("assignment", ".id");
        /**
         * attribute[Color].id matches here with mapKey Color; attribute[Color].type matches only
         * the next pattern, since the $ anchor rules out any trailing text.
         */
        public static final Pattern ATTRIBUTE_ARRAY_DOT_ID_PATTERN = bracketPattern("attribute", ".id");
        public static final Pattern ATTRIBUTE_ARRAY_DOT_TYPE_PATTERN = bracketPattern("attribute", ".type");
        public static final Pattern BRANCH_ARRAY_DOT_UUID_PATTERN = bracketPattern("branch", ".uuid");
        public static final Pattern CHILD_ARRAY_DOT_ID_PATTERN = bracketPattern("child", ".id");
        public static final Pattern DEACTIVATEDBRANCH_ARRAY_DOT_UUID_PATTERN = bracketPattern("deactivatedbranch", ".uuid");
        public static final Pattern DERIVATIVE_ARRAY_DOT_ID_PATTERN = bracketPattern("derivative", ".id");
        public static final Pattern ELEMENT_ARRAY_DOT_KIND_PATTERN = bracketPattern("element", ".kind");
        /**
         * The element patterns differ only in their suffix, and each is anchored at both ends, so
         * a given element key matches at most one of them.
         */
        public static final Pattern ELEMENT_ARRAY_DOT_LOGICALID_PATTERN = bracketPattern("element", ".logicalid");
        public static final Pattern ELEMENT_ARRAY_DOT_MAJORID_PATTERN = bracketPattern("element", ".majorid");
        public static final Pattern ELEMENT_ARRAY_DOT_PHYSICALID_PATTERN = bracketPattern("element", ".physicalid");
        public static final Pattern ELEMENT_ARRAY_DOT_PROXYSTAMP_PATTERN = bracketPattern("element", ".proxystamp");
        public static final Pattern ELEMENT_ARRAY_DOT_TYPE_PATTERN = bracketPattern("element", ".type");
        public static final Pattern FILTER_ARRAY_PATTERN = bracketPattern("filter", "");

        /**
         * {@code format2[<format>].file[<file name>].fileid}: {@code mapKey} is the format.
         */
        public static final Pattern FORMAT2_ARRAY_DOT_FILE_ARRAY_DOT_FILEID_PATTERN = Pattern
                .compile("^format2\\[(?<mapKey>[^\\]]+)\\]\\.file\\[.+\\]\\.fileid$");

        /**
         * {@code format2[<format>].file[<file name>].name}: {@code mapKey} is the format.
         */
        public static final Pattern FORMAT2_ARRAY_DOT_FILE_ARRAY_DOT_NAME_PATTERN = Pattern
                .compile("^format2\\[(?<mapKey>[^\\]]+)\\]\\.file\\[.+\\]\\.name$");

        public static final Pattern FORMAT_ARRAY_DOT_ID_PATTERN = bracketPattern("format", ".id");
        public static final Pattern FROMPATHTYPE_ARRAY_DOT_ID_PATTERN = bracketPattern("frompathtype", ".id");
        public static final Pattern FROMREL_ARRAY_DOT_ID_PATTERN = bracketPattern("fromrel", ".id");
        public static final Pattern FROMTYPE_ARRAY_DOT_ID_PATTERN = bracketPattern("fromtype", ".id");
        public static final Pattern FROM_ARRAY_DOT_PHYSICALID_PATTERN = bracketPattern("from", ".physicalid");
        public static final Pattern IMMEDIATEATTRIBUTE_ARRAY_DOT_ID_PATTERN = bracketPattern("immediateattribute", ".id");
        public static final Pattern IMMEDIATE_DERIVATIVE_ARRAY_DOT_ID_PATTERN = bracketPattern("immediatederivative", ".id");
        public static final Pattern INTERFACE_ARRAY_DOT_ID_PATTERN = bracketPattern("interface", ".id");

        /**
         * {@code interface.attribute[<attribute>].name}: {@code mapKey} is the attribute.
         */
        public static final Pattern INTERFACE_DOT_ATTRIBUTE_DOT_NAME_PATTERN = bracketPattern("interface.attribute", ".name");

        /**
         * {@code iteration[0].content[<content URL>].kind}: {@code mapKey} is the content URL.
         */
        public static final Pattern ITERATION_ZERO_DOT_CONTENT_DOT_KIND = bracketPattern("iteration[0].content", ".kind");

        /**
         * The bracket-only patterns (access, filter, lastaccess, status, ...) take keys with no
         * trailing selectable after the map key.
         */
        public static final Pattern LASTACCESS_ARRAY_PATTERN = bracketPattern("lastaccess", "");
        public static final Pattern LASTSYNC_ARRAY_PATTERN = bracketPattern("lastsync", "");
        public static final Pattern LINKTYPE_ARRAY_DOT_ID_PATTERN = bracketPattern("linktype", ".id");
        public static final Pattern LOCATIONFILE_ARRAY_PATTERN = bracketPattern("locationfile", "");
        public static final Pattern MEMBER_ARRAY_DOT_ID_PATTERN = bracketPattern("member", ".id");
        public static final Pattern ORG_ARRAY_DOT_ID_PATTERN = bracketPattern("org", ".id");
        public static final Pattern PARENT_ARRAY_DOT_ID_PATTERN = bracketPattern("parent", ".id");
        /**
         * The suffix is quoted, so .path.id is matched literally: paths[p1].path.id matches, while
         * paths[p1]xpathxid does not.
         */
        public static final Pattern PATHS_ARRAY_DOT_PATH_DOT_ID_PATTERN = bracketPattern("paths", ".path.id");
        public static final Pattern PATHTYPE_ARRAY_DOT_ID_PATTERN = bracketPattern("pathtype", ".id");
        public static final Pattern PERSON_ARRAY_DOT_ID_PATTERN = bracketPattern("person", ".id");
        public static final Pattern POLICY_ARRAY_DOT_ID_PATTERN = bracketPattern("policy", ".id");
        public static final Pattern PROJECT_ARRAY_DOT_ID_PATTERN = bracketPattern("project", ".id");
        public static final Pattern PROPERTY_ARRAY_DOT_NAME_PATTERN = bracketPattern("property", ".name");
        public static final Pattern RELATIONSHIP_ARRAY_DOT_ID_PATTERN = bracketPattern("relationship", ".id");
        public static final Pattern ROLEASSIGNMENT_ARRAY_DOT_ID_PATTERN = bracketPattern("roleassignment", ".id");
        public static final Pattern ROLE_ARRAY_DOT_ID_PATTERN = bracketPattern("role", ".id");
        public static final Pattern STATE_ARRAY_DOT_ID_PATTERN = bracketPattern("state", ".id");
        public static final Pattern STATE_ARRAY_DOT_NAME_PATTERN = bracketPattern("state", ".name");
        public static final Pattern STATUS_ARRAY_PATTERN = bracketPattern("status", "");
        public static final Pattern TOPATHTYPE_ARRAY_DOT_ID_PATTERN = bracketPattern("topathtype", ".id");
        public static final Pattern TOREL_ARRAY_DOT_ID_PATTERN = bracketPattern("torel", ".id");
        public static final Pattern TOTYPE_ARRAY_DOT_ID_PATTERN = bracketPattern("totype", ".id");
        public static final Pattern TO_ARRAY_DOT_PHYSICALID_PATTERN = bracketPattern("to", ".physicalid");
        public static final Pattern TYPE_ARRAY_DOT_ID_PATTERN = bracketPattern("type", ".id");
        /**
         * The ^ anchor keeps type.attribute[Color].name from matching the patterns whose prefix is
         * attribute, and the reverse, even though one prefix ends with the other.
         */
        public static final Pattern TYPE_DOT_ATTRIBUTE_ARRAY_DOT_NAME_PATTERN = bracketPattern("type.attribute", ".name");
        public static final Pattern UNIT_ARRAY_DOT_ID_PATTERN = bracketPattern("unit", ".id");
        public static final Pattern UNIT_ARRAY_DOT_NAME_PATTERN = bracketPattern("unit", ".name");
        public static final Pattern USESPACKAGE_ARRAY_DOT_ID_PATTERN = bracketPattern("usespackage", ".id");

        /**
         * @return the pattern of the keys {@code <prefix>[<mapKey>]<suffix>}, the map key being a non-empty text
         *         without closing bracket.
         */
        private static Pattern bracketPattern(final String prefix, final String suffix)
        {
            // Pattern.quote wraps the text in \Q...\E, so dots and brackets in the prefix are
            // literal. For example, ("attribute", ".id") gives
            // ^\Qattribute\E\[(?<mapKey>[^\]]+)\]\Q.id\E$. The class [^\]]+ stops at the first
            // closing bracket, so a map key that contains ] makes the key match no pattern.
            final StringBuilder regex = new StringBuilder("^").append(Pattern.quote(prefix))
                    .append("\\[(?<mapKey>[^\\]]+)\\]");
            // With an empty suffix nothing is appended, and the $ added below then requires the
            // key to end at the bracket.
            if (!suffix.isEmpty())
            {
                regex.append(Pattern.quote(suffix));
            }
            // The trailing $ works with the leading ^ so that the whole key must match, not just a
            // part of it.
            return Pattern.compile(regex.append('$').toString());
        }

        private SelectablePattern()
        {
        }
    }

    /**
     * The static fields below are initialized in textual order, and createDefaultSelectableSets
     * reads TYPE_ATTRIBUTE_SELECTABLES and BOGUS_PATHTYPE_SELECT_STMTS. Both must stay declared
     * above DEFAULT_SELECTABLE_SETS, or they are still null when it is built.
     */
    public static final class Crawler
    {
        /**
         * Delimiter given to the MQL {@code dump} clause of the commands whose output is split.
         */
        public static final Pattern MQL_VALUE_DELIMITER_PATTERN = Pattern.compile("@@@@");

        public static final Splitter MQL_VALUE_DELIMITER_SPLITTER = Splitter.on("@@@@");

        /**
         * Select statement families of the path types whose {@code <family>[<value>].id} keys are only valid for the
         * values returned by {@code <family>} itself (see AdminRecordLoader).
         */
        public static final Set<String> BOGUS_PATHTYPE_SELECT_STMTS = ImmutableSet.of("fromrel", "torel", "fromtype",
                "totype");

        /**
         * Business object types whose history is not loaded.
         */
        public static final Set<String> BUSINESS_OBJECT_TYPES_IGNORED_HISTORY = Collections.emptySet();

        /**
         * Ownership vectors select statements, added to the update ACL queries of business objects and connections.
         */
        public static final Set<String> OV_SELECT_STMTS = ImmutableSet.of("iov.id", "dov.id");

        /**
         * Built once when Crawler is initialized, so a kind's isEnabled value is read then and
         * later changes are not seen here.
         */
        public static final EnumSet<RecordKind> QUERYABLE_RECORD_KINDS = createQueryableRecordKinds();

        /**
         * Selectables of the attributes of a record's type: their values, data types and sizes, and their names.
         */
        private static final List<String> TYPE_ATTRIBUTE_SELECTABLES = List.of("attribute[]", "attribute[].type",
                "attribute[].size", "type.attribute[].name", "type.attribute[].owner");

        /**
         * Selectables of each record kind: the non-internal value selectables of the data model class of the kind
         * (without its ignored selectables), plus the select keys read by the record builders.
         */
        public static final SelectableSets DEFAULT_SELECTABLE_SETS = createDefaultSelectableSets();

        /**
         * @return the select statements of the queries listing the records of kind {@code recordKind}, that is the
         *         select keys read from their results.
         */
        public static Collection<String> getIdQuerySelectStmts(final RecordKind recordKind)
        {
            // A fresh list on each call, because the result depends on the current API version and
            // on a crawler variable.
            final List<String> selectStmts = new ArrayList<>();

            switch (recordKind)
            {
                // Business objects and connections share one list. For example, on R2024X with
                // ENABLE_CSL on, the list is id, physicalid, type, hasinvalidiov, hasinvaliddov,
                // links.link.id and links.link.type: seven statements, or three before R2020X with
                // CSL off.
                case BUSINESS_OBJECT:
                case CONNECTION:
                    selectStmts.add("id");
                    selectStmts.add("physicalid");
                    selectStmts.add("type");
                    // The version is read from the holder on each call, so it must have been set
                    // before the first call.
                    if (MatrixApiVersionHolder.get().isGreaterThanOrEqualsTo(MatrixApiVersion.R2020X))
                    {
                        selectStmts.add("hasinvalidiov");
                        selectStmts.add("hasinvaliddov");
                    }
                    if (CrawlerVariable.BooleanVariable.ENABLE_CSL.getValue())
                    {
                        selectStmts.add("links.link.id");
                        selectStmts.add("links.link.type");
                    }
                    break;
                // Paths are listed by id and type only; they take no version or CSL statements.
                case PATH:
                    selectStmts.add("id");
                    selectStmts.add("type");
                    break;
                case BRANCH:
                    selectStmts.add("uuid");
                    break;
                // Admin kinds are listed by name, plus owner for the kinds that have one; any
                // other kind gets an empty list.
                default:
                    if (recordKind.isAdmin())
                    {
                        selectStmts.add("name");
                        if (recordKind.hasOwner())
                        {
                            selectStmts.add("owner");
                        }
                    }
                    // The other kinds (search index configs, contents) are listed without select statement
                    break;
            }

            // The unmodifiable view stops callers from adding to the list that was built for this
            // call.
            return Collections.unmodifiableList(selectStmts);
        }

        /**
         * Walks RecordKind.values() in declaration order, so the set holds every kind that is both
         * queryable and enabled at class initialization.
         */
        private static EnumSet<RecordKind> createQueryableRecordKinds()
        {
            final EnumSet<RecordKind> kinds = EnumSet.noneOf(RecordKind.class);
            for (final RecordKind recordKind : RecordKind.values())
            {
                // A kind that is queryable but disabled is left out, as is an enabled kind that is
                // not queryable.
                if (recordKind.isQueryable() && recordKind.isEnabled())
                {
                    kinds.add(recordKind);
                }
            }
            return kinds;
        }

        /**
         * For each record kind, starts from the data model's selectables, then adds the keys the
         * record builders read, and registers the set with the builder.
         */
        private static SelectableSets createDefaultSelectableSets()
        {
            final SelectableSets.Builder builder = new SelectableSets.Builder();

            for (final RecordKind recordKind : RecordKind.values())
            {
                final ERCrawlerDataModelClass dmClass = recordKind.getERDataModelClass();
                // A LinkedHashSet keeps the first insertion order and drops duplicates, so a type
                // that comes from the data model and is added again below appears only once, at
                // its first position.
                final Set<String> selectables = new LinkedHashSet<>();

                for (final ERCrawlerDataModelAttribute attribute : ERCrawlerDataModel.listAttributesForClass(dmClass))
                {
                    selectables.addAll(attribute.getNonInternalSelectables());
                }
                // The ignored selectables are removed before the builder-specific keys are added,
                // so the ignored list cannot remove type, history or the type attribute
                // selectables.
                selectables.removeAll(dmClass.getIgnoredSelectables());

                // Only these three kinds get the type attribute selectables.
                if (recordKind == RecordKind.BUSINESS_OBJECT || recordKind == RecordKind.CONNECTION
                        || recordKind == RecordKind.PATH)
                {
                    // The type's own attributes (IndexingOrderHelper.addDataModelRecordTypeAttributes)
                    selectables.addAll(TYPE_ATTRIBUTE_SELECTABLES);
                }

                // Each case adds the keys read for that kind. The content cases register a
                // prefixed set instead and use continue, which skips the shared withSelectables
                // call, so only the prefixed set is given for those kinds.
                switch (recordKind)
                {
                    case BUSINESS_OBJECT:
                        // Record.Builder and RecordHistoryHelper
                        selectables.add("type");
                        selectables.add("history.event");
                        selectables.add("history.state");
                        selectables.add("history.time");
                        selectables.add("history.user");
                        selectables.add("history.description");
                        break;
                    case CONNECTION:
                        selectables.add("type");
                        // Connections ask for plain history together with its time and user, not
                        // the event, state and description read for business objects.
                        selectables.add("history");
                        selectables.add("history.time");
                        selectables.add("history.user");
                        break;
                    case PATH:
                        selectables.add("type");
                        selectables.add("type.owner");
                        break;
                    case BUSINESS_OBJECT_CONTENT:
                        builder.withSelectables(recordKind, createContentSelectables("bocontent.", selectables));
                        continue;
                    case CONNECTION_CONTENT:
                        builder.withSelectables(recordKind, createContentSelectables("rocontent.", selectables));
                        continue;
                    case PATH_CONTENT:
                        builder.withSelectables(recordKind, createContentSelectables("pathcontent.", selectables));
                        continue;
                    default:
                        // Any other kind gets type only when it has types, and history only when
                        // it is admin and not dependent.
                        if (recordKind.hasTypes())
                        {
                            selectables.add("type");
                        }
                        if (recordKind.isAdmin() && !recordKind.isDependent())
                        {
                            selectables.add("history");
                        }
                        // Path types also select fromrel, torel, fromtype and totype, the families
                        // whose bracketed keys are valid only for their own values.
                        if (recordKind == RecordKind.PATH_TYPE)
                        {
                            // Read by the path type filter of AdminRecordLoader
                            selectables.addAll(BOGUS_PATHTYPE_SELECT_STMTS);
                        }
                        break;
                }

                // Reached by every kind except the three content kinds, which continue past it.
                builder.withSelectables(recordKind, selectables);
            }

            return builder.build();
        }

        /**
         * The content selectables are prefixed with the content kind ({@code bocontent.contentid}), ContentRecordLoader
         * removes the prefix from the loaded keys. It also reads the instances, branch and iteration range selectables.
         */
        private static Set<String> createContentSelectables(final String prefix, final Set<String> dmSelectables)
        {
            // Each data model selectable gets the prefix unless it already has it. For example,
            // with bocontent., contentid becomes bocontent.contentid and bocontent.format stays as
            // it is. The set then drops any duplicate of the four keys added below.
            final Set<String> selectables = new LinkedHashSet<>();
            for (final String selectable : dmSelectables)
            {
                selectables.add(selectable.startsWith(prefix) ? selectable : prefix + selectable);
            }
            selectables.add(prefix + "contentinst");
            selectables.add(prefix + "branch");
            selectables.add(prefix + "fmi");
            selectables.add(prefix + "lmi");
            return selectables;
        }

        public static final class DataSet
        {
            /**
             * Joins the name and the tenant with an underscore, so ("parts", "global") gives
             * parts_global. Each part first goes through Strings.requireNotNullOrEmpty.
             */
            public static String createFullyQualifiedDataSetId(final String name, final String tenant)
            {
                return Strings.requireNotNullOrEmpty(name, "name") + "_" + Strings.requireNotNullOrEmpty(tenant,
                        "tenant");
            }

            private DataSet()
            {
            }
        }

        public static final class DataDir
        {
            /**
             * The directory name of each component inside the crawler's data directory.
             */
            public enum Component
            {
                CONFIG("config"),
                DATASETS("datasets"),
                LOG("log");

                private final String dirName;

                Component(final String dirName)
                {
                    this.dirName = dirName;
                }

                public String getDirName()
                {
                    return this.dirName;
                }
            }

            private DataDir()
            {
            }
        }

        public static final class EventMonitor
        {
            /**
             * Event types added to the event monitors of the crawler.
             */
            public static final Set<String> SUPPORTED_EVENT_TYPES = ImmutableSet.of("create", "modify", "delete");

            private EventMonitor()
            {
            }
        }

        /**
         * Search index configurations: stored as the value of a system property ({@link #getIdentifier()}), and
         * changed through an admin resource ({@link #getResourceName()}).
         */
        public enum SearchIndexConfig
        {
            /**
             * Each constant pairs the system property identifier with the name of the admin
             * resource used to change it.
             */
            CUSTOM("SearchIndexConfig_Custom", "SearchIndexConfig_Custom.xml"),
            DEFAULT("SearchIndexConfig_Default", "SearchIndexConfig_Default.xml");

            private final String identifier;
            private final String resourceName;

            SearchIndexConfig(final String identifier, final String resourceName)
            {
                this.identifier = identifier;
                this.resourceName = resourceName;
            }

            public String getIdentifier()
            {
                return this.identifier;
            }

            public String getResourceName()
            {
                return this.resourceName;
            }

            /**
             * Every configuration maps to the same record kind, whatever the constant.
             */
            public RecordKind getRecordKind()
            {
                return RecordKind.SEARCHINDEX_CONFIG;
            }

            /**
             * A linear, case-sensitive exact match on the identifiers only, not the resource
             * names. A null identifier matches nothing, because equals(null) returns false.
             */
            public static boolean contains(final String identifier)
            {
                for (final SearchIndexConfig config : values())
                {
                    if (config.identifier.equals(identifier))
                    {
                        return true;
                    }
                }
                return false;
            }
        }

        public enum Metric
        {
            RECORD_DATA_LOADER_SVC("recordDataLoaderService"),
            CRAWL_JOBS_SVC("crawlJobsService");

            private final String name;

            Metric(final String name)
            {
                this.name = name;
            }

            /**
             * MetricRegistry.name joins the parts with dots and skips null or empty ones. For
             * example, RECORD_DATA_LOADER_SVC.getRegistryName("loaded") gives
             * recordDataLoaderService.loaded, and with no parts it gives just
             * recordDataLoaderService.
             */
            public String getRegistryName(final String... parts)
            {
                return MetricRegistry.name(this.name, parts);
            }
        }

        public static final class RecordDataLoaderService
        {
            public static final int MAX_CONCURRENCY_LEVEL_LIMIT = 32;

            /**
             * Names of the loader service's metrics; a result of getRegistryName here can be
             * passed as a part to Crawler.Metric.RECORD_DATA_LOADER_SVC to build the full dotted
             * name.
             */
            public enum Metric
            {
                LOAD_REQUESTS_QUEUE_SIZE("loadRequestsQueueSize"),
                LOAD_REQUESTS_SIZES("loadRequestsSizes"),
                LOAD_REQUESTS("loadRequests"),
                LOADED("loaded"),
                LOADING_FAILURE("loadingFailure");

                private final String name;

                Metric(final String name)
                {
                    this.name = name;
                }

                public String getRegistryName(final String... parts)
                {
                    return MetricRegistry.name(this.name, parts);
                }
            }

            private RecordDataLoaderService()
            {
            }
        }

        public static final class CrawlJobsService
        {
            /**
             * Works like the loader metrics: JOBS_QUEUE_SIZE.getRegistryName() gives
             * jobsQueueSize, and passing that to CRAWL_JOBS_SVC gives
             * crawlJobsService.jobsQueueSize.
             */
            public enum Metric
            {
                JOBS_QUEUE_SIZE("jobsQueueSize");

                private final String name;

                Metric(final String name)
                {
                    this.name = name;
                }

                public String getRegistryName(final String... parts)
                {
                    return MetricRegistry.name(this.name, parts);
                }
            }

            private CrawlJobsService()
            {
            }
        }

        private Crawler()
        {
        }
    }

    /**
     * No instances: the class only holds constants and nested holders.
     */
    private ERCrawlerConstants()
    {
    }
}
