/*
 * Adapts an Item to the IValueSetter interface so attribute serialization can write each value
 * into the Item's additional properties under its attribute key.
 */
package com.ds.apollo.er.crawler.endpoint.dfs;

import com.ds.apollo.er.crawler.bus.IValueSetter;
import com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model.Item;

import java.util.List;
import java.util.Objects;

class ItemValueSetter implements IValueSetter {
    private final Item target;
    
    public ItemValueSetter(Item target) {
        // Fails fast with a NullPointerException naming target if no Item is given.
        this.target = Objects.requireNonNull(target, "target");
    }
    
    @Override
    public void setValue(String attributeKey, Object value) {
        target.putAdditionalProperty(attributeKey, value);
    }
    
    @Override
    public void setValueList(String attributeKey, List<Object> values) {
        // The whole list is stored as one property value, not as separate entries.
        target.putAdditionalProperty(attributeKey, values);
    }
}
