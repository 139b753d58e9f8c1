/*
 * Parameters pairing an activity with the CrawlConfiguration to register for it or to replace for
 * it. Both start null and are set in place.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CrawlConfiguration;

public class RegisterOrUpdateCrawlConfigurationParameters implements ActivityAware {

    /**
     * No default, unlike the get-parameter classes, so Validator's notEmpty check on activity
     * needs a value set here.
     */
    String activity;

    /**
     * Validator first requires it to be non-null, and only then checks its end point configuration
     * under the prefix crawlConfiguration., which gives paths such as
     * crawlConfiguration.crawlEndPointConfiguration.topic.
     */
    CrawlConfiguration crawlConfiguration;

    public RegisterOrUpdateCrawlConfigurationParameters() {
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public CrawlConfiguration getCrawlConfiguration() {
        return crawlConfiguration;
    }

    public void setCrawlConfiguration(CrawlConfiguration crawlConfiguration) {
        this.crawlConfiguration = crawlConfiguration;
    }

    public RegisterOrUpdateCrawlConfigurationParameters withActivity(String activity) {
        this.activity = activity;
        return this;
    }

    public RegisterOrUpdateCrawlConfigurationParameters withCrawlConfiguration(CrawlConfiguration crawlConfiguration) {
        this.crawlConfiguration = crawlConfiguration;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RegisterOrUpdateCrawlConfigurationParameters{");
        builder.append("activity=");
        builder.append(this.activity);
        builder.append(", crawlConfiguration=");
        builder.append(this.crawlConfiguration);
        builder.append("}");
        return builder.toString();
    }
}
