/*
 * Annotation that holds the name of a compound annotation definition; two of them are equal only
 * when both their class and their name match.
 */
package com.ds.apollo.er.crawler.ext.datamodel.api;

import java.util.Objects;

/**
 * Annotation that refers, by its name, to a {@link CompoundAnnotationDefinition}.
 */
public class CompoundAnnotation extends Annotation {

    private String name;

    public CompoundAnnotation() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CompoundAnnotation withName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public boolean equals(Object o) {

        // super.equals first rejects null and any other class, so the cast only ever runs on a
        // CompoundAnnotation.
        return super.equals(o) && Objects.equals(name, ((CompoundAnnotation) o).name);
    }

    @Override
    public int hashCode() {

        return 31 * super.hashCode() + Objects.hashCode(name);
    }

    @Override
    public String toString() {

        return "CompoundAnnotation [name=" + name + "]";
    }
}
