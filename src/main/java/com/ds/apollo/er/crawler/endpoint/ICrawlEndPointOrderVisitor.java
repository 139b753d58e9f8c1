/*
 * One handler per order type; P is an extra argument and R the result, and the worker uses Void
 * for both.
 */
package com.ds.apollo.er.crawler.endpoint;

public interface ICrawlEndPointOrderVisitor<P, R> {

    public R visit(SendIndexingOrder sendIndexingOrderOrder, P p);

    public R visit(SendNotificationOrder sendNotificationOrder, P p);

    public R visit(FlushCrawlEndPointOrder flushCrawlEndPointOrder, P p) throws InterruptedException;
}
