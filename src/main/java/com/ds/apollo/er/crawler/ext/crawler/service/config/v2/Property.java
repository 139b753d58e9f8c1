/*
 * Holds one key/value pair used in the end point property lists; copying makes a new pair with the
 * same strings, and equality and hashing cover both key and value.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.config.v2;

import java.util.Objects;

/**
 * Key/value property.
 */
public class Property {

    String key;

    String value;

    public Property() {
    }

    /**
     * The end point copy constructors reach this through copy, so each copied list gets its own
     * Property objects.
     */
    public Property(final Property that) {
        this.key = that.getKey();
        this.value = that.getValue();
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Property copy() {
        return new Property(this);
    }

    public Property withKey(String key) {
        this.key = key;
        return this;
    }

    public Property withValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public int hashCode() {
        return Objects.hash( this.key, this.value );
    }

    @Override
    public boolean equals(Object testObject) {
        if( this == testObject) {
            return true;
        }

        if( !(testObject instanceof Property) ) {
            return false;
        }

        final Property that = (Property) testObject;
        // A null key or value matches only a null, so a pair with key a and value null equals
        // another with key a and value null, but not one whose value is x.
        return Objects.equals( this.key, that.key) && Objects.equals( this.value, that.value);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Property{");
        builder.append("key=");
        builder.append(this.key);
        builder.append(", value=");
        builder.append(this.value);
        builder.append("}");
        return builder.toString();
    }
}
