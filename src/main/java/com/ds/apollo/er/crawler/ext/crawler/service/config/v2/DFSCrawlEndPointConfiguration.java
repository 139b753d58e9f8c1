/*
 * Holds the server URL, key/value properties and index unit name of a Data Factory Server end
 * point. The copy constructor duplicates the property list and each property in it, so a copy can
 * be edited without touching the source; equals, hashCode and toString cover all three fields, but
 * not the inherited type name.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.config.v2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Data Factory Server end point; {@code properties} hold PASSPORT_URL/PASSPORT_USER/PASSPORT_PW or CLM_AGENT_ID/CLM_AGENT_PW.
 */
public class DFSCrawlEndPointConfiguration extends CrawlEndPointConfiguration {

    String serverUrl;

    /**
     * Starts as an empty list, so a new instance has a list to add properties to; setProperties or
     * withProperties can still make it null.
     */
    List<Property> properties = new ArrayList<>();

    String indexUnitName;

    public DFSCrawlEndPointConfiguration() {
        this.type = "DFSCrawlEndPointConfiguration";
    }

    /**
     * Calls this() first so the copy gets the type name, then replaces the default empty list; a
     * source with null properties yields a copy with null properties, not an empty list, and a
     * null element is copied as null.
     */
    public DFSCrawlEndPointConfiguration(final DFSCrawlEndPointConfiguration that) {
        this();
        this.serverUrl = that.getServerUrl();
        if( that.getProperties() != null ) {
            this.properties = new ArrayList<>();
            for( Property elem: that.getProperties() ) {
                this.properties.add( (elem != null) ? elem.copy() : null );
            }
        } else {
            this.properties = null;
        }
        this.indexUnitName = that.getIndexUnitName();
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }

    public String getIndexUnitName() {
        return indexUnitName;
    }

    public void setIndexUnitName(String indexUnitName) {
        this.indexUnitName = indexUnitName;
    }

    @Override
    public DFSCrawlEndPointConfiguration copy() {
        return new DFSCrawlEndPointConfiguration(this);
    }

    public DFSCrawlEndPointConfiguration withServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    /**
     * Stores the caller's list itself, so the caller and this object then share it; use copy for
     * an independent instance.
     */
    public DFSCrawlEndPointConfiguration withProperties(List<Property> properties) {
        this.properties = properties;
        return this;
    }

    public DFSCrawlEndPointConfiguration withIndexUnitName(String indexUnitName) {
        this.indexUnitName = indexUnitName;
        return this;
    }

    @Override
    public int hashCode() {
        return Objects.hash( this.serverUrl, this.properties, this.indexUnitName );
    }

    @Override
    public boolean equals(Object testObject) {
        if( this == testObject) {
            return true;
        }

        if( !(testObject instanceof DFSCrawlEndPointConfiguration) ) {
            return false;
        }

        final DFSCrawlEndPointConfiguration that = (DFSCrawlEndPointConfiguration) testObject;
        // The property lists are compared element by element in order, each by Property.equals; an
        // empty list and a null list are unequal.
        return Objects.equals( this.serverUrl, that.serverUrl) && Objects.equals( this.properties, that.properties) && Objects.equals( this.indexUnitName, that.indexUnitName);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DFSCrawlEndPointConfiguration{");
        builder.append("serverUrl=");
        builder.append(this.serverUrl);
        builder.append(", properties=");
        builder.append(this.properties);
        builder.append(", indexUnitName=");
        builder.append(this.indexUnitName);
        builder.append("}");
        return builder.toString();
    }
}
