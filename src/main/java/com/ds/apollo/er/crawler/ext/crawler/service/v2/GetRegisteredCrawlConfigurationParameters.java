/*
 * Parameters naming the activity whose registered crawl configuration is requested; the
 * with-method mutates this instance and returns it.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class GetRegisteredCrawlConfigurationParameters implements ActivityAware {

    /**
     * Starts as "default", so an activity that is never set still passes Validator's notEmpty
     * check; only a value written later can make it fail.
     */
    String activity = "default";

    public GetRegisteredCrawlConfigurationParameters() {
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public GetRegisteredCrawlConfigurationParameters withActivity(String activity) {
        this.activity = activity;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("GetRegisteredCrawlConfigurationParameters{");
        builder.append("activity=");
        builder.append(this.activity);
        builder.append("}");
        return builder.toString();
    }
}
