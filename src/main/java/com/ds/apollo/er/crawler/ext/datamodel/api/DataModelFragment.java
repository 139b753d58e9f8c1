/*
 * Groups the class definitions of one package under a name, as a mutable bean. Its setters and
 * withTypeDefinitions store the given list itself rather than a copy. Equality and hashing cover
 * the package, the name and the list together.
 */
package com.ds.apollo.er.crawler.ext.datamodel.api;

import java.util.List;
import java.util.Objects;

/**
 * A named part of a data model: the class definitions of one package.
 */
public class DataModelFragment {

    private String pkg;
    private String name;
    /**
     * Can mix ClassDefinition and CompoundAnnotationDefinition instances. ClassDefinition.equals
     * compares concrete classes, so two fragments are equal only when each position holds the same
     * kind of definition with the same fields, in the same order.
     */
    private List<ClassDefinition> typeDefinitions;

    public DataModelFragment() {
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ClassDefinition> getTypeDefinitions() {
        return typeDefinitions;
    }

    public void setTypeDefinitions(List<ClassDefinition> typeDefinitions) {
        this.typeDefinitions = typeDefinitions;
    }

    /**
     * Returns this, so a fragment can be built in one expression.
     */
    public DataModelFragment withTypeDefinitions(List<ClassDefinition> typeDefinitions) {
        this.typeDefinitions = typeDefinitions;
        return this;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final DataModelFragment other = (DataModelFragment) o;

        return Objects.equals(pkg, other.pkg)
                && Objects.equals(name, other.name)
                && Objects.equals(typeDefinitions, other.typeDefinitions);
    }

    @Override
    public int hashCode() {

        return Objects.hash(pkg, name, typeDefinitions);
    }

    @Override
    public String toString() {

        return "DataModelFragment ["
                + "pkg=" + pkg
                + ", name=" + name
                + ", typeDefinitions=" + typeDefinitions
                + "]";
    }
}
