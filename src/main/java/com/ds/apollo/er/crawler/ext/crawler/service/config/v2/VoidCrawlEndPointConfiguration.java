/*
 * Marks an end point with no settings, so every instance is interchangeable: all instances are
 * equal to each other and share one hash, and copy returns a new instance with only the type name
 * set.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.config.v2;

import java.util.Objects;

/**
 * End point that drops every indexing order.
 */
public class VoidCrawlEndPointConfiguration extends CrawlEndPointConfiguration {

    public VoidCrawlEndPointConfiguration() {
        this.type = "VoidCrawlEndPointConfiguration";
    }

    public VoidCrawlEndPointConfiguration(final VoidCrawlEndPointConfiguration that) {
        this();
    }

    @Override
    public VoidCrawlEndPointConfiguration copy() {
        return new VoidCrawlEndPointConfiguration(this);
    }

    @Override
    public int hashCode() {
        // Hashes a fixed string so the hash is the same for every instance, as equals requires
        // when all instances compare equal.
        return Objects.hash( "VoidCrawlEndPointConfiguration" );
    }

    @Override
    public boolean equals(Object testObject) {
        if( this == testObject) {
            return true;
        }

        if( !(testObject instanceof VoidCrawlEndPointConfiguration) ) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("VoidCrawlEndPointConfiguration{");
        builder.append("}");
        return builder.toString();
    }
}
