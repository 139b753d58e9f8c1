package com.ds.apollo.er.crawler.ext.datamodel.api;

/**
 * How the values of an {@link AttributeDefinition} are arranged; none (a {@code null} structure) means a single value.
 */
public enum Structure {

    Collection,
    List,
    Map,
    MultiMap
}
