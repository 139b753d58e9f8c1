/*
 * Wraps the list of Notification objects answered for an ingest; its equality, hash and text form
 * delegate to that list and so to each Notification's own methods.
 */
package com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model;

import java.util.List;
import java.util.Objects;

/**
 * The answer of the Data Factory to an ingest: its {@link Notification}s.
 */
public class Notifications {

    /**
     * Stored as given, without copying; null until set, and the getter then returns null rather
     * than an empty list.
     */
    List<Notification> notifications;

    public Notifications() {
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public void setNotifications(List<Notification> notifications) {
        this.notifications = notifications;
    }

    public Notifications withNotifications(List<Notification> notifications) {
        this.notifications = notifications;
        return this;
    }

    @Override
    public int hashCode() {
        return Objects.hash( this.notifications );
    }

    @Override
    public boolean equals(Object testObject) {
        if( this == testObject) {
            return true;
        }

        if( !(testObject instanceof Notifications) ) {
            return false;
        }

        final Notifications that = (Notifications) testObject;
        // List equality follows order, so the same notifications in another order make two answers
        // unequal.
        return Objects.equals( this.notifications, that.notifications);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Notifications{");
        builder.append("notifications=");
        builder.append(this.notifications);
        builder.append("}");
        return builder.toString();
    }
}
