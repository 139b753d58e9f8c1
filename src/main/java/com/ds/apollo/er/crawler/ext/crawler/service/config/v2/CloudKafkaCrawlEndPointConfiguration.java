/*
 * Holds the topic and extra key/value properties of a Kafka end point whose servers are not listed
 * here; the copy constructor makes a deep copy of the properties, and equality, hashing and text
 * all cover both fields.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.config.v2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Kafka end point of the 3DS cloud (servers come from the platform services).
 */
public class CloudKafkaCrawlEndPointConfiguration extends CrawlEndPointConfiguration {

    List<Property> properties;

    String topic;

    public CloudKafkaCrawlEndPointConfiguration() {
        this.type = "CloudKafkaCrawlEndPointConfiguration";
    }

    /**
     * Copies each property through Property.copy, so the copy never shares a Property with the
     * source; a null element stays null and a null list stays null, so copying a default instance
     * keeps properties null.
     */
    public CloudKafkaCrawlEndPointConfiguration(final CloudKafkaCrawlEndPointConfiguration that) {
        this();
        if( that.getProperties() != null ) {
            this.properties = new ArrayList<>();
            for( Property elem: that.getProperties() ) {
                this.properties.add( (elem != null) ? elem.copy() : null );
            }
        } else {
            this.properties = null;
        }
        this.topic = that.getTopic();
    }

    public List<Property> getProperties() {
        return properties;
    }

    /**
     * Keeps the given list itself, not a copy, so later changes the caller makes to it show in
     * this configuration.
     */
    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    @Override
    public CloudKafkaCrawlEndPointConfiguration copy() {
        return new CloudKafkaCrawlEndPointConfiguration(this);
    }

    public CloudKafkaCrawlEndPointConfiguration withProperties(List<Property> properties) {
        this.properties = properties;
        return this;
    }

    public CloudKafkaCrawlEndPointConfiguration withTopic(String topic) {
        this.topic = topic;
        return this;
    }

    @Override
    public int hashCode() {
        // List hashing depends on element order, so the same properties in another order give
        // another hash and, per equals, are unequal.
        return Objects.hash( this.properties, this.topic );
    }

    @Override
    public boolean equals(Object testObject) {
        if( this == testObject) {
            return true;
        }

        if( !(testObject instanceof CloudKafkaCrawlEndPointConfiguration) ) {
            return false;
        }

        final CloudKafkaCrawlEndPointConfiguration that = (CloudKafkaCrawlEndPointConfiguration) testObject;
        return Objects.equals( this.properties, that.properties) && Objects.equals( this.topic, that.topic);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CloudKafkaCrawlEndPointConfiguration{");
        builder.append("properties=");
        builder.append(this.properties);
        builder.append(", topic=");
        builder.append(this.topic);
        builder.append("}");
        return builder.toString();
    }
}
