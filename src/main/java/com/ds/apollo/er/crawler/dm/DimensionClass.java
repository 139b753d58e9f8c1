/*
 * Describes the Dimension admin record to the crawler's data model as a lazily created singleton
 * reporting RecordKind.DIMENSION. createAttributes returns three references. The first is a map of
 * units whose values carry a prefix built from the record's own id. The second is a single
 * database unit, and the third is a map of attributes.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.ERCrawlerConstants.SelectablePattern;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Builder;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Structure;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Type;

import java.util.ArrayList;
import java.util.List;

public class DimensionClass extends ERCrawlerDataModelClass {
	
	public static final String NAME = "Dimension";
	public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);
	
	/**
	 * Double-checked locking on a volatile field: the first null check skips the lock once the
	 * instance exists, and the second, under the lock, stops two threads from both constructing
	 * one.
	 */
	private static volatile DimensionClass INSTANCE = null;
	public static DimensionClass getInstance() {
		DimensionClass dc = INSTANCE;
		if(dc == null) {
			synchronized(DimensionClass.class) {
				dc = INSTANCE;
				if(dc == null) {
					dc = INSTANCE = new DimensionClass();
				}
			}
		}
		return dc;
	}
	
	private DimensionClass() {
		super(AdminRecordClass.FQ_NAME);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getFullyQualifiedName() {
		return FQ_NAME;
	}

	@Override
	public RecordKind getRecordKind() {
		return RecordKind.DIMENSION;
	}

	@Override
	protected List<ERCrawlerDataModelAttribute> createAttributes() {
		List<ERCrawlerDataModelAttribute> attributes = new ArrayList<ERCrawlerDataModelAttribute>();
		Builder attrBuilder = null;
		
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withStructure(Structure.MAP);
		attrBuilder.withTypeParameter(UnitClass.FQ_NAME);
		attrBuilder.withValueMatchingPattern("unit", SelectablePattern.UNIT_ARRAY_DOT_ID_PATTERN);
		// The prefix is the record's "id" attribute value plus a colon, so id "d1" gives "d1:"; if
		// getAttributeValue returns null, string concatenation yields "null:" instead of throwing.
		attrBuilder.withValuePrefixBuilder(r-> r.getAttributeValue("id")+":");
		attributes.add(attrBuilder.build("unit", Type.REFERENCE, "unit[].id"));
		
		// "dbunit" is a single reference, not a MAP, and its selectable is plain "dbunit" with no
		// ".id" suffix.
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withTypeParameter(UnitClass.FQ_NAME);
		attributes.add(attrBuilder.build("dbunit", Type.REFERENCE, "dbunit"));
		
		// "attribute" uses the same pattern and target class as the matching entry in
		// ConnectionTypeClass, but without a value prefix.
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withStructure(Structure.MAP);
		attrBuilder.withTypeParameter(AttributeClass.FQ_NAME);
		attrBuilder.withValueMatchingPattern("attribute", SelectablePattern.ATTRIBUTE_ARRAY_DOT_ID_PATTERN);
		attributes.add(attrBuilder.build("attribute", Type.REFERENCE, "attribute[].id"));
		
		return attributes;
	}

}
