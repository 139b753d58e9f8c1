/*
 * Checks Crawl API v2 request objects and crawl configurations, and hands each problem to an
 * ObjectIssueCollector instead of throwing. Every public nested validator builds a fresh Checker
 * around the collector it receives and calls its field checks in order, so issues reach the
 * collector in that order. Checker's checks return true on success, and callers use that to guard
 * deeper checks that would otherwise dereference a null value. Crawl strategies are checked by
 * double dispatch: Checker.crawlStrategy records the path prefix, then the strategy's accept calls
 * back the matching visit method.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CloudDFSCrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CloudKafkaCrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CrawlConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.DFSCrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.KafkaCrawlEndPointConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.Property;
import com.ds.apollo.er.crawler.ext.eco.ObjectIssueCollector;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Validators of the Crawl API v2 parameters and of the crawl configuration.
 * <p>
 * Each nested validator checks the fields that the service relies on afterwards (mandatory fields, fields that are
 * unboxed or dereferenced). An issue is reported as {@code reportError(humanPath, [jsonPath], rule)}, like the
 * generated validators do: {@code jsonPath} names the field (e.g. {@code crawlStrategy.filters.types[0]}) and
 * {@code rule} is one of the {@link com.ds.apollo.er.crawler.ext.eco.validator.Validator} checks ({@code NOT_NULL},
 * {@code NOT_EMPTY}, {@code POSITIVE}).
 */
public class Validator {

    /**
     * Private constructor: the class only groups nested validators and is not instantiated.
     */
    private Validator() {
    }

    // Parameters validators

    public static class DeleteCrawlResourcesParametersValidator implements com.ds.apollo.er.crawler.ext.eco.Validator<DeleteCrawlResourcesParameters> {

        @Override
        public void validate(DeleteCrawlResourcesParameters object, ObjectIssueCollector issueCollector) {
            new Checker(issueCollector).notEmpty("activity", object.getActivity());
        }
    }

    public static class GetCrawlJobStatusParametersValidator implements com.ds.apollo.er.crawler.ext.eco.Validator<GetCrawlJobStatusParameters> {

        @Override
        public void validate(GetCrawlJobStatusParameters object, ObjectIssueCollector issueCollector) {
            // This validator and the other job-id validators below all apply the same single
            // notEmpty rule to crawlJobId.
            new Checker(issueCollector).notEmpty("crawlJobId", object.getCrawlJobId());
        }
    }

    public static class GetCrawlJobsStatusesParametersValidator implements com.ds.apollo.er.crawler.ext.eco.Validator<GetCrawlJobsStatusesParameters> {

        @Override
        public void validate(GetCrawlJobsStatusesParameters object, ObjectIssueCollector issueCollector) {
            // nothing to check
        }
    }

    public static class GetIndexDataModelParametersValidator implements com.ds.apollo.er.crawler.ext.eco.Validator<GetIndexDataModelParameters> {

        @Override
        public void validate(GetIndexDataModelParameters object, ObjectIssueCollector issueCollector) {
            // useText defaults to false, so this check fails only for an explicit null.
            new Checker(issueCollector).notNull("useText", object.isUseText());
        }
    }

    public static class GetRegisteredCrawlConfigurationParametersValidator implements com.ds.apollo.er.crawler.ext.eco.Validator<GetRegisteredCrawlConfigurationParameters> {

        @Override
        public void validate(GetRegisteredCrawlConfigurationParameters object, ObjectIssueCollector issueCollector) {
            // With the "default" initial value, this check passes unless activity was overwritten.
            new Checker(issueCollector).notEmpty("activity", object.getActivity());
        }
    }

    public static class GetTenantStatusParametersValidator implements com.ds.apollo.er.crawler.ext.eco.Validator<GetTenantStatusParameters> {

        @Override
        public void validate(GetTenantStatusParameters object, ObjectIssueCollector issueCollector) {
            new Checker(issueCollector).notEmpty("activity", object.getActivity());
        }
    }

    public static class IsCrawlJobDoneParametersValidator implements com.ds.apollo.er.crawler.ext.eco.Validator<IsCrawlJobDoneParameters> {

        @Override
        public void validate(IsCrawlJobDoneParameters object, ObjectIssueCollector issueCollector) {
            new Checker(issueCollector).notEmpty("crawlJobId", object.getCrawlJobId());
        }
    }

    public static class MonitorCrawlParametersValidator implements com.ds.apollo.er.crawler.ext.eco.Validator<MonitorCrawlParameters> {

        @Override
        public void validate(MonitorCrawlParameters object, ObjectIssueCollector issueCollector) {
            new Checker(issueCollector).notEmpty("crawlJobId", object.getCrawlJobId());
        }
    }

    public static class MoveCrawlResourcesParametersValidator implements com.ds.apollo.er.crawler.ext.eco.Validator<MoveCrawlResourcesParameters> {

