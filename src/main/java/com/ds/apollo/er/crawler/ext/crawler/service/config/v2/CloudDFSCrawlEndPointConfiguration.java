/*
 * Holds the index unit name of a Data Factory Server end point whose server and credentials are
 * not kept here; copy, equals, hashCode and toString all work on that one field, while the
 * inherited type name is fixed by the constructors.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.config.v2;

import java.util.Objects;

/**
 * Data Factory Server end point of the 3DS cloud (server URL and credentials come from the environment).
 */
public class CloudDFSCrawlEndPointConfiguration extends CrawlEndPointConfiguration {

    String indexUnitName;

    /**
     * Sets the type name that identifies this subclass in JSON; the copy constructor calls this
     * constructor first, so copies carry the same name.
     */
    public CloudDFSCrawlEndPointConfiguration() {
        this.type = "CloudDFSCrawlEndPointConfiguration";
    }

    public CloudDFSCrawlEndPointConfiguration(final CloudDFSCrawlEndPointConfiguration that) {
        this();
        this.indexUnitName = that.getIndexUnitName();
    }

    public String getIndexUnitName() {
        return indexUnitName;
    }

    public void setIndexUnitName(String indexUnitName) {
        this.indexUnitName = indexUnitName;
    }

    @Override
    public CloudDFSCrawlEndPointConfiguration copy() {
        return new CloudDFSCrawlEndPointConfiguration(this);
    }

    /**
     * Changes this instance and returns it rather than a copy, so chained calls edit the same
     * object.
     */
    public CloudDFSCrawlEndPointConfiguration withIndexUnitName(String indexUnitName) {
        this.indexUnitName = indexUnitName;
        return this;
    }

    @Override
    public int hashCode() {
        return Objects.hash( this.indexUnitName );
    }

    /**
     * Compares only the index unit name; the inherited type name is not compared.
     */
    @Override
    public boolean equals(Object testObject) {
        if( this == testObject) {
            return true;
        }

        if( !(testObject instanceof CloudDFSCrawlEndPointConfiguration) ) {
            return false;
        }

        final CloudDFSCrawlEndPointConfiguration that = (CloudDFSCrawlEndPointConfiguration) testObject;
        return Objects.equals( this.indexUnitName, that.indexUnitName);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CloudDFSCrawlEndPointConfiguration{");
        builder.append("indexUnitName=");
        builder.append(this.indexUnitName);
        builder.append("}");
        return builder.toString();
    }
}
