/*
 * Package-private read access to one attribute value, or its list of values, by name.
 */
package com.ds.apollo.er.crawler.data;

import java.util.List;

interface HasAttribute
{

    String getAttributeValue(String attributeName);

    List<String> getAttributeValues(String attributeName);

}
