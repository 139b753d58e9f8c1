/*
 * Describes the User data-model class as a lazily created singleton that passes
 * AdminRecordClass.FQ_NAME to the base constructor and declares one STRING attribute, oid.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.ArrayList;
import java.util.List;

public class UserClass extends ERCrawlerDataModelClass {
	
	public static final String NAME = "User";
	public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);
	
	private static volatile UserClass INSTANCE = null;
	
	/**
	 * Creates the single UserClass on the first call, locking only while INSTANCE is still null
	 * and re-checking inside the lock.
	 */
	public static UserClass getInstance() {
		UserClass ret = INSTANCE;
		if (ret == null) {
			synchronized(UserClass.class) {
				ret = INSTANCE;
				if (ret == null) {
					ret = INSTANCE = new UserClass();
				}
			}
		}
		return ret;
	}
	
	private UserClass() {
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
		// User has no RecordKind here; every call throws UnsupportedOperationException, so callers
		// must not rely on this method for User.
		throw new UnsupportedOperationException();
	}
	
	@Override
	protected List<ERCrawlerDataModelAttribute> createAttributes() {
		List<ERCrawlerDataModelAttribute> ret = new ArrayList<ERCrawlerDataModelAttribute>();
		ret.add(new ERCrawlerDataModelAttribute.Builder().build("oid", ERCrawlerDataModelAttribute.Type.STRING, "oid"));
		return ret;
	}
}
