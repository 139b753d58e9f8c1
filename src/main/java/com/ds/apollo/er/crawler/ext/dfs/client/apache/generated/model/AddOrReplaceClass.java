/*
 * Event that carries one class definition for an index unit's data model. Through the super calls,
 * it adds the action inherited from Event to equality, hashing and toString.
 */
package com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model;

import java.util.Objects;

/**
 * Event that adds a class to the data model of an index unit, or replaces the class of the same name: action
 * {@code AddOrReplaceClass}.
 */
public class AddOrReplaceClass extends Event {

    /**
     * There is no import, so this is the ClassDefinition of this model package, not the data model
     * API type. The field is package-private, so code in this package can set it directly.
     */
    ClassDefinition classDefinition;

    public AddOrReplaceClass() {
    }

    public ClassDefinition getClassDefinition() {
        return classDefinition;
    }

    public void setClassDefinition(ClassDefinition classDefinition) {
        this.classDefinition = classDefinition;
    }

    public AddOrReplaceClass withClassDefinition(ClassDefinition classDefinition) {
        this.classDefinition = classDefinition;
        return this;
    }

    @Override
    public int hashCode() {
        return Objects.hash( super.hashCode(), this.classDefinition );
    }

    @Override
    public boolean equals(Object testObject) {
        if( !super.equals(testObject) ) {
            return false;
        }

        final AddOrReplaceClass that = (AddOrReplaceClass) testObject;
        // The cast runs only once Event.equals has accepted testObject.
        return Objects.equals( this.classDefinition, that.classDefinition);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AddOrReplaceClass{");
        builder.append("action=");
        builder.append(this.action);
        builder.append(", classDefinition=");
        builder.append(this.classDefinition);
        builder.append("}");
        return builder.toString();
    }
}