        @Override
        public void validate(MoveCrawlResourcesParameters object, ObjectIssueCollector issueCollector) {
            // Both checks run even when the first one fails, so one call can report two issues.
            Checker checker = new Checker(issueCollector);
            checker.notEmpty("sourceActivity", object.getSourceActivity());
            checker.notEmpty("destActivity", object.getDestActivity());
        }
    }

    public static class PingParametersValidator implements com.ds.apollo.er.crawler.ext.eco.Validator<PingParameters> {

        @Override
        public void validate(PingParameters object, ObjectIssueCollector issueCollector) {
            // nothing to check
        }
    }

    public static class RegisterOrUpdateCrawlConfigurationParametersValidator implements com.ds.apollo.er.crawler.ext.eco.Validator<RegisterOrUpdateCrawlConfigurationParameters> {

        @Override
        public void validate(RegisterOrUpdateCrawlConfigurationParameters object, ObjectIssueCollector issueCollector) {
            Checker checker = new Checker(issueCollector);
            checker.notEmpty("activity", object.getActivity());
            // Guard: crawlConfiguration dereferences its argument, so it runs only after the
            // notNull check passes; a null configuration yields a single NOT_NULL issue at
            // crawlConfiguration.
            if (checker.notNull("crawlConfiguration", object.getCrawlConfiguration())) {
                // The trailing dot in the prefix makes nested paths read
                // crawlConfiguration.crawlEndPointConfiguration.
                checker.crawlConfiguration("crawlConfiguration.", object.getCrawlConfiguration());
            }
        }
    }

    public static class StartCrawlParametersValidator implements com.ds.apollo.er.crawler.ext.eco.Validator<StartCrawlParameters> {

        @Override
        public void validate(StartCrawlParameters object, ObjectIssueCollector issueCollector) {
            Checker checker = new Checker(issueCollector);
            checker.notEmpty("activity", object.getActivity());
            // crawlStrategy performs its own null check, so no guard is needed here.
            checker.crawlStrategy("crawlStrategy", object.getCrawlStrategy());
        }
    }

    public static class StartMonitoredCrawlParametersValidator implements com.ds.apollo.er.crawler.ext.eco.Validator<StartMonitoredCrawlParameters> {

        @Override
        public void validate(StartMonitoredCrawlParameters object, ObjectIssueCollector issueCollector) {
            Checker checker = new Checker(issueCollector);
            checker.notEmpty("activity", object.getActivity());
            checker.crawlStrategy("crawlStrategy", object.getCrawlStrategy());
            // POSITIVE is applied only to a non-null value, so a missing interval reports NOT_NULL
            // alone.
            if (checker.notNull("maxMonitorIntervalInMilli", object.getMaxMonitorIntervalInMilli())) {
                checker.positive("maxMonitorIntervalInMilli", object.getMaxMonitorIntervalInMilli());
            }
        }
    }

    public static class StopCrawlParametersValidator implements com.ds.apollo.er.crawler.ext.eco.Validator<StopCrawlParameters> {

        @Override
        public void validate(StopCrawlParameters object, ObjectIssueCollector issueCollector) {
            new Checker(issueCollector).notEmpty("crawlJobId", object.getCrawlJobId());
        }
    }

    public static class UnregisterCrawlConfigurationParametersValidator implements com.ds.apollo.er.crawler.ext.eco.Validator<UnregisterCrawlConfigurationParameters> {

        @Override
        public void validate(UnregisterCrawlConfigurationParameters object, ObjectIssueCollector issueCollector) {
            new Checker(issueCollector).notEmpty("activity", object.getActivity());
        }
    }

    // Configuration validator

    public static class CrawlConfigurationValidator implements com.ds.apollo.er.crawler.ext.eco.Validator<CrawlConfiguration> {

        @Override
        public void validate(CrawlConfiguration object, ObjectIssueCollector issueCollector) {
            // Empty prefix: paths start at the configuration itself, for example
            // crawlEndPointConfiguration.topic instead of
            // crawlConfiguration.crawlEndPointConfiguration.topic.
            new Checker(issueCollector).crawlConfiguration("", object);
        }
    }

    // Implementation

    /** Field checks; each failed check is reported with the JSON path of the field and the rule name. */
    private static final class Checker implements CrawlStrategy.Visitor<Void> {

        /**
         * Receives every issue; Checker only calls reportError on it.
         */
        private final ObjectIssueCollector issueCollector;

        /** Path prefix of the strategy being visited. */
        private String strategyPath = "";

        Checker(ObjectIssueCollector issueCollector) {
            this.issueCollector = issueCollector;
        }

