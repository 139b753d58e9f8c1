/*
 * Empty request object for a ping; Validator checks nothing, and toString prints PingParameters{}.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class PingParameters {

    public PingParameters() {
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PingParameters{");
        builder.append("}");
        return builder.toString();
    }
}
