/*
 * Produces message ids of the form randomUUID + "_" + counter, such as "<uuid>_0" then "<uuid>_1".
 * Each instance has its own UUID, and the atomic counter keeps ids distinct across threads.
 */
package com.ds.apollo.er.crawler.bus;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

@ThreadSafe
public class MessageIdGenerator {

    private static final String SEPARATOR = "_";

    private final String crawlerId = UUID.randomUUID().toString();

    private final AtomicLong counter = new AtomicLong();

    public String generate() {

        return crawlerId + SEPARATOR + counter.getAndIncrement();
    }
}
