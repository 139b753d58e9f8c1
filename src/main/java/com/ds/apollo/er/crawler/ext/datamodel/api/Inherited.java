package com.ds.apollo.er.crawler.ext.datamodel.api;

/**
 * Annotation without value: the annotated element is inherited.
 */
public class Inherited extends Annotation {

    public Inherited() {
    }
}
