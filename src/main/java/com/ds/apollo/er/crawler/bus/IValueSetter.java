/*
 * Receives property values by property external id, either singly or as a list.
 */
package com.ds.apollo.er.crawler.bus;

import java.util.List;

public interface IValueSetter {

	void setValue(String propertyExternalId, Object value);

	void setValueList(String propertyExternalId, List<Object> values);
}
