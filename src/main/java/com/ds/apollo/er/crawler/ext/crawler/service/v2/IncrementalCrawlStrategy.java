/*
 * Field-less crawl strategy whose only behaviour is its type name and its visitor dispatch;
 * Validator.Checker's visit for it checks nothing.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class IncrementalCrawlStrategy extends CrawlStrategy {

    public IncrementalCrawlStrategy() {
        this.type = "IncrementalCrawlStrategy";
    }

    /**
     * Routes to visitIncrementalCrawlStrategy.
     */
    @Override
    public <R> R accept(Visitor<R> visitor) {
        return visitor.visitIncrementalCrawlStrategy(this);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("IncrementalCrawlStrategy{");
        builder.append("}");
        return builder.toString();
    }
}
