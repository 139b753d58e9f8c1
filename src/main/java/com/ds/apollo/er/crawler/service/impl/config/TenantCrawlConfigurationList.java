/*
 * Wraps an ordered list of per-tenant crawl configurations that starts empty, with the same copy
 * and builder rules as the logging list: copies are deep, while the setter and the list overload
 * of withConfigurations keep the caller's list.
 */
package com.ds.apollo.er.crawler.service.impl.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TenantCrawlConfigurationList {


    List<TenantCrawlConfiguration> configurations = new ArrayList<>();

    public TenantCrawlConfigurationList() {
    }

    /**
     * Deep-copies the list: each non-null entry is duplicated through its copy(), null entries
     * stay null in place, and a null list stays null; for example, two entries [a, null] become
     * [copy of a, null].
     */
    public TenantCrawlConfigurationList(final TenantCrawlConfigurationList that) {
        if( that.getConfigurations() != null ) {
            this.configurations = new ArrayList<>();
            for( TenantCrawlConfiguration elem: that.getConfigurations() ) {
                this.configurations.add( (elem != null) ? elem.copy() : null );
            }
        } else {
            this.configurations = null;
        }

    }

    public List<TenantCrawlConfiguration> getConfigurations() {
        return configurations;
    }

    public void setConfigurations(List<TenantCrawlConfiguration> configurations) {
        this.configurations = configurations;
    }

    public TenantCrawlConfigurationList copy() {
        return new TenantCrawlConfigurationList(this);
    }

    /**
     * Builds a new list from the arguments in order and returns this; a null array throws
     * NullPointerException, while null elements are kept.
     */
    public TenantCrawlConfigurationList withConfigurations(TenantCrawlConfiguration... configurations) {
        this.configurations = new ArrayList<>();
        for( TenantCrawlConfiguration elem: configurations ) {
            this.configurations.add(elem);
        }
        return this;
    }

    public TenantCrawlConfigurationList withConfigurations(List<TenantCrawlConfiguration> configurations) {
        this.configurations = configurations;
        return this;
    }

    /**
     * Equality and hash follow the list's own, so order matters and two null lists count as equal.
     */
    @Override
    public int hashCode() {
        return Objects.hash( this.configurations );
    }

    @Override
    public boolean equals(Object testObject) {
        if( this == testObject) {
            return true;
        }

        if( !(testObject instanceof TenantCrawlConfigurationList) ) {
            return false;
        }

        final TenantCrawlConfigurationList that = (TenantCrawlConfigurationList) testObject;
        return Objects.equals( this.configurations, that.configurations);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TenantCrawlConfigurationList{");
        builder.append("configurations=");
        builder.append(this.configurations);
        builder.append("}");
        return builder.toString();
    }
}
