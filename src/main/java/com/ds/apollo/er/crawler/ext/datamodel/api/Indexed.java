package com.ds.apollo.er.crawler.ext.datamodel.api;

/**
 * Annotation without value: the attribute is indexed.
 */
public class Indexed extends Annotation {

    public Indexed() {
    }
}
