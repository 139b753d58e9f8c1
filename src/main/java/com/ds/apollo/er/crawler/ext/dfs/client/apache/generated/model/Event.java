package com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model;

import java.util.Objects;

/**
 * A Data Factory event, one change of an index unit. Its kind is told by its {@code action}, the simple name of its
 * class ({@link AddOrReplaceItem}, {@link DeleteItem}, {@link AddOrReplaceClass}, {@link DeleteClass},
 * {@link DeleteItemsWithPredicate}); in JSON, an event is an object holding {@code action} and the fields of its kind.
 */
public class Event {

    String action;

    public Event() {
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Event withAction(String action) {
        this.action = action;
        return this;
    }

    @Override
    public int hashCode() {
        return Objects.hash( this.action );
    }

    @Override
    public boolean equals(Object testObject) {
        if( this == testObject) {
            return true;
        }

        if( testObject == null || testObject.getClass() != this.getClass() ) {
            return false;
        }

        final Event that = (Event) testObject;
        return Objects.equals( this.action, that.action);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Event{");
        builder.append("action=");
        builder.append(this.action);
        builder.append("}");
        return builder.toString();
    }
}
