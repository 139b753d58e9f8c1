/*
 * Annotation that carries an attribute's default value as a string; its equality and hash add that
 * value to Annotation's class-based rule.
 */
package com.ds.apollo.er.crawler.ext.datamodel.api;

import java.util.Objects;

/**
 * Annotation that gives the default value of an attribute.
 */
public class DefaultValue extends Annotation {

    private String value;

    public DefaultValue() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public DefaultValue withValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public boolean equals(Object o) {

        // The cast is reached only after super.equals has confirmed that o is a DefaultValue; a
        // null value equals only another null value.
        return super.equals(o) && Objects.equals(value, ((DefaultValue) o).value);
    }

    @Override
    public int hashCode() {

        return 31 * super.hashCode() + Objects.hashCode(value);
    }

    @Override
    public String toString() {

        return "DefaultValue [value=" + value + "]";
    }
}
