package com.ds.apollo.er.crawler.ext.datamodel.api;

/**
 * Annotation without value: the values of the attribute are stored uncompressed.
 */
public class Uncompressed extends Annotation {

    public Uncompressed() {
    }
}
