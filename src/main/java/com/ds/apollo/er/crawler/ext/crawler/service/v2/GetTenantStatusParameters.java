/*
 * Parameters naming the activity whose tenant status is requested, exposed through the
 * ActivityAware getter.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class GetTenantStatusParameters implements ActivityAware {

    /**
     * Starts as "default", so only an explicitly written value can make Validator's notEmpty check
     * on activity fail.
     */
    String activity = "default";

    public GetTenantStatusParameters() {
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public GetTenantStatusParameters withActivity(String activity) {
        this.activity = activity;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("GetTenantStatusParameters{");
        builder.append("activity=");
        builder.append(this.activity);
        builder.append("}");
        return builder.toString();
    }
}
