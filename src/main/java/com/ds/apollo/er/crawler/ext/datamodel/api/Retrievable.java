package com.ds.apollo.er.crawler.ext.datamodel.api;

/**
 * Annotation without value: the attribute can be retrieved from the index.
 */
public class Retrievable extends Annotation {

    public Retrievable() {
    }
}
