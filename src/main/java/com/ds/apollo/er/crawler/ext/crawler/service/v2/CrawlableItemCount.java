/*
 * Pairs a type name with a Long count in a mutable bean; setters and chaining with-methods assign
 * the same fields, and toString prints both, showing null as null.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

/**
 * Number of crawlable items of one type.
 */
public class CrawlableItemCount {

    String type;

    /**
     * A Long wrapper, so a count that was never set stays null and prints as null, which keeps it
     * apart from a real count of 0.
     */
    Long count;

    public CrawlableItemCount() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public CrawlableItemCount withType(String type) {
        this.type = type;
        return this;
    }

    public CrawlableItemCount withCount(Long count) {
        this.count = count;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CrawlableItemCount{");
        builder.append("type=");
        builder.append(this.type);
        builder.append(", count=");
        builder.append(this.count);
        builder.append("}");
        return builder.toString();
    }
}
