/*
 * Describes a crawl configuration as registered, tying the activity and the tenant to the
 * CrawlConfiguration itself. All three fields start null, and no code shown here checks them.
 * Setters and with-methods assign in place; the with-methods return this, so a value can be built
 * as new RegisteredCrawlConfiguration().withTenant(t).withActivity(a).withCrawlConfiguration(c).
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CrawlConfiguration;

public class RegisteredCrawlConfiguration {

    String activity;

    /**
     * Held by reference, so changes made afterwards to the passed configuration are visible
     * through getCrawlConfiguration.
     */
    CrawlConfiguration crawlConfiguration;

    String tenant;

    public RegisteredCrawlConfiguration() {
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

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public RegisteredCrawlConfiguration withActivity(String activity) {
        this.activity = activity;
        return this;
    }

    public RegisteredCrawlConfiguration withCrawlConfiguration(CrawlConfiguration crawlConfiguration) {
        this.crawlConfiguration = crawlConfiguration;
        return this;
    }

    public RegisteredCrawlConfiguration withTenant(String tenant) {
        this.tenant = tenant;
        return this;
    }

    /**
     * Prints the fields in the order activity, crawlConfiguration, tenant, with a null shown as
     * the text null.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RegisteredCrawlConfiguration{");
        builder.append("activity=");
        builder.append(this.activity);
        builder.append(", crawlConfiguration=");
        builder.append(this.crawlConfiguration);
        builder.append(", tenant=");
        builder.append(this.tenant);
        builder.append("}");
        return builder.toString();
    }
}
