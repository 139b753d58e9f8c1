/*
 * Groups the filters of an ER crawl: item kinds, per-type query filters, per-type date-time
 * filters and a vault pattern string. Every field is nullable, each setter or with-method stores
 * its argument reference as given, and toString prints the four fields in that order.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

import java.util.List;

public class ERCrawlFilters {

    /**
     * Elements are ERCrawlableType constants, which print as their constant names, such as
     * BUSINESS_OBJECT, because the enum does not override toString.
     */
    List<ERCrawlableType> types;

    /**
     * Each entry carries its own type, so nothing here links the entries to the types list or
     * stops two entries from naming the same type.
     */
    List<ERCrawlQueryFilter> queryFilters;

    List<ERCrawlQueryDateTimeFilter> queryDateTimeFilters;

    String vaultPattern;

    public ERCrawlFilters() {
    }

    public List<ERCrawlableType> getTypes() {
        return types;
    }

    /**
     * Stores the list reference itself, so a caller who changes that list afterwards changes these
     * filters too; the other list setters and with-methods behave the same way.
     */
    public void setTypes(List<ERCrawlableType> types) {
        this.types = types;
    }

    public List<ERCrawlQueryFilter> getQueryFilters() {
        return queryFilters;
    }

    public void setQueryFilters(List<ERCrawlQueryFilter> queryFilters) {
        this.queryFilters = queryFilters;
    }

    public List<ERCrawlQueryDateTimeFilter> getQueryDateTimeFilters() {
        return queryDateTimeFilters;
    }

    public void setQueryDateTimeFilters(List<ERCrawlQueryDateTimeFilter> queryDateTimeFilters) {
        this.queryDateTimeFilters = queryDateTimeFilters;
    }

    public String getVaultPattern() {
        return vaultPattern;
    }

    public void setVaultPattern(String vaultPattern) {
        this.vaultPattern = vaultPattern;
    }

    public ERCrawlFilters withTypes(List<ERCrawlableType> types) {
        this.types = types;
        return this;
    }

    public ERCrawlFilters withQueryFilters(List<ERCrawlQueryFilter> queryFilters) {
        this.queryFilters = queryFilters;
        return this;
    }

    public ERCrawlFilters withQueryDateTimeFilters(List<ERCrawlQueryDateTimeFilter> queryDateTimeFilters) {
        this.queryDateTimeFilters = queryDateTimeFilters;
        return this;
    }

    public ERCrawlFilters withVaultPattern(String vaultPattern) {
        this.vaultPattern = vaultPattern;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ERCrawlFilters{");
        builder.append("types=");
        builder.append(this.types);
        builder.append(", queryFilters=");
        builder.append(this.queryFilters);
        builder.append(", queryDateTimeFilters=");
        builder.append(this.queryDateTimeFilters);
        builder.append(", vaultPattern=");
        builder.append(this.vaultPattern);
        builder.append("}");
        return builder.toString();
    }
}
