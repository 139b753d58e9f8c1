/*
 * Holds one attribute's six values as a mutable bean that can be filled two ways: plain setters,
 * or the with-methods, which set the same field and return this so that calls chain. Equality,
 * hash and text form all use the same six fields, so two definitions with equal values compare
 * equal whichever route filled them.
 */
package com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model;

import java.util.List;
import java.util.Objects;

/**
 * An attribute of a {@link ClassDefinition}: its name, its type, its structure ({@code Collection}, {@code List},
 * {@code Map}, {@code MultiMap}, or none for a single value), its type parameter and its annotations.
 */
public class AttributeDefinition {

    String name;

    String description;

    String type;

    String structure;

    String typeParameter;

    /**
     * The setters keep the caller's list itself, not a copy, so changing that list later changes
     * this definition's equals and hashCode results; don't mutate it while the object is a key in
     * a hash set or map.
     */
    List<Annotation> annotations;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStructure() {
        return structure;
    }

    public void setStructure(String structure) {
        this.structure = structure;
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

    /**
     * For example, new AttributeDefinition().withName("id").withType("String") yields name id and
     * type String, with the other four fields still null.
     */
    public AttributeDefinition withName(String name) {
        this.name = name;
        return this;
    }

    public AttributeDefinition withDescription(String description) {
        this.description = description;
        return this;
    }

    public AttributeDefinition withType(String type) {
        this.type = type;
        return this;
    }

    public AttributeDefinition withStructure(String structure) {
        this.structure = structure;
        return this;
    }

    public AttributeDefinition withTypeParameter(String typeParameter) {
        this.typeParameter = typeParameter;
        return this;
    }

    public AttributeDefinition withAnnotations(List<Annotation> annotations) {
        this.annotations = annotations;
        return this;
    }

    @Override
    public int hashCode() {
        // Null fields are allowed because Objects.hash counts a null as 0; equal objects get equal
        // hashes because equals compares exactly these fields.
        return Objects.hash( this.name, this.description, this.type, this.structure, this.typeParameter, this.annotations );
    }

    @Override
    public boolean equals(Object testObject) {
        if( this == testObject) {
            return true;
        }

        // instanceof is also false for null, so null needs no separate test; it accepts a subclass
        // instance whose fields match.
        if( !(testObject instanceof AttributeDefinition) ) {
            return false;
        }

        final AttributeDefinition that = (AttributeDefinition) testObject;
        // Objects.equals treats two nulls as equal, and the annotations lists compare element by
        // element, in order.
        return Objects.equals( this.name, that.name) && Objects.equals( this.description, that.description) && Objects.equals( this.type, that.type) && Objects.equals( this.structure, that.structure) && Objects.equals( this.typeParameter, that.typeParameter) && Objects.equals( this.annotations, that.annotations);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AttributeDefinition{");
        builder.append("name=");
        // A null field is appended as the text null, e.g. name=null.
        builder.append(this.name);
        builder.append(", description=");
        builder.append(this.description);
        builder.append(", type=");
        builder.append(this.type);
        builder.append(", structure=");
        builder.append(this.structure);
        builder.append(", typeParameter=");
        builder.append(this.typeParameter);
        builder.append(", annotations=");
        builder.append(this.annotations);
        builder.append("}");
        return builder.toString();
    }
}
