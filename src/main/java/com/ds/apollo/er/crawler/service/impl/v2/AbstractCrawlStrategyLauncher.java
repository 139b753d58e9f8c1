package com.ds.apollo.er.crawler.service.impl.v2;

import com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlStrategy;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.DateTimeRange;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.ERCrawlFilters;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.ERCrawlableType;
import com.ds.apollo.er.crawler.job.CrawlFilters;
import com.ds.apollo.er.crawler.job.MqlDateTimeFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Abstract {@link com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlStrategy.Visitor} implementation that makes conversions between crawl service
 * crud interfaces and internal ones.
 */
abstract class AbstractCrawlStrategyLauncher implements CrawlStrategy.Visitor<String> {

    /** Extra parameters provided by {@link CrawlServices} call. */
    protected final Map<String, String> extraParameters;

    /**
     * Default constructor.
     * 
     * @param extraParameters
     *            extra parameters provided by {@link CrawlServices} call.
     */
    public AbstractCrawlStrategyLauncher(Map<String, String> extraParameters) {
        // The caller's map is stored by reference, so later changes made by the caller are visible
        // to the launcher.
        this.extraParameters = extraParameters;
    }

    /**
     * Verify and prepare {@link ERCrawlFilters} then transform them into {@link CrawlFilters}.
     * 
     * @param crawlFilters
     *            the crawl filter to transform.
     * @return a non <code>null</code> {@link CrawlFilters}.
     */
    protected CrawlFilters transformCrawlFilters(com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlFilters crawlFilters) {
        // The public filters are first adapted into the ER form so both entry points share one
        // transformation. A null input yields an empty filter set rather than null.
        com.ds.apollo.er.crawler.ext.crawler.service.v2.ERCrawlFilters erCrawlFilters = adaptCrawlFilters(crawlFilters);
        if (erCrawlFilters != null) {
            return transformCrawlFilters(erCrawlFilters);
        } else {
            return new CrawlFilters.Builder().build();
        }
    }

    /**
     * Transform the given {@link ERCrawlFilters} into {@link CrawlFilters}.
     * 
     * @param erCrawlFilters
     *            the {@link ERCrawlFilters} to transform (can be <code>null</code>).
     * @return a non <code>null</code> {@link CrawlFilters}.
     */
    protected CrawlFilters transformCrawlFilters(com.ds.apollo.er.crawler.ext.crawler.service.v2.ERCrawlFilters erCrawlFilters) {
        // Every part of the ER filters is optional. A null list or an empty vault pattern adds
        // nothing to the builder.
        CrawlFilters.Builder builder = new CrawlFilters.Builder();
        if (erCrawlFilters != null) {
            if (erCrawlFilters.getTypes() != null) {
                erCrawlFilters.getTypes().forEach(
                        (ERCrawlableType type) -> builder.withRecordKindFilter(ERCrawlableTypeHelper.toRecordKind(type)));
            }
            if (erCrawlFilters.getQueryDateTimeFilters() != null) {
                // Each date-time filter is attached to the record kind of its own type. A range
                // adapted below therefore gives separate bounds per record kind.
                erCrawlFilters.getQueryDateTimeFilters().forEach((com.ds.apollo.er.crawler.ext.crawler.service.v2.ERCrawlQueryDateTimeFilter filter) -> {
                    MqlDateTimeFilter dateTimeFilter = new MqlDateTimeFilter(filter.getDateTimeSelectable(), filter.getTimeInEpochMilli(),
                            transformComparisonOperator(filter.getComparisonOperator()));
                    builder.withMqlDateTimeFilter(ERCrawlableTypeHelper.toRecordKind(filter.getType()), dateTimeFilter);
                });
            }

            if (erCrawlFilters.getQueryFilters() != null) {
                erCrawlFilters.getQueryFilters().forEach(
                        (com.ds.apollo.er.crawler.ext.crawler.service.v2.ERCrawlQueryFilter filter) -> builder
                                .withMqlWhereClause(ERCrawlableTypeHelper.toRecordKind(filter.getType()), filter.getMqlWhereClause()));
            }

            /* setup vault name pattern */
            if (erCrawlFilters.getVaultPattern() != null && erCrawlFilters.getVaultPattern().length() > 0) {
                // An empty pattern is treated as absent, so the builder keeps its default.
                builder.withVaultPattern(erCrawlFilters.getVaultPattern());
            }
        }
        return builder.build();
    }

