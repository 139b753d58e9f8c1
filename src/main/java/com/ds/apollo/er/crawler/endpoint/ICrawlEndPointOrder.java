/*
 * An order placed on the shared queue and dispatched to a visitor by its type.
 */
package com.ds.apollo.er.crawler.endpoint;

public interface ICrawlEndPointOrder {

    public <P, R> R accept(ICrawlEndPointOrderVisitor<P, R> v, P p) throws InterruptedException;
}
