package com.ds.apollo.er.crawler.ext.datamodel.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Definition of a data model class: its name, its parent classes, its annotations and its attributes.
 * <p>
 * In JSON, a class definition carries its simple class name in its {@code type} field (the convention of
 * {@link com.ds.apollo.er.crawler.util.ObjectMapper} for polymorphic types), which tells a
 * {@link CompoundAnnotationDefinition} from a plain class definition.
 */
public class ClassDefinition {

    /**
     * The simple name of the concrete class; only written in JSON.
     */
    private final String type;

    private String name;
    private String description;
    private Boolean abstractClass;
    private List<String> parents;
    private List<Annotation> annotations;
    private List<AttributeDefinition> attributeDefinitions;

    public ClassDefinition() {
        this.type = getClass().getSimpleName();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ClassDefinition withName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getAbstractClass() {
        return abstractClass;
    }

    public void setAbstractClass(Boolean abstractClass) {
        this.abstractClass = abstractClass;
    }

    /**
     * @return the fully qualified names of the parent classes
     */
    public List<String> getParents() {
        return parents;
    }

    public void setParents(List<String> parents) {
        this.parents = parents;
    }

    public ClassDefinition withParents(String... parents) {
        this.parents = new ArrayList<>(Arrays.asList(parents));
        return this;
    }

    public ClassDefinition withParents(List<String> parents) {
        this.parents = parents;
        return this;
    }

    public List<Annotation> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<Annotation> annotations) {
        this.annotations = annotations;
    }

    public List<AttributeDefinition> getAttributeDefinitions() {
        return attributeDefinitions;
    }

    public void setAttributeDefinitions(List<AttributeDefinition> attributeDefinitions) {
        this.attributeDefinitions = attributeDefinitions;
    }

    public ClassDefinition withAttributeDefinitions(List<AttributeDefinition> attributeDefinitions) {
        this.attributeDefinitions = attributeDefinitions;
        return this;
    }

    /**
     * Two class definitions are equal when they have the same class and the same fields.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final ClassDefinition other = (ClassDefinition) o;

        return Objects.equals(name, other.name)
                && Objects.equals(description, other.description)
                && Objects.equals(abstractClass, other.abstractClass)
                && Objects.equals(parents, other.parents)
                && Objects.equals(annotations, other.annotations)
                && Objects.equals(attributeDefinitions, other.attributeDefinitions);
    }

    @Override
    public int hashCode() {

        return Objects.hash(name, description, abstractClass, parents, annotations, attributeDefinitions);
    }

    @Override
    public String toString() {

        return getClass().getSimpleName() + " ["
                + "name=" + name
                + ", description=" + description
                + ", abstractClass=" + abstractClass
                + ", parents=" + parents
                + ", annotations=" + annotations
                + ", attributeDefinitions=" + attributeDefinitions
                + "]";
    }
}
