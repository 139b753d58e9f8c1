package com.ds.apollo.er.crawler.ext.crawler.service.v2;

/**
 * Kinds of ENOVIA items a crawl can be restricted to (one per crawler record kind).
 */
public enum ERCrawlableType {
    ACCESS_LIST,
    ASSOCIATION,
    BUSINESS_OBJECT,
    CONNECTION,
    PATH,
    GROUP,
    PERSON,
    POLICY,
    ROLE,
    ATTRIBUTE,
    BUSINESS_OBJECT_TYPE,
    CONNECTION_TYPE,
    INTERFACE_TYPE,
    PATH_TYPE,
    LINK_TYPE,
    FORMAT,
    DIMENSION,
    PACKAGE,
    SEARCHINDEX_CONFIG,
    MODULE,
    BRANCH,
    BUSINESS_OBJECT_CONTENT,
    CONNECTION_CONTENT,
    PATH_CONTENT
}
