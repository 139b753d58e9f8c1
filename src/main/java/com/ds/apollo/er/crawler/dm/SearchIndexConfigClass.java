/*
 * Describes the SearchIndexConfig data-model class as a lazily created singleton that passes
 * RecordClass.FQ_NAME to the base constructor and reports RecordKind.SEARCHINDEX_CONFIG. The only
 * attribute it declares itself is value, typed BINARY.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.ArrayList;
import java.util.List;

public class SearchIndexConfigClass extends ERCrawlerDataModelClass {
	
	public static final String NAME = "SearchIndexConfig";
	public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);
	
	private static volatile SearchIndexConfigClass INSTANCE = null;
	
	/**
	 * Same double-checked locking as the other classes: one unsynchronized read of the volatile
	 * field, then a locked re-check before creating the single instance.
	 */
	public static SearchIndexConfigClass getInstance() {
		SearchIndexConfigClass ret = INSTANCE;
		if (ret == null) {
			synchronized(SearchIndexConfigClass.class) {
				ret = INSTANCE;
				if (ret == null) {
					ret = INSTANCE = new SearchIndexConfigClass();
				}
			}
		}
		return ret;
	}
	
	private SearchIndexConfigClass() {
		super(RecordClass.FQ_NAME);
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
		return RecordKind.SEARCHINDEX_CONFIG;
	}

	@Override
	protected List<ERCrawlerDataModelAttribute> createAttributes() {
		List<ERCrawlerDataModelAttribute> ret = new ArrayList<ERCrawlerDataModelAttribute>();
		// Built with no structure, type parameter, pattern or default, so value is a single BINARY
		// attribute whose third argument matches its name.
		ret.add(new ERCrawlerDataModelAttribute.Builder().build("value", ERCrawlerDataModelAttribute.Type.BINARY, "value"));
		return ret;
	}

}
