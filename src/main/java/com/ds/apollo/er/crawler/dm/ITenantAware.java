/*
 * Declares one getter through which implementers expose their tenant string.
 */
package com.ds.apollo.er.crawler.dm;

public interface ITenantAware {
	String getTenant();
}