    /**
     * Transform an instance of {@link com.ds.apollo.er.crawler.ext.crawler.service.v2.ComparisonOperator} into an instance of
     * {@link com.ds.apollo.er.crawler.job.MqlDateTimeFilter.ComparisonOperator}.
     * 
     * @param operator
     *            the {@link com.ds.apollo.er.crawler.ext.crawler.service.v2.ComparisonOperator} to transform.
     * @return a non <code>null</code> {@link com.ds.apollo.er.crawler.job.MqlDateTimeFilter.ComparisonOperator}.
     */
    private static final MqlDateTimeFilter.ComparisonOperator transformComparisonOperator(
            com.ds.apollo.er.crawler.ext.crawler.service.v2.ComparisonOperator operator) {
        // A null operator throws NullPointerException from the switch. A constant added to the
        // source enum without a case here throws UnsupportedOperationException.
        switch (operator) {
        case EQUAL:
            return MqlDateTimeFilter.ComparisonOperator.EQUAL;
        case GREATER_THAN:
            return MqlDateTimeFilter.ComparisonOperator.GREATER_THAN;
        case GREATER_THAN_OR_EQUAL:
            return MqlDateTimeFilter.ComparisonOperator.GREATER_THAN_OR_EQUAL;
        case LESS_THEN_OR_EQUAL:
            return MqlDateTimeFilter.ComparisonOperator.LESS_THAN_OR_EQUAL;
        case LESS_THAN:
            return MqlDateTimeFilter.ComparisonOperator.LESS_THAN;
        case NOT_EQUAL:
            return MqlDateTimeFilter.ComparisonOperator.NOT_EQUAL;
        default:
            throw new UnsupportedOperationException(operator.toString());
        }
    }

    /**
     * Adapt the given {@link CrawlFilters} into an {@link ERCrawlFilters}.
     * 
     * @param crawlFilters
     *            the {@link CrawlFilters} to transform (can be <code>null</code>).
     * @return the transformed {@link ERCrawlFilters} or <code>null</code> if <code>crawlFilters</code> is <code>null</code>.
     */
    private static final com.ds.apollo.er.crawler.ext.crawler.service.v2.ERCrawlFilters adaptCrawlFilters(
            com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlFilters crawlFilters) {
        if (crawlFilters != null) {
            // Only the last-modified date filter is carried over from the public filters.
            com.ds.apollo.er.crawler.ext.crawler.service.v2.ERCrawlFilters erCrawlFilters = new com.ds.apollo.er.crawler.ext.crawler.service.v2.ERCrawlFilters();
            erCrawlFilters.withQueryDateTimeFilters(adaptDateTimeRange(crawlFilters.getLastModifiedDateFilter()));
            return erCrawlFilters;
        } else {
            return null;
        }
    }

    /**
     * Create and return a list of <code>ERCrawlQueryDateTimeFilter</code> from <code>DateTimeRange</code>.
     * 
     * @param dateTimeRange
     *            the range to transform.
     * @return the created <code>ERCrawlQueryDateTimeFilter</code> list or <code>null</code> if dateTimeRange is null.
     */
    private static final List<com.ds.apollo.er.crawler.ext.crawler.service.v2.ERCrawlQueryDateTimeFilter> adaptDateTimeRange(DateTimeRange dateTimeRange) {
        if (dateTimeRange != null) {
            List<com.ds.apollo.er.crawler.ext.crawler.service.v2.ERCrawlQueryDateTimeFilter> filters = new ArrayList<>();
            // Each crawlable type gets up to two filters: start as an inclusive lower bound and
            // end as an inclusive upper bound. For example, start 1000 and end 2000 with three
            // types give six filters. PATH compares "owner.modified" while every other type
            // compares "modified".
            for (ERCrawlableType crawlableType : ERCrawlableType.values()) {
                String dateTimeSelectable;
                if (crawlableType == ERCrawlableType.PATH) {
                    dateTimeSelectable = "owner.modified";
                } else {
                    dateTimeSelectable = "modified";
                }
                // A null or non-positive bound means "no bound", so a range starting at 0 only
                // filters on its end.
                if (dateTimeRange.getStartTimeInEpochMilli() != null && dateTimeRange.getStartTimeInEpochMilli() > 0) {
                    filters.add(new com.ds.apollo.er.crawler.ext.crawler.service.v2.ERCrawlQueryDateTimeFilter()
                            .withType(crawlableType)
                            .withComparisonOperator(com.ds.apollo.er.crawler.ext.crawler.service.v2.ComparisonOperator.GREATER_THAN_OR_EQUAL)
                            .withDateTimeSelectable(dateTimeSelectable).withTimeInEpochMilli(dateTimeRange.getStartTimeInEpochMilli()));
                }
                if (dateTimeRange.getEndTimeInEpochMilli() != null && dateTimeRange.getEndTimeInEpochMilli() > 0) {
                    filters.add(new com.ds.apollo.er.crawler.ext.crawler.service.v2.ERCrawlQueryDateTimeFilter()
                            .withType(crawlableType)
                            .withComparisonOperator(com.ds.apollo.er.crawler.ext.crawler.service.v2.ComparisonOperator.LESS_THEN_OR_EQUAL)
                            .withDateTimeSelectable(dateTimeSelectable).withTimeInEpochMilli(dateTimeRange.getEndTimeInEpochMilli()));
                }
            }
            // May be empty when neither bound is positive. It is still non-null, unlike the result
            // for a null range.
            return filters;
        } else {
            return null;
        }
    }
}
