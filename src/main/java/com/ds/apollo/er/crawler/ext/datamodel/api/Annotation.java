package com.ds.apollo.er.crawler.ext.datamodel.api;

/**
 * Base type of the annotations set on a {@link ClassDefinition} or an {@link AttributeDefinition}.
 * <p>
 * An annotation without value is identified by its class alone: two of them are equal when they have the same class.
 * Subclasses that hold values extend {@link #equals(Object)} and {@link #hashCode()}.
 * <p>
 * In JSON, an annotation carries its simple class name in its {@code type} field (the convention of
 * {@link com.ds.apollo.er.crawler.util.ObjectMapper} for polymorphic types): most kinds have no other field.
 */
public abstract class Annotation {

    /**
     * The simple name of the concrete class; only written in JSON.
     */
    private final String type;

    protected Annotation() {
        this.type = getClass().getSimpleName();
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        return o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {

        return getClass().hashCode();
    }

    @Override
    public String toString() {

        return getClass().getSimpleName();
    }
}
