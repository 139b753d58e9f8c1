package com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * Event that deletes a class, by its fully qualified name, from the data model of an index unit: action
 * {@code DeleteClass}. The class name is written {@code class} in JSON.
 */
public class DeleteClass extends Event {

    @SerializedName("class")
    String propertyClass;

    public DeleteClass() {
    }

    public String getPropertyClass() {
        return propertyClass;
    }

    public void setPropertyClass(String propertyClass) {
        this.propertyClass = propertyClass;
    }

    public DeleteClass withPropertyClass(String propertyClass) {
        this.propertyClass = propertyClass;
        return this;
    }

    @Override
    public int hashCode() {
        return Objects.hash( super.hashCode(), this.propertyClass );
    }

    @Override
    public boolean equals(Object testObject) {
        if( !super.equals(testObject) ) {
            return false;
        }

        final DeleteClass that = (DeleteClass) testObject;
        return Objects.equals( this.propertyClass, that.propertyClass);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DeleteClass{");
        builder.append("action=");
        builder.append(this.action);
        builder.append(", propertyClass=");
        builder.append(this.propertyClass);
        builder.append("}");
        return builder.toString();
    }
}
