/*
 * Holds one class of the model as a mutable bean: its name, description, optional abstract flag,
 * parent names, annotations and nested attribute definitions. Setters and the chaining
 * with-methods write the same fields. Equality, hash and text form cover all six fields, reaching
 * into each AttributeDefinition through its own equals, hashCode and toString.
 */
package com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

/**
 * A class of the data model of an index unit: its fully qualified name, its parent classes (fully qualified names), its
 * annotations and its attributes. The abstract flag is written {@code abstract} in JSON.
 */
public class ClassDefinition {

    String name;

    String description;

    /**
     * A Boolean rather than a boolean, so the flag can be left null, which counts as distinct from
     * false in equals, hashCode and toString.
     */
    @SerializedName("abstract")
    Boolean _abstract;

    /**
     * Parent names as plain strings; nothing here resolves them to ClassDefinition objects or
     * checks that they exist.
     */
    List<String> parents;

    List<Annotation> annotations;

    /**
     * Order matters: equals compares these lists element by element, so the same attributes in
     * another order make two definitions unequal.
     */
    List<AttributeDefinition> attributes;

    public ClassDefinition() {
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

    public Boolean getAbstract() {
        return _abstract;
    }

    public void setAbstract(Boolean _abstract) {
        this._abstract = _abstract;
    }

    public List<String> getParents() {
        return parents;
    }

    public void setParents(List<String> parents) {
        this.parents = parents;
    }

    public List<Annotation> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<Annotation> annotations) {
        this.annotations = annotations;
    }

    public List<AttributeDefinition> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<AttributeDefinition> attributes) {
        this.attributes = attributes;
    }

    public ClassDefinition withName(String name) {
        this.name = name;
        return this;
    }

    public ClassDefinition withDescription(String description) {
        this.description = description;
        return this;
    }

    public ClassDefinition withAbstract(Boolean _abstract) {
        this._abstract = _abstract;
        return this;
    }

    /**
     * Like every list setter here, this keeps the caller's list itself; later changes to it change
     * this object's hash, so don't mutate it while the object sits in a hash-based collection.
     */
    public ClassDefinition withParents(List<String> parents) {
        this.parents = parents;
        return this;
    }

    public ClassDefinition withAnnotations(List<Annotation> annotations) {
        this.annotations = annotations;
        return this;
    }

    public ClassDefinition withAttributes(List<AttributeDefinition> attributes) {
        this.attributes = attributes;
        return this;
    }

    @Override
    public int hashCode() {
        // Hashing walks the nested lists and calls hashCode on each AttributeDefinition and
        // annotation, so its cost grows with the number of attributes.
        return Objects.hash( this.name, this.description, this._abstract, this.parents, this.annotations, this.attributes );
    }

    @Override
    public boolean equals(Object testObject) {
        if( this == testObject) {
            return true;
        }

        if( !(testObject instanceof ClassDefinition) ) {
            return false;
        }

        final ClassDefinition that = (ClassDefinition) testObject;
        // Two nulls count as equal for each field, so two new ClassDefinition() objects with
        // nothing set are equal.
        return Objects.equals( this.name, that.name) && Objects.equals( this.description, that.description) && Objects.equals( this._abstract, that._abstract) && Objects.equals( this.parents, that.parents) && Objects.equals( this.annotations, that.annotations) && Objects.equals( this.attributes, that.attributes);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ClassDefinition{");
        builder.append("name=");
        builder.append(this.name);
        builder.append(", description=");
        builder.append(this.description);
        // The label is abstract although the field is _abstract; an unset flag prints as null.
        builder.append(", abstract=");
        builder.append(this._abstract);
        builder.append(", parents=");
        builder.append(this.parents);
        builder.append(", annotations=");
        builder.append(this.annotations);
        // Each nested attribute appears in its own AttributeDefinition{...} form inside the list's
        // brackets.
        builder.append(", attributes=");
        builder.append(this.attributes);
        builder.append("}");
        return builder.toString();
    }
}
