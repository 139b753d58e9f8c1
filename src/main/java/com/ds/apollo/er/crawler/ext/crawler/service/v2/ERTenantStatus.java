/*
 * Tenant status that adds a count of crawlable events to the fields of TenantStatus. Each
 * inherited with-method is overridden only to narrow its return type, and the assignment is left
 * to the parent. A chain such as new ERTenantStatus().withTenant("t").withCrawlableEventCount(3)
 * therefore still compiles after an inherited with-method.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

import java.util.List;

public class ERTenantStatus extends TenantStatus {

    /**
     * Nullable boxed count; nothing in this class checks its sign or range.
     */
    Integer crawlableEventCount;

    /**
     * Replaces the type name that the TenantStatus constructor set, because the parent constructor
     * runs before this body.
     */
    public ERTenantStatus() {
        this.type = "ERTenantStatus";
    }

    public Integer getCrawlableEventCount() {
        return crawlableEventCount;
    }

    public void setCrawlableEventCount(Integer crawlableEventCount) {
        this.crawlableEventCount = crawlableEventCount;
    }

    public ERTenantStatus withCrawlableEventCount(Integer crawlableEventCount) {
        this.crawlableEventCount = crawlableEventCount;
        return this;
    }

    /**
     * Lets the parent store the value, then returns this typed as ERTenantStatus; each override
     * below follows the same pattern.
     */
    @Override
    public ERTenantStatus withTenant(String tenant) {
        super.withTenant(tenant);
        return this;
    }

    @Override
    public ERTenantStatus withActivity(String activity) {
        super.withActivity(activity);
        return this;
    }

    @Override
    public ERTenantStatus withActive(Boolean active) {
        super.withActive(active);
        return this;
    }

    @Override
    public ERTenantStatus withRegistered(Boolean registered) {
        super.withRegistered(registered);
        return this;
    }

    @Override
    public ERTenantStatus withCrawlInitialized(Boolean crawlInitialized) {
        super.withCrawlInitialized(crawlInitialized);
        return this;
    }

    @Override
    public ERTenantStatus withCrawlableItemCounts(List<CrawlableItemCount> crawlableItemCounts) {
        super.withCrawlableItemCounts(crawlableItemCounts);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ERTenantStatus{");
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
        builder.append(", crawlableEventCount=");
        builder.append(this.crawlableEventCount);
        builder.append("}");
        return builder.toString();
    }
}