        /**
         * Reports the issue, if there is one, with both the readable path and the JSON path, and
         * returns true only when there was none; the Optional carries the rule name.
         */
        private boolean check(String path, Optional<String> issue) {
            issue.ifPresent(s -> issueCollector.reportError(toHumanPath(path), Collections.singletonList(path), s));
            return !issue.isPresent();
        }

        /** "a.b[1].c" -> "a > b #1 > c", as {@link com.ds.apollo.er.crawler.ext.eco.BaseValidator#getHumanPath()}. */
        private static String toHumanPath(String path) {
            // Example: crawlEndPointConfiguration.serverUrls[2] first becomes
            // crawlEndPointConfiguration > serverUrls[2] and then crawlEndPointConfiguration >
            // serverUrls #2, because dots are replaced before bracketed indexes.
            return path.replace(".", " > ").replaceAll("\\[(\\d+)\\]", " #$1");
        }

        boolean notNull(String path, Object value) {
            // Leaves the rule itself to the library Validator and only adapts its Optional result
            // through check.
            return check(path, com.ds.apollo.er.crawler.ext.eco.validator.Validator.notNull(value));
        }

        boolean notEmpty(String path, String value) {
            return check(path, com.ds.apollo.er.crawler.ext.eco.validator.Validator.notEmpty(value));
        }

        boolean notEmpty(String path, List<?> value) {
            // Local list version: null and an empty list both yield NOT_EMPTY. A list whose
            // entries are null or empty passes here and is left to the per-element checks.
            return check(path, (value == null || value.isEmpty())
                    ? Optional.of(com.ds.apollo.er.crawler.ext.eco.validator.Validator.NOT_EMPTY) : Optional.empty());
        }

        boolean positive(String path, Number value) {
            // Like notNull, this only adapts the library's POSITIVE result; callers test for null
            // before calling it.
            return check(path, com.ds.apollo.er.crawler.ext.eco.validator.Validator.positive(value));
        }

        // configuration

        void crawlConfiguration(String prefix, CrawlConfiguration config) {
            // The configuration's other fields are not checked; only its end point is required.
            String path = prefix + "crawlEndPointConfiguration";
            // Deeper checks run only when the end point is present, with the end point path plus a
            // dot as their prefix.
            if (notNull(path, config.getCrawlEndPointConfiguration())) {
                crawlEndPointConfiguration(path + ".", config.getCrawlEndPointConfiguration());
            }
        }

        void crawlEndPointConfiguration(String prefix, CrawlEndPointConfiguration config) {
            // Branches on the concrete end point type; a value that matches none of the four
            // branches adds no issue.
            if (config instanceof KafkaCrawlEndPointConfiguration) {
                KafkaCrawlEndPointConfiguration kafka = (KafkaCrawlEndPointConfiguration) config;
                // Entries are inspected only when the list itself is non-empty, since the loop
                // reads the list; the second of two entries is checked at the path serverUrls[1].
                if (notEmpty(prefix + "serverUrls", kafka.getServerUrls())) {
                    for (int idx = 0; idx < kafka.getServerUrls().size(); ++idx) {
                        notEmpty(prefix + "serverUrls[" + idx + "]", kafka.getServerUrls().get(idx));
                    }
                }
                notEmpty(prefix + "topic", kafka.getTopic());
                // properties accepts a null list, so Kafka properties are optional, while the DFS
                // branch below requires them.
                properties(prefix + "properties", kafka.getProperties());
            } else if (config instanceof CloudKafkaCrawlEndPointConfiguration) {
                CloudKafkaCrawlEndPointConfiguration cloudKafka = (CloudKafkaCrawlEndPointConfiguration) config;
                // Cloud Kafka needs only a topic; server URLs are not checked.
                notEmpty(prefix + "topic", cloudKafka.getTopic());
                properties(prefix + "properties", cloudKafka.getProperties());
            } else if (config instanceof DFSCrawlEndPointConfiguration) {
                DFSCrawlEndPointConfiguration dfs = (DFSCrawlEndPointConfiguration) config;
                notEmpty(prefix + "serverUrl", dfs.getServerUrl());
                notEmpty(prefix + "indexUnitName", dfs.getIndexUnitName());
                // For DFS, a null property list is itself reported as NOT_NULL before any entries
                // are checked.
                if (notNull(prefix + "properties", dfs.getProperties())) {
                    properties(prefix + "properties", dfs.getProperties());
                }
            } else if (config instanceof CloudDFSCrawlEndPointConfiguration) {
                // Cloud DFS requires only the index unit name.
                notEmpty(prefix + "indexUnitName", ((CloudDFSCrawlEndPointConfiguration) config).getIndexUnitName());
            }
            // VoidCrawlEndPointConfiguration: nothing to check
        }

