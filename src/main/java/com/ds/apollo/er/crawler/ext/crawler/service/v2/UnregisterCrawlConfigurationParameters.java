/*
 * Parameters naming the activity whose crawl configuration is to be unregistered.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class UnregisterCrawlConfigurationParameters implements ActivityAware {

    /**
     * Unlike the get-parameter classes, there is no "default" value here, so an activity must be
     * set for Validator's notEmpty check.
     */
    String activity;

    public UnregisterCrawlConfigurationParameters() {
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public UnregisterCrawlConfigurationParameters withActivity(String activity) {
        this.activity = activity;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("UnregisterCrawlConfigurationParameters{");
        builder.append("activity=");
        builder.append(this.activity);
        builder.append("}");
        return builder.toString();
    }
}
