package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.dm.ITenantAware;

/**
 * Tenant status.
 */
public interface ITenantStatus extends ITenantAware {

    String getActivity();

    /**
     * This count may only be filled in when statuses are requested with
     * retrieveCrawlableEventCount.
     */
    int getCrawlableEventCount();

    boolean isRegistered();

    /**
     * The timestamp value reflects:
     * <ul>
     * <li>{@code StartTime} if the Tenant is active,</li>
     * <li>{@code EndTime} otherwise</li>
     * </ul>
     * <p>
     * For instance, 1441281000123
     * </p>
     * 
     * @return a time stamp
     */
    long getTimestampInEpochMilli();

    /**
     * Decides what getTimestampInEpochMilli returns: the start time when true, the end time
     * otherwise.
     */
    boolean isActive();

    boolean isCrawlInitialized();

}
