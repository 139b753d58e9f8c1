/*
 * Describes the PolicyState record type, a singleton whose base constructor receives
 * AdminRecordClass.FQ_NAME. The access[] source feeds two attributes: a string MULTIMAP, and an
 * INVERTED_MAP of references to PolicyStateUserAccessClass. Both use ACCESS_ARRAY_PATTERN and a
 * comma splitter. References to user-access records get a prefix of owner external id and record
 * id. _owner points back to PolicyClass, whose state attributes point here.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Builder;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Structure;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Type;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;

public class PolicyStateClass extends ERCrawlerDataModelClass {

	public static final String NAME = "PolicyState";
	public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);

	private PolicyStateClass() {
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
		return RecordKind.POLICY_STATE;
	}

	@Override
	protected List<ERCrawlerDataModelAttribute> createAttributes() {
		List<ERCrawlerDataModelAttribute> attrs = new ArrayList<>();

		// access keeps the raw access strings as a multimap, splitting each value on commas.
		Builder accessBuilder = new Builder();
		accessBuilder.withStructure(Structure.MULTIMAP);
		accessBuilder.withValueSplitter(Splitter.on(','));
		accessBuilder.withValueMatchingPattern("access", ERCrawlerConstants.SelectablePattern.ACCESS_ARRAY_PATTERN);
		attrs.add(accessBuilder.build("access", Type.STRING, "access[]"));

		// Reads the same path with the same pattern as access, but stores the values as an
		// INVERTED_MAP of references under the separate name _inverted_access.
		Builder invertedAccessBuilder = new Builder();
		invertedAccessBuilder.withStructure(Structure.INVERTED_MAP);
		invertedAccessBuilder.withValueMatchingPattern("access", ERCrawlerConstants.SelectablePattern.ACCESS_ARRAY_PATTERN);
		// The prefix is owner external id, colon, record id, colon, so owner P7 and id S2 give
		// "P7:S2:". userBuilder below builds the identical prefix for its references.
		invertedAccessBuilder.withValuePrefixBuilder(deserializedRecord -> deserializedRecord.getAttributeValue("_owner_externalid") + ":"
				+ deserializedRecord.getAttributeValue("id") + ":");
		invertedAccessBuilder.withTypeParameter(PolicyStateUserAccessClass.FQ_NAME);
		invertedAccessBuilder.withValueSplitter(Splitter.on(','));
		attrs.add(invertedAccessBuilder.build("_inverted_access", Type.REFERENCE, "access[]"));

		Builder filterBuilder = new Builder();
		filterBuilder.withStructure(Structure.MAP);
		filterBuilder.withValueMatchingPattern("filter", ERCrawlerConstants.SelectablePattern.FILTER_ARRAY_PATTERN);
		attrs.add(filterBuilder.build("filter", Type.STRING, "filter[]"));

		// user is a LIST of references to PolicyStateUserAccessClass, read from the plain path
		// user with no "[]" suffix.
		Builder userBuilder = new Builder();
		userBuilder.withTypeParameter(PolicyStateUserAccessClass.FQ_NAME);
		userBuilder.withValuePrefixBuilder(deserializedRecord -> deserializedRecord.getAttributeValue("_owner_externalid") + ":"
				+ deserializedRecord.getAttributeValue("id") + ":");
		userBuilder.withStructure(Structure.LIST);
		attrs.add(userBuilder.build("user", Type.REFERENCE, "user"));

		attrs.add(new Builder().build("publicaccess", Type.STRING, "publicaccess"));
		attrs.add(new Builder().build("owneraccess", Type.STRING, "owneraccess"));

		// _owner is a reference to PolicyClass read from _owner_externalid. It passes a fourth
		// argument of true, which here only the owner attributes do.
		Builder ownerBuilder = new Builder();
		ownerBuilder.withTypeParameter(PolicyClass.FQ_NAME);
		attrs.add(ownerBuilder.build("_owner", Type.REFERENCE, "_owner_externalid", true));

		return attrs;
	}

	/**
	 * Volatile, so a non-null read always sees a fully constructed instance.
	 */
	private static volatile PolicyStateClass INSTANCE = null;

	/**
	 * Double-checked lazy creation: the second check under the class lock keeps racing first
	 * callers from building two instances.
	 */
	public static PolicyStateClass getInstance() {
		PolicyStateClass result = INSTANCE; // Read volatile INSTANCE only once
		if (result == null) { // First check (no locking)
			synchronized (PolicyStateClass.class) {
				result = INSTANCE;
				if (result == null) // Second check (with locking)
					INSTANCE = result = new PolicyStateClass();
			}
		}

		return result;
	}
}
