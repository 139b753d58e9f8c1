/*
 * Describes file format records as a lazily created singleton whose parent is AdminRecordClass.
 * Its own attributes are three string scalars, each read from a selectable of the same name.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * Data model class for file formats.
 * 
 */
public class FormatClass extends ERCrawlerDataModelClass {

	public static final String NAME = "Format";
	/**
	 * Evaluates to "er.`Format`"; FileClass uses it as the type parameter of its format reference.
	 */
	public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(FormatClass.PKG,
			FormatClass.NAME);

	private static volatile FormatClass INSTANCE = null;

	public static FormatClass getInstance() {
		FormatClass instance = INSTANCE;
		if (instance == null) {
			synchronized (FormatClass.class) {
				instance = INSTANCE;
				if (instance == null) {
					// Same double-checked creation as FileClass; it relies on INSTANCE being
					// volatile.
					instance = INSTANCE = new FormatClass();
				}
			}
		}

		return instance;
	}

	private FormatClass() {
		// The attributes of AdminRecordClass follow these three in listAttributesForClass.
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
		return RecordKind.FORMAT;
	}

	@Override
	protected List<ERCrawlerDataModelAttribute> createAttributes() {
		List<ERCrawlerDataModelAttribute> attributes = new ArrayList<>();

		// Scalars
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("mime", Type.STRING, "mime"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("version", Type.STRING, "version"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("filesuffix", Type.STRING, "filesuffix"));

		return attributes;
	}
}
