/*
 * Describes the Content record class to the crawler's data model as a lazily created singleton
 * built on RecordClass. It has no record kind of its own, and getRecordKind always throws.
 * createAttributes lists two identifier strings, a module reference, a content-instance string, a
 * branch reference and two integers. The last four of these are built with an extra true argument
 * to build.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Builder;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Type;

import java.util.ArrayList;
import java.util.List;

public class ContentClass extends ERCrawlerDataModelClass {

	public static final String NAME = "Content";
	public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);
	
	/**
	 * Volatile and checked twice in getInstance so that concurrent callers all get one fully
	 * constructed instance.
	 */
	private static volatile ContentClass INSTANCE = null;
	public static ContentClass getInstance() {
		ContentClass cc = INSTANCE;
		if(cc == null) {
			synchronized(ContentClass.class) {
				cc = INSTANCE;
				if(cc == null) {
					cc = INSTANCE = new ContentClass();
				}
			}
		}
		return cc;
	}
	
	private ContentClass() {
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

	/**
	 * Every call throws UnsupportedOperationException, so code that asks a data model class for
	 * its RecordKind must not pass this one.
	 */
	@Override
	public RecordKind getRecordKind() {
		throw new UnsupportedOperationException();
	}

	@Override
	protected List<ERCrawlerDataModelAttribute> createAttributes() {
		List<ERCrawlerDataModelAttribute> attributes = new ArrayList<ERCrawlerDataModelAttribute>();
		Builder attrBuilder = null;

		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("contentid", Type.STRING, "contentid"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("previousid", Type.STRING, "previousid"));
		
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withTypeParameter(ModuleClass.FQ_NAME);
		// "module" reads a "module.id" selectable, while the branch reference below reads plain
		// "branch".
		attributes.add(attrBuilder.build("module", Type.REFERENCE, "module.id"));
		
		// From here on each attribute passes true as a fourth build argument, unlike the first
		// three.
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("contentinst", Type.STRING, "contentinst", true));
		
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withTypeParameter(BranchClass.FQ_NAME);
		attributes.add(attrBuilder.build("branch", Type.REFERENCE, "branch", true));
		
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("fmi", Type.INTEGER, "fmi", true));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("lmi", Type.INTEGER, "lmi", true));
		
		return attributes;
	}

}
