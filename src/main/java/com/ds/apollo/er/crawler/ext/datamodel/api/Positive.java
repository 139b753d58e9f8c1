package com.ds.apollo.er.crawler.ext.datamodel.api;

/**
 * Annotation without value: the values of the attribute are positive.
 */
public class Positive extends Annotation {

    public Positive() {
    }
}
