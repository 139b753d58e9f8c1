package com.ds.apollo.er.crawler.ext.sgi.api;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;

/**
 * Prepares each request an SGI API client sends: may change the request or its context (cookies, headers).
 */
@FunctionalInterface
public interface RequestInterceptor {

    /**
     * @param request the request about to be sent
     * @param context the context it is sent with, new for each request
     * @return the request to send, <code>request</code> itself or another one
     */
    HttpUriRequest intercept(HttpUriRequest request, HttpClientContext context);
}
