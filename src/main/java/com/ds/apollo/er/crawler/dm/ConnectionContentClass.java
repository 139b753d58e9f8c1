/*
 * Describes the ConnectionContent record class to the crawler's data model. It is a lazily created
 * singleton that reports its name, its fully qualified name and RecordKind.CONNECTION_CONTENT. It
 * lists three single-valued reference attributes, each read from an rocontent selectable, and
 * tells callers to skip the "id" selectable.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Builder;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConnectionContentClass extends ERCrawlerDataModelClass {

	public static final String NAME = "ConnectionContent";
	public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);
	/**
	 * Only "id" is listed; the unmodifiable wrapper means any caller of getIgnoredSelectables that
	 * tries to add or remove gets UnsupportedOperationException.
	 */
	private static final Set<String> IGNORED_SELECTABLES = Collections.unmodifiableSet(new HashSet<String>(){{add("id");}} );
	
	/**
	 * Volatile so that, under double-checked locking, a thread that reads a non-null value also
	 * sees a fully constructed instance.
	 */
	private static volatile ConnectionContentClass INSTANCE = null;
	public static ConnectionContentClass getInstance() {
		// Reading the volatile field once into a local keeps the usual, already-created path to a
		// single volatile read.
		ConnectionContentClass ccc = INSTANCE;
		if(ccc == null) {
			synchronized(ConnectionContentClass.class) {
				// Checked again under the lock because another thread may have created the
				// instance between the first check and taking the lock.
				ccc = INSTANCE;
				if(ccc == null) {
					ccc = INSTANCE = new ConnectionContentClass();
				}
			}
		}
		return ccc;
	}
	
	private ConnectionContentClass() {
		super(BOOCContentClass.FQ_NAME);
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
		return RecordKind.CONNECTION_CONTENT;
	}

	@Override
	protected List<ERCrawlerDataModelAttribute> createAttributes() {
		List<ERCrawlerDataModelAttribute> attributes = new ArrayList<ERCrawlerDataModelAttribute>();
		Builder attrBuilder = null;
		
		// Each attribute gets its own Builder so a type parameter set for one cannot carry into
		// the next; "from" and "to" both point at BusinessObjectContentClass, while "tobranch"
		// points at BranchClass.
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withTypeParameter(BusinessObjectContentClass.FQ_NAME);
		attributes.add(attrBuilder.build("from", Type.REFERENCE, "rocontent.from"));
		
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withTypeParameter(BusinessObjectContentClass.FQ_NAME);
		attributes.add(attrBuilder.build("to", Type.REFERENCE, "rocontent.to"));
		
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withTypeParameter(BranchClass.FQ_NAME);
		attributes.add(attrBuilder.build("tobranch", Type.REFERENCE, "rocontent.tobranch"));

		return attributes;
	}
	
	@Override
	public Set<String> getIgnoredSelectables() {
		return IGNORED_SELECTABLES;
	}
}
