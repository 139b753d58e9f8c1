/*
 * Describes the Property record type as a lazily created singleton whose base constructor receives
 * RecordClass.FQ_NAME. Its four attributes are a name/value pair of strings and two references to
 * AdminRecordClass: to, read from to.id, and _owner, read from _owner_externalid.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Builder;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Type;

import java.util.ArrayList;
import java.util.List;

public class PropertyClass extends ERCrawlerDataModelClass {

	public static final String NAME = "Property";
	public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);

	private PropertyClass() {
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
		return RecordKind.PROPERTY;
	}

	@Override
	protected List<ERCrawlerDataModelAttribute> createAttributes() {
		List<ERCrawlerDataModelAttribute> attrs = new ArrayList<>();

		attrs.add(new Builder().build("name", Type.STRING, "name"));
		attrs.add(new Builder().build("value", Type.STRING, "value"));

		// to and _owner both target AdminRecordClass, but only _owner passes the extra true
		// argument to build.
		Builder toBuilder = new Builder();
		toBuilder.withTypeParameter(AdminRecordClass.FQ_NAME);
		attrs.add(toBuilder.build("to", Type.REFERENCE, "to.id"));

		Builder ownerBuilder = new Builder();
		ownerBuilder.withTypeParameter(AdminRecordClass.FQ_NAME);
		attrs.add(ownerBuilder.build("_owner", Type.REFERENCE, "_owner_externalid", true));

		return attrs;
	}

	private static volatile PropertyClass INSTANCE = null;

	/**
	 * Double-checked lazy creation through the volatile INSTANCE, with the recheck under the class
	 * lock to avoid building it twice.
	 */
	public static PropertyClass getInstance() {
		PropertyClass result = INSTANCE; // Read volatile INSTANCE only once
		if (result == null) { // First check (no locking)
			synchronized (PropertyClass.class) {
				result = INSTANCE;
				if (result == null) // Second check (with locking)
					INSTANCE = result = new PropertyClass();
			}
		}

		return result;
	}
}
