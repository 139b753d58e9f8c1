/*
 * Carries one URI on top of the action inherited from Event; equality and hash combine Event's
 * action check with the URI.
 */
package com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model;

import java.util.Objects;

/**
 * Event that deletes the item of a URI from an index unit: action {@code DeleteItem}.
 */
public class DeleteItem extends Event {

    String uri;

    public DeleteItem() {
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public DeleteItem withUri(String uri) {
        this.uri = uri;
        return this;
    }

    @Override
    public int hashCode() {
        return Objects.hash( super.hashCode(), this.uri );
    }

    @Override
    public boolean equals(Object testObject) {
        // Event.equals is true only for the same reference or for an object of exactly this class
        // with an equal action, so a null, another event kind or a subclass stops here.
        if( !super.equals(testObject) ) {
            return false;
        }

        // The cast cannot throw: reaching this line means super.equals found exactly the same
        // class.
        final DeleteItem that = (DeleteItem) testObject;
        return Objects.equals( this.uri, that.uri);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DeleteItem{");
        builder.append("action=");
        builder.append(this.action);
        builder.append(", uri=");
        builder.append(this.uri);
        builder.append("}");
        return builder.toString();
    }
}