        void properties(String path, List<Property> properties) {
            // A null list is accepted silently; callers that need the list present check notNull
            // first.
            if (properties != null) {
                for (int idx = 0; idx < properties.size(); ++idx) {
                    String elemPath = path + "[" + idx + "]";
                    Property property = properties.get(idx);
                    // A null entry is reported at its indexed path, such as properties[1], and its
                    // key and value checks are skipped.
                    if (notNull(elemPath, property)) {
                        // The key must be non-empty, while the value only has to be non-null.
                        notEmpty(elemPath + ".key", property.getKey());
                        notNull(elemPath + ".value", property.getValue());
                    }
                }
            }
        }

        // strategies

        void crawlStrategy(String path, CrawlStrategy strategy) {
            // A null strategy is reported at the path itself, and no visit happens.
            if (notNull(path, strategy)) {
                // Kept in a field because the Visitor methods take only the strategy; each visit
                // builds its paths from this prefix, for example crawlStrategy.reset.
                this.strategyPath = path + ".";
                // Dispatches to the visit method of the concrete class through its accept
                // override.
                strategy.accept(this);
            }
        }

        @Override
        public Void visitIncrementalCrawlStrategy(IncrementalCrawlStrategy item) {
            // An incremental strategy has no fields to check.
            return null;
        }

        @Override
        public Void visitInitialCrawlStrategy(InitialCrawlStrategy item) {
            // The path comes from strategyPath, which crawlStrategy sets just before accept.
            notNull(strategyPath + "reset", item.isReset());
            return null;
        }

        @Override
        public Void visitMaintenanceCrawlStrategy(MaintenanceCrawlStrategy item) {
            // filters and their date-time range are optional; non-positive times are ignored
            return null;
        }

        @Override
        public Void visitERInitialCrawlStrategy(ERInitialCrawlStrategy item) {
            // Filters are optional; erCrawlFilters returns at once for null.
            notNull(strategyPath + "reset", item.isReset());
            erCrawlFilters(strategyPath + "filters.", item.getFilters());
            return null;
        }

        @Override
        public Void visitERMaintenanceCrawlStrategy(ERMaintenanceCrawlStrategy item) {
            // clearEventMonitor defaults to false, so this check fails only when null was set
            // explicitly.
            notNull(strategyPath + "clearEventMonitor", item.isClearEventMonitor());
            erCrawlFilters(strategyPath + "filters.", item.getFilters());
            // Here the end point is optional, unlike in a crawl configuration, so it is checked
            // only when present and a null adds no issue.
            if (item.getCrawlEndPointConfiguration() != null) {
                // Reuses the end point rules of the crawl configuration, which gives paths such as
                // crawlStrategy.crawlEndPointConfiguration.topic.
                crawlEndPointConfiguration(strategyPath + "crawlEndPointConfiguration.", item.getCrawlEndPointConfiguration());
            }
            return null;
        }

        void erCrawlFilters(String prefix, ERCrawlFilters filters) {
            // No filters means there is nothing to check.
            if (filters == null) {
                return;
            }
            // Each list is optional, but its entries may not be null; for example, a null first
            // type reports crawlStrategy.filters.types[0].
            if (filters.getTypes() != null) {
                for (int idx = 0; idx < filters.getTypes().size(); ++idx) {
                    notNull(prefix + "types[" + idx + "]", filters.getTypes().get(idx));
                }
            }
            if (filters.getQueryFilters() != null) {
                for (int idx = 0; idx < filters.getQueryFilters().size(); ++idx) {
                    String elemPath = prefix + "queryFilters[" + idx + "]";
                    ERCrawlQueryFilter filter = filters.getQueryFilters().get(idx);
                    // A null query filter is reported once, and its type and where clause are
                    // checked only when the filter exists.
                    if (notNull(elemPath, filter)) {
                        notNull(elemPath + ".type", filter.getType());
                        notNull(elemPath + ".mqlWhereClause", filter.getMqlWhereClause());
                    }
                }
            }
            if (filters.getQueryDateTimeFilters() != null) {
                for (int idx = 0; idx < filters.getQueryDateTimeFilters().size(); ++idx) {
                    String elemPath = prefix + "queryDateTimeFilters[" + idx + "]";
                    ERCrawlQueryDateTimeFilter filter = filters.getQueryDateTimeFilters().get(idx);
                    // A date-time filter needs all four fields; its time is checked for NOT_NULL
                    // and, only when present, for POSITIVE.
                    if (notNull(elemPath, filter)) {
                        notNull(elemPath + ".type", filter.getType());
                        notEmpty(elemPath + ".dateTimeSelectable", filter.getDateTimeSelectable());
                        notNull(elemPath + ".comparisonOperator", filter.getComparisonOperator());
                        if (notNull(elemPath + ".timeInEpochMilli", filter.getTimeInEpochMilli())) {
                            positive(elemPath + ".timeInEpochMilli", filter.getTimeInEpochMilli());
                        }
                    }
                }
            }
        }
    }
}
