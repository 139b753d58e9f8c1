/*
 * Queue order wrapping one notification; the worker's visitor hands it to its end point's
 * sendNotification.
 */
package com.ds.apollo.er.crawler.endpoint;

import com.ds.apollo.er.crawler.bus.NotificationOrder;

import java.util.Objects;

public class SendNotificationOrder implements ICrawlEndPointOrder {

    private final NotificationOrder notificationOrder;

    public SendNotificationOrder(NotificationOrder notificationOrder) {
        // Null is rejected here, at enqueue time, instead of later on the worker thread.
        this.notificationOrder = Objects.requireNonNull(notificationOrder, "notificationOrder");
    }

    public NotificationOrder getNotificationOrder() {
        return notificationOrder;
    }

    @Override
    public <P, R> R accept(ICrawlEndPointOrderVisitor<P, R> v, P p) {
        return v.visit(this, p);
    }
}
