/*
 * Pairs a class name with a predicate expression on top of Event's action; both are stored as
 * given, with no parsing or checking here. Equality needs exactly the same runtime class and an
 * equal action, class name and expression, and the expression is compared as raw text.
 */
package com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model;

import java.util.Objects;

/**
 * Event that deletes, from an index unit, the items of a class that match a predicate: action
 * {@code DeleteItemsWithPredicate}. The predicate syntax is the one of
 * {@link com.ds.apollo.er.crawler.bus.DependentRecordQueryHelper}.
 */
public class DeleteItemsWithPredicate extends Event {

    /**
     * Stored as given; nothing here checks that a class of this name exists.
     */
    String itemClassName;

    String expression;

    public DeleteItemsWithPredicate() {
    }

    public String getItemClassName() {
        return itemClassName;
    }

    public void setItemClassName(String itemClassName) {
        this.itemClassName = itemClassName;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public DeleteItemsWithPredicate withItemClassName(String itemClassName) {
        this.itemClassName = itemClassName;
        return this;
    }

    public DeleteItemsWithPredicate withExpression(String expression) {
        this.expression = expression;
        return this;
    }

    @Override
    public int hashCode() {
        return Objects.hash( super.hashCode(), this.itemClassName, this.expression );
    }

    @Override
    public boolean equals(Object testObject) {
        // Passing Event.equals guarantees that testObject has exactly this class, so the cast
        // below cannot throw.
        if( !super.equals(testObject) ) {
            return false;
        }

        final DeleteItemsWithPredicate that = (DeleteItemsWithPredicate) testObject;
        // Expressions that differ only in spacing compare unequal, because Objects.equals falls
        // through to String.equals.
        return Objects.equals( this.itemClassName, that.itemClassName) && Objects.equals( this.expression, that.expression);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DeleteItemsWithPredicate{");
        builder.append("action=");
        builder.append(this.action);
        builder.append(", itemClassName=");
        builder.append(this.itemClassName);
        // For class a.B and expression x with no action set, the output is
        // DeleteItemsWithPredicate{action=null, itemClassName=a.B, expression=x}.
        builder.append(", expression=");
        builder.append(this.expression);
        builder.append("}");
        return builder.toString();
    }
}
