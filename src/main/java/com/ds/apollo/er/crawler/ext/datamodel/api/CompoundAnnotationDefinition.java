package com.ds.apollo.er.crawler.ext.datamodel.api;

/**
 * Definition of an annotation class, that a {@link CompoundAnnotation} refers to by its name.
 */
public class CompoundAnnotationDefinition extends ClassDefinition {

    public CompoundAnnotationDefinition() {
    }

    @Override
    public CompoundAnnotationDefinition withName(String name) {
        setName(name);
        return this;
    }

    public CompoundAnnotationDefinition withDescription(String description) {
        setDescription(description);
        return this;
    }
}
