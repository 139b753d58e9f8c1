package com.ds.apollo.er.crawler.ext.crawler.service.v2;

/**
 * Operation parameters that name the tenant activity they apply to.
 */
public interface ActivityAware {

    String getActivity();
}
