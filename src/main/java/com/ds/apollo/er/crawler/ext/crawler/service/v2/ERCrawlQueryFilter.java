/*
 * Ties one ERCrawlableType to a where-clause string for the ER crawl query, in a mutable bean with
 * setters, chaining with-methods and a toString that prints both values.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class ERCrawlQueryFilter {

    ERCrawlableType type;

    /**
     * Stored and printed verbatim; nothing in this class parses the clause.
     */
    String mqlWhereClause;

    public ERCrawlQueryFilter() {
    }

    public ERCrawlableType getType() {
        return type;
    }

    public void setType(ERCrawlableType type) {
        this.type = type;
    }

    public String getMqlWhereClause() {
        return mqlWhereClause;
    }

    public void setMqlWhereClause(String mqlWhereClause) {
        this.mqlWhereClause = mqlWhereClause;
    }

    public ERCrawlQueryFilter withType(ERCrawlableType type) {
        this.type = type;
        return this;
    }

    public ERCrawlQueryFilter withMqlWhereClause(String mqlWhereClause) {
        this.mqlWhereClause = mqlWhereClause;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ERCrawlQueryFilter{");
        builder.append("type=");
        builder.append(this.type);
        builder.append(", mqlWhereClause=");
        builder.append(this.mqlWhereClause);
        builder.append("}");
        return builder.toString();
    }
}
