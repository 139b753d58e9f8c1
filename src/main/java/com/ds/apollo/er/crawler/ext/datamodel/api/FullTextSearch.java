package com.ds.apollo.er.crawler.ext.datamodel.api;

/**
 * Annotation without value: the attribute is searchable as full text.
 */
public class FullTextSearch extends Annotation {

    public FullTextSearch() {
    }
}
