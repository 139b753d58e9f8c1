/*
 * Describes the Record data-model class as a lazily created singleton: getInstance creates one
 * RecordClass, and createAttributes supplies its attribute list. That list holds four scalar
 * attributes (id plus three underscore-prefixed time and transaction attributes), followed by the
 * four list-structured history attributes built by createHistoryBaseAttributes. Unlike the other
 * classes here, its constructor passes no class name to the base constructor, and its
 * getRecordKind always throws.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.ArrayList;
import java.util.List;

public class RecordClass extends ERCrawlerDataModelClass {
	
	public static final String NAME = "Record";
	public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);
	
	/**
	 * Volatile so that a thread seeing a non-null value also sees the fully constructed object;
	 * without it, the double-checked locking in getInstance could hand out a partly built
	 * instance.
	 */
	private static volatile RecordClass INSTANCE = null;
	
	/**
	 * Reads INSTANCE once into a local. Only when that value is null does it lock the class and
	 * check again, so concurrent first calls still create exactly one instance and later calls
	 * skip the lock.
	 */
	public static RecordClass getInstance() {
		RecordClass ret = INSTANCE;
		if (ret == null) {
			synchronized(RecordClass.class) {
				ret = INSTANCE;
				if (ret == null) {
					ret = INSTANCE = new RecordClass();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Protected rather than private like the other classes' constructors, so code in this package
	 * or in a subclass can create instances outside getInstance.
	 */
	protected RecordClass() {
		super();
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
		// Record has no RecordKind of its own, so every call on this instance ends in
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	protected List<ERCrawlerDataModelAttribute> createAttributes() {
		List<ERCrawlerDataModelAttribute> ret = new ArrayList<ERCrawlerDataModelAttribute>();
		ret.add(new ERCrawlerDataModelAttribute.Builder().build("id", ERCrawlerDataModelAttribute.Type.STRING, "id"));
		ret.add(new ERCrawlerDataModelAttribute.Builder().build("_crawl_time", ERCrawlerDataModelAttribute.Type.DATETIME, "_crawl_time", true));
		// Only _indexing_time gets a default value, the literal template text passed to
		// withDefaultValue; the other attributes are built without one.
		ret.add(new ERCrawlerDataModelAttribute.Builder().withDefaultValue("{{INDEXING_TIME}}").build("_indexing_time", ERCrawlerDataModelAttribute.Type.DATETIME, "_indexing_time", true));
		ret.add(new ERCrawlerDataModelAttribute.Builder().build("_crawl_transaction_id", ERCrawlerDataModelAttribute.Type.STRING, "_crawl_transaction_id", true));
		// The list keeps insertion order, so the history attributes always follow id, _crawl_time,
		// _indexing_time and _crawl_transaction_id.
		ret.addAll(this.createHistoryBaseAttributes());
		return ret;
	}

	/**
	 * Each attribute gets a new Builder because withStructure is called as a separate statement on
	 * the builder rather than chained, so settings live on that builder. Returns four LIST
	 * attributes in the order event, time, user, info, of which only _history_time is DATETIME.
	 */
	private final List<ERCrawlerDataModelAttribute> createHistoryBaseAttributes() {
		List<ERCrawlerDataModelAttribute> ret = new ArrayList<ERCrawlerDataModelAttribute>();
		
		ERCrawlerDataModelAttribute.Builder historyBuilder;
		
		// history_event
		
		historyBuilder = new ERCrawlerDataModelAttribute.Builder();
		historyBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.LIST);
		ret.add(historyBuilder.build("_history_event", ERCrawlerDataModelAttribute.Type.STRING, "_history_event", true));
		
	    // history_time
	    
		historyBuilder = new ERCrawlerDataModelAttribute.Builder();
		historyBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.LIST);
		ret.add(historyBuilder.build("_history_time", ERCrawlerDataModelAttribute.Type.DATETIME, "_history_time", true));
		
	    // history_user
	    
		historyBuilder = new ERCrawlerDataModelAttribute.Builder();
		historyBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.LIST);
		ret.add(historyBuilder.build("_history_user", ERCrawlerDataModelAttribute.Type.STRING, "_history_user", true));
		
	    // history_info
	    
		historyBuilder = new ERCrawlerDataModelAttribute.Builder();
		historyBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.LIST);
		ret.add(historyBuilder.build("_history_info", ERCrawlerDataModelAttribute.Type.STRING, "_history_info", true));
		
	    return ret;
	}

}
