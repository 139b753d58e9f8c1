/*
 * Holds the state of one tenant for one activity: whether it is active, registered and
 * crawl-initialized, plus a list of item counts. Subclasses such as ERTenantStatus replace type in
 * their constructors and override each with-method with a narrower return type. The fields are
 * package-private, and ERTenantStatus's toString reads them directly. Every field except type
 * starts null, and the with-methods set fields on this instance and return it.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

import java.util.List;

/**
 * Status of a tenant activity; travels in JSON with its {@code type} name.
 */
public class TenantStatus {

    /** Type name written in JSON, set by each concrete class (see util.ObjectMapper). */
    String type;

    String tenant;

    String activity;

    /**
     * The three flags are boxed Booleans, so getters such as isActive return null until they are
     * set, and unboxing such a result into a boolean throws a NullPointerException.
     */
    Boolean active;

    Boolean registered;

    Boolean crawlInitialized;

    /**
     * Stored by reference without copying; null and empty lists are both kept as given.
     */
    List<CrawlableItemCount> crawlableItemCounts;

    /**
     * Base value of type; a subclass constructor body runs after this one and overwrites it.
     */
    public TenantStatus() {
        this.type = "TenantStatus";
    }

    /**
     * Read-only: this class has no setter for type, so it changes only in constructors.
     */
    public String getType() {
        return type;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Boolean isRegistered() {
        return registered;
    }

    public void setRegistered(Boolean registered) {
        this.registered = registered;
    }

    public Boolean isCrawlInitialized() {
        return crawlInitialized;
    }

    public void setCrawlInitialized(Boolean crawlInitialized) {
        this.crawlInitialized = crawlInitialized;
    }

    public List<CrawlableItemCount> getCrawlableItemCounts() {
        return crawlableItemCounts;
    }

    public void setCrawlableItemCounts(List<CrawlableItemCount> crawlableItemCounts) {
        this.crawlableItemCounts = crawlableItemCounts;
    }

    public TenantStatus withTenant(String tenant) {
        this.tenant = tenant;
        return this;
    }

    public TenantStatus withActivity(String activity) {
        this.activity = activity;
        return this;
    }

    public TenantStatus withActive(Boolean active) {
        this.active = active;
        return this;
    }

    public TenantStatus withRegistered(Boolean registered) {
        this.registered = registered;
        return this;
    }

    public TenantStatus withCrawlInitialized(Boolean crawlInitialized) {
        this.crawlInitialized = crawlInitialized;
        return this;
    }

    public TenantStatus withCrawlableItemCounts(List<CrawlableItemCount> crawlableItemCounts) {
        this.crawlableItemCounts = crawlableItemCounts;
        return this;
    }

    /**
     * Leaves type out of the output; a fresh instance prints TenantStatus{tenant=null,
     * activity=null, active=null, registered=null, crawlInitialized=null,
     * crawlableItemCounts=null}.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TenantStatus{");
        builder.append("tenant=");
        builder.append(this.tenant);
        builder.append(", activity=");
        builder.append(this.activity);
        builder.append(", active=");
        builder.append(this.active);
        builder.append(", registered=");
        builder.append(this.registered);
        builder.append(", crawlInitialized=");
        builder.append(this.crawlInitialized);
        builder.append(", crawlableItemCounts=");
        builder.append(this.crawlableItemCounts);
        builder.append("}");
        return builder.toString();
    }
}
