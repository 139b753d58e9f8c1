/*
 * Describes the RPG record type, whose base constructor receives UserClass.FQ_NAME; PersonClass in
 * turn passes RPGClass.FQ_NAME to its own base. The attributes are mask, admin and email strings,
 * a site list, and a list of assignment references. It provides no RecordKind of its own.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Builder;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Structure;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Type;

import java.util.ArrayList;
import java.util.List;

public class RPGClass extends ERCrawlerDataModelClass {

	public static final String NAME = "RPG";
	public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);

	private RPGClass() {
		super(UserClass.FQ_NAME);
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
	 * Always throws UnsupportedOperationException, so callers must not ask an RPGClass instance
	 * for its record kind. PersonClass overrides this method with PERSON.
	 */
	@Override
	public RecordKind getRecordKind() {
		// no implementation
		throw new UnsupportedOperationException();
	}

	@Override
	protected List<ERCrawlerDataModelAttribute> createAttributes() {
		List<ERCrawlerDataModelAttribute> attrs = new ArrayList<>();

		attrs.add(new Builder().build("mask", Type.STRING, "mask"));
		attrs.add(new Builder().build("admin", Type.STRING, "admin"));

		Builder siteBuilder = new Builder();
		siteBuilder.withStructure(Structure.LIST);
		attrs.add(siteBuilder.build("site", Type.STRING, "site[]"));

		attrs.add(new Builder().build("email", Type.STRING, "email"));

		// assignment references the RPG class itself through getFullyQualifiedName(). That method
		// returns the static FQ_NAME, which is already set during class initialization, even if
		// this code runs during construction.
		Builder assignmentBuilder = new Builder();
		assignmentBuilder.withStructure(Structure.LIST);
		assignmentBuilder.withTypeParameter(getFullyQualifiedName());
		assignmentBuilder.withValueMatchingPattern("assignment", ERCrawlerConstants.SelectablePattern.ASSIGNMENT_ARRAY_DOT_ID_PATTERN);
		attrs.add(assignmentBuilder.build("assignment", Type.REFERENCE, "assignment[].id"));

		return attrs;
	}

	/**
	 * Volatile, so readers never see a partly built instance.
	 */
	private static volatile RPGClass INSTANCE = null;

	/**
	 * Creates the singleton on first use. Threads that find it already set skip the lock, and the
	 * recheck inside the lock prevents a duplicate.
	 */
	public static RPGClass getInstance() {
		RPGClass result = INSTANCE; // Read volatile INSTANCE only once
		if (result == null) { // First check (no locking)
			synchronized (RPGClass.class) {
				result = INSTANCE;
				if (result == null) // Second check (with locking)
					INSTANCE = result = new RPGClass();
			}
		}

		return result;
	}
}
