/*
 * Event that carries one Item to put into an index unit; equality, hashing and toString combine
 * the inherited Event state, including action, with that item.
 */
package com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model;

import java.util.Objects;

/**
 * Event that adds an item to an index unit, or replaces the item of the same URI: action {@code AddOrReplaceItem}.
 */
public class AddOrReplaceItem extends Event {

    Item item;

    public AddOrReplaceItem() {
    }

    public Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    public AddOrReplaceItem withItem(Item item) {
        this.item = item;
        return this;
    }

    @Override
    public int hashCode() {
        // Objects.hash runs over the super hash and the item, so a null item still gives a hash.
        return Objects.hash( super.hashCode(), this.item );
    }

    @Override
    public boolean equals(Object testObject) {
        if( !super.equals(testObject) ) {
            return false;
        }

        final AddOrReplaceItem that = (AddOrReplaceItem) testObject;
        // Reached only after Event.equals has accepted testObject; two null items compare equal.
        return Objects.equals( this.item, that.item);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AddOrReplaceItem{");
        builder.append("action=");
        builder.append(this.action);
        builder.append(", item=");
        builder.append(this.item);
        builder.append("}");
        return builder.toString();
    }
}
