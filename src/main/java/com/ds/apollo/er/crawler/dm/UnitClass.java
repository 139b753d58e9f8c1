/*
 * Describes the Unit data-model class as a lazily created singleton that passes
 * AdminRecordClass.FQ_NAME to the base constructor and reports RecordKind.UNIT. Its attributes are
 * two FLOAT values (multiplier and offset), a label string and a default boolean, followed by two
 * single-valued references to DimensionClass.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.ArrayList;
import java.util.List;

public class UnitClass extends ERCrawlerDataModelClass {
	
	public static final String NAME = "Unit";
	public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);
	
	private static volatile UnitClass INSTANCE = null;
	
	/**
	 * Double-checked locking on the volatile INSTANCE: a null first read leads to a locked second
	 * read, and only that second null constructs the object.
	 */
	public static UnitClass getInstance() {
		UnitClass ret = INSTANCE;
		if (ret == null) {
			synchronized(UnitClass.class) {
				ret = INSTANCE;
				if (ret == null) {
					ret = INSTANCE = new UnitClass();
				}
			}
		}
		return ret;
	}
	
	private UnitClass() {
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
		return RecordKind.UNIT;
	}
	
	@Override
	protected List<ERCrawlerDataModelAttribute> createAttributes() {
		List<ERCrawlerDataModelAttribute> ret = new ArrayList<ERCrawlerDataModelAttribute>();
		// A new Builder is assigned before each reference so the type parameter set with
		// withTypeParameter applies to one attribute only.
		ERCrawlerDataModelAttribute.Builder builder;
		ret.add(new ERCrawlerDataModelAttribute.Builder().build("multiplier", ERCrawlerDataModelAttribute.Type.FLOAT, "multiplier"));
		ret.add(new ERCrawlerDataModelAttribute.Builder().build("offset", ERCrawlerDataModelAttribute.Type.FLOAT, "offset"));
		ret.add(new ERCrawlerDataModelAttribute.Builder().build("label", ERCrawlerDataModelAttribute.Type.STRING, "label"));
		ret.add(new ERCrawlerDataModelAttribute.Builder().build("default", ERCrawlerDataModelAttribute.Type.BOOLEAN, "default"));
		
		builder = new ERCrawlerDataModelAttribute.Builder();
		builder.withTypeParameter(DimensionClass.FQ_NAME);
		// No withStructure call here, so unlike the references in RoleClass this is a single
		// reference, given dimension.id.
		ret.add(builder.build("dimension", ERCrawlerDataModelAttribute.Type.REFERENCE, "dimension.id"));
		
		builder = new ERCrawlerDataModelAttribute.Builder();
		builder.withTypeParameter(DimensionClass.FQ_NAME);
		// Also targets DimensionClass but is given _owner_externalid instead of a name-based path,
		// and passes the extra true argument, as the underscore-prefixed Record attributes do.
		ret.add(builder.build("_owner", ERCrawlerDataModelAttribute.Type.REFERENCE, "_owner_externalid", true));
		
		return ret;
	}

}
