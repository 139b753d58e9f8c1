/*
 * Describes the Role data-model class as a lazily created singleton that passes RPGClass.FQ_NAME
 * to the base constructor and reports RecordKind.ROLE. createAttributes returns four scalar
 * attributes (the maturity string and three booleans) and then eight list-structured REFERENCE
 * attributes. Each reference names its target class through withTypeParameter and gets a
 * value-matching pattern from ERCrawlerConstants.SelectablePattern, keyed by the attribute's own
 * name. Its third build argument is the attribute name followed by [].id, where the scalar
 * attributes simply repeat their name.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.ArrayList;
import java.util.List;

public class RoleClass extends ERCrawlerDataModelClass {
	
	public static final String NAME = "Role";
	public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);
	
	/**
	 * Volatile so that the double-checked read in getInstance never returns a reference to a
	 * partly constructed object.
	 */
	private static volatile RoleClass INSTANCE = null;
	
	/**
	 * One unsynchronized read, then a locked re-check before construction, so only one RoleClass
	 * is ever created even under concurrent first calls.
	 */
	public static RoleClass getInstance() {
		RoleClass ret = INSTANCE;
		if (ret == null) {
			synchronized(RoleClass.class) {
				ret = INSTANCE;
				if (ret == null) {
					ret = INSTANCE = new RoleClass();
				}
			}
		}
		return ret;
	}
	
	/**
	 * Private, so getInstance is the only way to obtain a RoleClass.
	 */
	private RoleClass() {
		super(RPGClass.FQ_NAME);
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
		return RecordKind.ROLE;
	}

	@Override
	protected List<ERCrawlerDataModelAttribute> createAttributes() {
		List<ERCrawlerDataModelAttribute> ret = new ArrayList<ERCrawlerDataModelAttribute>();
		// Reassigned a fresh Builder before each reference, because the with-methods are called as
		// statements on this object; reusing it would leave the previous attribute's pattern and
		// type parameter in place for the next one.
		ERCrawlerDataModelAttribute.Builder attrBuilder;
		ret.add(new ERCrawlerDataModelAttribute.Builder().build("maturity", ERCrawlerDataModelAttribute.Type.STRING, "maturity"));
		ret.add(new ERCrawlerDataModelAttribute.Builder().build("isaproject", ERCrawlerDataModelAttribute.Type.BOOLEAN, "isaproject"));
		ret.add(new ERCrawlerDataModelAttribute.Builder().build("isaprojectgroup", ERCrawlerDataModelAttribute.Type.BOOLEAN, "isaprojectgroup"));
		ret.add(new ERCrawlerDataModelAttribute.Builder().build("isanorg", ERCrawlerDataModelAttribute.Type.BOOLEAN, "isanorg"));
		
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.LIST);
		attrBuilder.withTypeParameter(RoleClass.FQ_NAME);
		attrBuilder.withValueMatchingPattern("org", ERCrawlerConstants.SelectablePattern.ORG_ARRAY_DOT_ID_PATTERN);
		// Example: the org attribute ends up named org, typed REFERENCE, structured as LIST,
		// targeting RoleClass.FQ_NAME, matched by ORG_ARRAY_DOT_ID_PATTERN under the key org, and
		// given org[].id.
		ret.add(attrBuilder.build("org", ERCrawlerDataModelAttribute.Type.REFERENCE, "org[].id"));
		
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.LIST);
		attrBuilder.withTypeParameter(RoleClass.FQ_NAME);
		attrBuilder.withValueMatchingPattern("project", ERCrawlerConstants.SelectablePattern.PROJECT_ARRAY_DOT_ID_PATTERN);
		ret.add(attrBuilder.build("project", ERCrawlerDataModelAttribute.Type.REFERENCE, "project[].id"));
		
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.LIST);
		attrBuilder.withTypeParameter(RoleClass.FQ_NAME);
		attrBuilder.withValueMatchingPattern("child", ERCrawlerConstants.SelectablePattern.CHILD_ARRAY_DOT_ID_PATTERN);
		ret.add(attrBuilder.build("child", ERCrawlerDataModelAttribute.Type.REFERENCE, "child[].id"));
		
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.LIST);
		attrBuilder.withTypeParameter(RoleClass.FQ_NAME);
		attrBuilder.withValueMatchingPattern("parent", ERCrawlerConstants.SelectablePattern.PARENT_ARRAY_DOT_ID_PATTERN);
		ret.add(attrBuilder.build("parent", ERCrawlerDataModelAttribute.Type.REFERENCE, "parent[].id"));
		
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.LIST);
		attrBuilder.withTypeParameter(RoleClass.FQ_NAME);
		attrBuilder.withValueMatchingPattern("ancestor", ERCrawlerConstants.SelectablePattern.ANCESTOR_ARRAY_DOT_ID_PATTERN);
		ret.add(attrBuilder.build("ancestor", ERCrawlerDataModelAttribute.Type.REFERENCE, "ancestor[].id"));
		
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.LIST);
		attrBuilder.withTypeParameter(RoleClass.FQ_NAME);
		attrBuilder.withValueMatchingPattern("role", ERCrawlerConstants.SelectablePattern.ROLE_ARRAY_DOT_ID_PATTERN);
		ret.add(attrBuilder.build("role", ERCrawlerDataModelAttribute.Type.REFERENCE, "role[].id"));
		
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.LIST);
		// person is the only reference here whose type parameter is PersonClass.FQ_NAME; the other
		// seven use RoleClass.FQ_NAME.
		attrBuilder.withTypeParameter(PersonClass.FQ_NAME);
		attrBuilder.withValueMatchingPattern("person", ERCrawlerConstants.SelectablePattern.PERSON_ARRAY_DOT_ID_PATTERN);
		ret.add(attrBuilder.build("person", ERCrawlerDataModelAttribute.Type.REFERENCE, "person[].id"));
		
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.LIST);
		attrBuilder.withTypeParameter(RoleClass.FQ_NAME);
		attrBuilder.withValueMatchingPattern("roleassignment", ERCrawlerConstants.SelectablePattern.ROLEASSIGNMENT_ARRAY_DOT_ID_PATTERN);
		ret.add(attrBuilder.build("roleassignment", ERCrawlerDataModelAttribute.Type.REFERENCE, "roleassignment[].id"));
		
		// The returned order is insertion order: maturity, isaproject, isaprojectgroup, isanorg,
		// then org, project, child, parent, ancestor, role, person and roleassignment.
		return ret;
	}

}
