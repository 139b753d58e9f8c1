package com.ds.apollo.er.crawler.endpoint;

public interface ICrawlEndPointStats {

    /**
     * @return Total sent orders
     */
    public long getTotalSentOrders();

    /**
     * Total bytes sent.
     */
    public long getTotalSentBytes();
}
