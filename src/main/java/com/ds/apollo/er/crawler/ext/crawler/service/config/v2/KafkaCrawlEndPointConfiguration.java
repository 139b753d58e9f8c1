/*
 * Holds the server URLs, topic and key/value properties of a Kafka end point. Copying duplicates
 * the property list and each Property, and copies the server URL list into a new list whose
 * strings are shared, which is enough because strings are immutable; equals, hashCode and toString
 * cover all three fields.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.config.v2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Kafka end point.
 */
public class KafkaCrawlEndPointConfiguration extends CrawlEndPointConfiguration {

    /**
     * Unlike the Data Factory end point, both lists start null rather than empty, so callers must
     * check for null before adding to them.
     */
    List<Property> properties;

    List<String> serverUrls;

    String topic;

    public KafkaCrawlEndPointConfiguration() {
        this.type = "KafkaCrawlEndPointConfiguration";
    }

    /**
     * A null properties list or null server URL list stays null in the copy; a null Property
     * element is copied as null.
     */
    public KafkaCrawlEndPointConfiguration(final KafkaCrawlEndPointConfiguration that) {
        this();
        if( that.getProperties() != null ) {
            this.properties = new ArrayList<>();
            for( Property elem: that.getProperties() ) {
                this.properties.add( (elem != null) ? elem.copy() : null );
            }
        } else {
            this.properties = null;
        }
        this.serverUrls = (that.getServerUrls() != null) ? new ArrayList<>(that.getServerUrls()) : null;
        this.topic = that.getTopic();
    }

    public List<Property> getProperties() {
        return properties;
    }

    public void setProperties(List<Property> properties) {
        this.properties = properties;
    }

    public List<String> getServerUrls() {
        return serverUrls;
    }

    public void setServerUrls(List<String> serverUrls) {
        this.serverUrls = serverUrls;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    @Override
    public KafkaCrawlEndPointConfiguration copy() {
        return new KafkaCrawlEndPointConfiguration(this);
    }

    public KafkaCrawlEndPointConfiguration withProperties(List<Property> properties) {
        this.properties = properties;
        return this;
    }

    /**
     * Changes this instance and returns it, storing the given list without copying it.
     */
    public KafkaCrawlEndPointConfiguration withServerUrls(List<String> serverUrls) {
        this.serverUrls = serverUrls;
        return this;
    }

    public KafkaCrawlEndPointConfiguration withTopic(String topic) {
        this.topic = topic;
        return this;
    }

    @Override
    public int hashCode() {
        // Lists hash by their elements in order, so server URLs given in another order make a
        // different hash and an unequal configuration.
        return Objects.hash( this.properties, this.serverUrls, this.topic );
    }

    @Override
    public boolean equals(Object testObject) {
        if( this == testObject) {
            return true;
        }

        if( !(testObject instanceof KafkaCrawlEndPointConfiguration) ) {
            return false;
        }

        final KafkaCrawlEndPointConfiguration that = (KafkaCrawlEndPointConfiguration) testObject;
        // Two instances whose topics are both null and whose lists hold equal elements in the same
        // order are equal, since Objects.equals treats two nulls as equal.
        return Objects.equals( this.properties, that.properties) && Objects.equals( this.serverUrls, that.serverUrls) && Objects.equals( this.topic, that.topic);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("KafkaCrawlEndPointConfiguration{");
        builder.append("properties=");
        builder.append(this.properties);
        builder.append(", serverUrls=");
        builder.append(this.serverUrls);
        builder.append(", topic=");
        builder.append(this.topic);
        builder.append("}");
        return builder.toString();
    }
}
