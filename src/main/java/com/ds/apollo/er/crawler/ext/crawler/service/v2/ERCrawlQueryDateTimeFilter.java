/*
 * Describes one date-time condition for an ER crawl query: the item kind it applies to, the name
 * of a date-time selectable, a comparison operator and an instant in epoch milliseconds to compare
 * against. Setters and chaining with-methods store the four values as given, with no check that
 * they fit together, and toString prints them in that order.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class ERCrawlQueryDateTimeFilter {

    ERCrawlableType type;

    /**
     * Held as a plain string naming the selectable; nothing here checks that it exists on the
     * given type.
     */
    String dateTimeSelectable;

    ComparisonOperator comparisonOperator;

    /**
     * Epoch milliseconds as a Long; null means no instant was set, and this class does not reject
     * it.
     */
    Long timeInEpochMilli;

    public ERCrawlQueryDateTimeFilter() {
    }

    public ERCrawlableType getType() {
        return type;
    }

    public void setType(ERCrawlableType type) {
        this.type = type;
    }

    public String getDateTimeSelectable() {
        return dateTimeSelectable;
    }

    public void setDateTimeSelectable(String dateTimeSelectable) {
        this.dateTimeSelectable = dateTimeSelectable;
    }

    public ComparisonOperator getComparisonOperator() {
        return comparisonOperator;
    }

    public void setComparisonOperator(ComparisonOperator comparisonOperator) {
        this.comparisonOperator = comparisonOperator;
    }

    public Long getTimeInEpochMilli() {
        return timeInEpochMilli;
    }

    public void setTimeInEpochMilli(Long timeInEpochMilli) {
        this.timeInEpochMilli = timeInEpochMilli;
    }

    public ERCrawlQueryDateTimeFilter withType(ERCrawlableType type) {
        this.type = type;
        return this;
    }

    public ERCrawlQueryDateTimeFilter withDateTimeSelectable(String dateTimeSelectable) {
        this.dateTimeSelectable = dateTimeSelectable;
        return this;
    }

    public ERCrawlQueryDateTimeFilter withComparisonOperator(ComparisonOperator comparisonOperator) {
        this.comparisonOperator = comparisonOperator;
        return this;
    }

    public ERCrawlQueryDateTimeFilter withTimeInEpochMilli(Long timeInEpochMilli) {
        this.timeInEpochMilli = timeInEpochMilli;
        return this;
    }

    /**
     * Each field goes through StringBuilder.append(Object), so nulls print as null and type prints
     * as its constant name, such as PERSON.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ERCrawlQueryDateTimeFilter{");
        builder.append("type=");
        builder.append(this.type);
        builder.append(", dateTimeSelectable=");
        builder.append(this.dateTimeSelectable);
        builder.append(", comparisonOperator=");
        builder.append(this.comparisonOperator);
        builder.append(", timeInEpochMilli=");
        builder.append(this.timeInEpochMilli);
        builder.append("}");
        return builder.toString();
    }
}
