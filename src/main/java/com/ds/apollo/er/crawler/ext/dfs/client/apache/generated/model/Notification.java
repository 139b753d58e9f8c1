/*
 * Holds one Data Factory ingest message as a mutable bean whose setters and chaining with-methods
 * write the same three fields, while equality, hash and text form all use level, message and
 * eventIndex together.
 */
package com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model;

import java.util.Objects;

/**
 * A message of the Data Factory about an ingest: its level ({@code INFO}, {@code WARNING} or {@code ERROR}), its text,
 * and the index (from 0) in the ingested list of the event it is about, if any.
 */
public class Notification {

    /**
     * Kept as a free string; nothing here checks it against INFO, WARNING or ERROR.
     */
    String level;

    String message;

    /**
     * An Integer rather than an int, so null can mean no single event; eventIndex 2 points at the
     * third event of the ingested list.
     */
    Integer eventIndex;

    public Notification() {
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getEventIndex() {
        return eventIndex;
    }

    public void setEventIndex(Integer eventIndex) {
        this.eventIndex = eventIndex;
    }

    /**
     * Returns this so a notification can be built in one expression, such as new
     * Notification().withLevel("ERROR").withMessage(text).
     */
    public Notification withLevel(String level) {
        this.level = level;
        return this;
    }

    public Notification withMessage(String message) {
        this.message = message;
        return this;
    }

    public Notification withEventIndex(Integer eventIndex) {
        this.eventIndex = eventIndex;
        return this;
    }

    @Override
    public int hashCode() {
        return Objects.hash( this.level, this.message, this.eventIndex );
    }

    @Override
    public boolean equals(Object testObject) {
        if( this == testObject) {
            return true;
        }

        if( !(testObject instanceof Notification) ) {
            return false;
        }

        final Notification that = (Notification) testObject;
        // Objects.equals counts two null fields as equal, and hashCode uses the same three fields,
        // so equal notifications always hash alike.
        return Objects.equals( this.level, that.level) && Objects.equals( this.message, that.message) && Objects.equals( this.eventIndex, that.eventIndex);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Notification{");
        builder.append("level=");
        builder.append(this.level);
        builder.append(", message=");
        builder.append(this.message);
        builder.append(", eventIndex=");
        builder.append(this.eventIndex);
        builder.append("}");
        return builder.toString();
    }
}
