/*
 * Holds one attribute's definition as a mutable bean with six fields: a name, a description, the
 * type identifier in parent, an optional Structure, a type parameter and a list of annotations.
 * Setters and the chaining withStructure store what they receive, and getters return the stored
 * references. The equals, hashCode and toString methods all cover those same six fields.
 */
package com.ds.apollo.er.crawler.ext.datamodel.api;

import java.util.List;
import java.util.Objects;

/**
 * Definition of an attribute of a {@link ClassDefinition}: its name, its type (the parent) and how its values are
 * arranged (the structure, {@code null} for a single value).
 */
public class AttributeDefinition {

    private String name;
    private String description;
    private String parent;
    private Structure structure;
    private String typeParameter;
    /**
     * Equality of two definitions depends on the order of this list and on each Annotation's own
     * equals, which compares the class and, for kinds that hold values, those values too.
     */
    private List<Annotation> annotations;

    public AttributeDefinition() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the identifier of the attribute's type
     */
    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public Structure getStructure() {
        return structure;
    }

    public void setStructure(Structure structure) {
        this.structure = structure;
    }

    /**
     * Does the same as setStructure but returns this, so a definition can be built in one chained
     * expression; passing null means a single value.
     */
    public AttributeDefinition withStructure(Structure structure) {
        this.structure = structure;
        return this;
    }

    public String getTypeParameter() {
        return typeParameter;
    }

    public void setTypeParameter(String typeParameter) {
        this.typeParameter = typeParameter;
    }

    public List<Annotation> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<Annotation> annotations) {
        this.annotations = annotations;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final AttributeDefinition other = (AttributeDefinition) o;

        // Structure is an enum, so comparing by identity is enough and handles null on either
        // side; the other fields go through Objects.equals, so two nulls count as equal.
        return Objects.equals(name, other.name)
                && Objects.equals(description, other.description)
                && Objects.equals(parent, other.parent)
                && structure == other.structure
                && Objects.equals(typeParameter, other.typeParameter)
                && Objects.equals(annotations, other.annotations);
    }

    @Override
    public int hashCode() {

        return Objects.hash(name, description, parent, structure, typeParameter, annotations);
    }

    @Override
    public String toString() {

        return "AttributeDefinition ["
                + "name=" + name
                + ", description=" + description
                + ", parent=" + parent
                + ", structure=" + structure
                + ", typeParameter=" + typeParameter
                + ", annotations=" + annotations
                + "]";
    }
}
