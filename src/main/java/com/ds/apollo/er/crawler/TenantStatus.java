/*
 * Holds an immutable snapshot of one tenant's state for an activity: activity, flags, crawlable
 * event count, an optional crawl resource and the time it was built. Any change is made by
 * building a new instance, so each one carries its own creation timestamp. Equality and hash code
 * depend only on tenant and activity, so snapshots of the same tenant with different flags compare
 * equal.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.util.Strings;

import java.time.Instant;

/**
 * {@link ITenantStatus} implementation
 * 
 */
@ThreadSafe
public class TenantStatus implements ITenantStatus {

    private final String tenant;
    private final String activity;
    private final boolean active;
    private final boolean crawlInitialized;
    private final int crawlableEventCount;
    private final long timestampInEpochMilli;
    private final boolean registered;
    private final CrawlResource crawlResource;

    public TenantStatus(final String tenant,
            final String activity,
            final boolean active,
            final boolean crawlInitialized,
            final int crawlableEventCount,
            final boolean registered,
            final CrawlResource crawlResource) {
        // Tenant and activity must be non-empty; the crawl resource may be null.
        this.tenant = Strings.requireNotNullOrEmpty(tenant, "tenant");
        this.activity = Strings.requireNotNullOrEmpty(activity, "activity");
        this.active = active;
        this.crawlInitialized = crawlInitialized;
        this.crawlableEventCount = crawlableEventCount;
        this.crawlResource = crawlResource;
        this.registered = registered;
        // The timestamp is taken at construction, so it records when this snapshot was built, not
        // when the tenant's state changed.
        this.timestampInEpochMilli = Instant.now().toEpochMilli();
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also rejects null, so equals(null) returns false.
        if (!(obj instanceof TenantStatus)) {
            return false;
        }
        TenantStatus other = (TenantStatus) obj;
        // Only tenant and activity are compared, so two snapshots that differ in registered or
        // active are still equal.
        if (tenant.equals(other.tenant)
                && activity.equals(other.activity)) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public String getActivity() {
        return activity;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public int getCrawlableEventCount() {
        return crawlableEventCount;
    }

    /**
     * Get the tenant associated crawl resource
     * 
     * @return the crawl resource, possibly null
     */
    public CrawlResource getCrawlResource() {
        return crawlResource;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public String getTenant() {
        return tenant;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public long getTimestampInEpochMilli() {
        return timestampInEpochMilli;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public int hashCode() {
        // The hash uses the same two fields as equals, which keeps equal statuses in the same hash
        // bucket.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((tenant == null) ? 0 : tenant.hashCode());
        result = prime * result + ((activity == null) ? 0 : activity.hashCode());
        return result;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean isCrawlInitialized() {
        return crawlInitialized;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public boolean isRegistered() {
        return registered;
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public String toString() {
        // Every field except activity and the crawl resource is listed.
        StringBuilder builder = new StringBuilder();
        builder.append("TenantStatus [tenant=");
        builder.append(tenant);
        builder.append(", active=");
        builder.append(active);
        builder.append(", registered=");
        builder.append(registered);
        builder.append(", crawlInitialized=");
        builder.append(crawlInitialized);
        builder.append(", crawlableEventCount=");
        builder.append(crawlableEventCount);
        builder.append(", timestampInEpochMilli=");
        builder.append(timestampInEpochMilli);
        builder.append("]");
        return builder.toString();
    }

}
