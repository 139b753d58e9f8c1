package com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model;

import java.util.Objects;

/**
 * An annotation of a {@link ClassDefinition} or an {@link AttributeDefinition}: its name (such as {@code Indexed}, or the
 * fully qualified name of a compound annotation) and its value, if it has one (such as the value of a
 * {@code DefaultValue}).
 */
public class Annotation {

    String name;

    String value;

    public Annotation() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Annotation withName(String name) {
        this.name = name;
        return this;
    }

    public Annotation withValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public int hashCode() {
        return Objects.hash( this.name, this.value );
    }

    @Override
    public boolean equals(Object testObject) {
        if( this == testObject) {
            return true;
        }

        if( !(testObject instanceof Annotation) ) {
            return false;
        }

        final Annotation that = (Annotation) testObject;
        return Objects.equals( this.name, that.name) && Objects.equals( this.value, that.value);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Annotation{");
        builder.append("name=");
        builder.append(this.name);
        builder.append(", value=");
        builder.append(this.value);
        builder.append("}");
        return builder.toString();
    }
}
