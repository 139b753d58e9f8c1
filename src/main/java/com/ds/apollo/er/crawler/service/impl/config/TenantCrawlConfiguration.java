/*
 * Ties one CrawlConfiguration to a tenant and an activity string, as a mutable bean with plain
 * setters and chaining with* methods. copy() returns a copy whose CrawlConfiguration is produced
 * by that type's own copy(). Equality and hashing cover all three fields.
 */
package com.ds.apollo.er.crawler.service.impl.config;

import com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CrawlConfiguration;

import java.util.Objects;

public class TenantCrawlConfiguration {


    String activity;

    CrawlConfiguration crawlConfiguration;

    String tenant;

    public TenantCrawlConfiguration() {
    }

    /**
     * The two strings are shared, which is harmless because strings are immutable; the
     * CrawlConfiguration is duplicated through its copy() unless it is null, so the copy holds a
     * separate object rather than the source's. that must not be null.
     */
    public TenantCrawlConfiguration(final TenantCrawlConfiguration that) {
        this.activity = that.getActivity();
        this.crawlConfiguration = (that.getCrawlConfiguration() != null) ? that.getCrawlConfiguration().copy() : null;
        this.tenant = that.getTenant();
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

    public TenantCrawlConfiguration copy() {
        return new TenantCrawlConfiguration(this);
    }

    /**
     * Each with* method changes this object and returns it rather than a new instance, so chaining
     * on a shared instance mutates it for every holder.
     */
    public TenantCrawlConfiguration withActivity(String activity) {
        this.activity = activity;
        return this;
    }

    public TenantCrawlConfiguration withCrawlConfiguration(CrawlConfiguration crawlConfiguration) {
        this.crawlConfiguration = crawlConfiguration;
        return this;
    }

    public TenantCrawlConfiguration withTenant(String tenant) {
        this.tenant = tenant;
        return this;
    }

    @Override
    public int hashCode() {
        // Relies on CrawlConfiguration's own hashCode and equals, so results depend on how that
        // type defines them.
        return Objects.hash( this.activity, this.crawlConfiguration, this.tenant );
    }

    @Override
    public boolean equals(Object testObject) {
        if( this == testObject) {
            return true;
        }

        if( !(testObject instanceof TenantCrawlConfiguration) ) {
            return false;
        }

        final TenantCrawlConfiguration that = (TenantCrawlConfiguration) testObject;
        return Objects.equals( this.activity, that.activity) && Objects.equals( this.crawlConfiguration, that.crawlConfiguration) && Objects.equals( this.tenant, that.tenant);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TenantCrawlConfiguration{");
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
