/*
 * Holds one optional date range, the last-modified filter, in a mutable bean whose setter and
 * chaining with-method both store the given reference.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class CrawlFilters {

    DateTimeRange lastModifiedDateFilter;

    public CrawlFilters() {
    }

    public DateTimeRange getLastModifiedDateFilter() {
        return lastModifiedDateFilter;
    }

    public void setLastModifiedDateFilter(DateTimeRange lastModifiedDateFilter) {
        this.lastModifiedDateFilter = lastModifiedDateFilter;
    }

    public CrawlFilters withLastModifiedDateFilter(DateTimeRange lastModifiedDateFilter) {
        this.lastModifiedDateFilter = lastModifiedDateFilter;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CrawlFilters{");
        builder.append("lastModifiedDateFilter=");
        // A null filter prints as the text null; otherwise the nested DateTimeRange text appears,
        // so start 0 and end 1000 give
        // CrawlFilters{lastModifiedDateFilter=DateTimeRange{startTimeInEpochMilli=0,
        // endTimeInEpochMilli=1000}}.
        builder.append(this.lastModifiedDateFilter);
        builder.append("}");
        return builder.toString();
    }
}
