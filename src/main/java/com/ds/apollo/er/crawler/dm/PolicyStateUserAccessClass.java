/*
 * Describes the PolicyStateUserAccess record type, a singleton whose base constructor receives
 * RecordClass.FQ_NAME. Most attributes are plain strings and booleans. It also has a reference to
 * UserClass via user.id, a comma-split access list, and an _owner reference to PolicyStateClass.
 * PolicyStateClass's access and user attributes refer back to this class.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Builder;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Structure;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Type;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;

public class PolicyStateUserAccessClass extends ERCrawlerDataModelClass {

	public static final String NAME = "PolicyStateUserAccess";
	public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);

	private PolicyStateUserAccessClass() {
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
		return RecordKind.POLICY_STATE_USER_ACCESS;
	}

	@Override
	protected List<ERCrawlerDataModelAttribute> createAttributes() {
		List<ERCrawlerDataModelAttribute> attrs = new ArrayList<>();

		attrs.add(new Builder().build("name", Type.STRING, "name"));

		Builder userBuilder = new Builder();
		userBuilder.withTypeParameter(UserClass.FQ_NAME);
		attrs.add(userBuilder.build("user", Type.REFERENCE, "user.id"));

		// Unlike PolicyStateClass, access here reads a plain path without "[]" and is a LIST split
		// on commas. So one string "a,b" becomes two values.
		Builder accessBuilder = new Builder();
		accessBuilder.withStructure(Structure.LIST);
		accessBuilder.withValueSplitter(Splitter.on(','));
		attrs.add(accessBuilder.build("access", Type.STRING, "access"));

		attrs.add(new Builder().build("key", Type.STRING, "key"));
		attrs.add(new Builder().build("signature", Type.STRING, "signature"));

		attrs.add(new Builder().build("revoke", Type.BOOLEAN, "revoke"));
		attrs.add(new Builder().build("login", Type.BOOLEAN, "login"));

		attrs.add(new Builder().build("maturity", Type.STRING, "maturity"));
		attrs.add(new Builder().build("category", Type.STRING, "category"));
		attrs.add(new Builder().build("owner", Type.STRING, "owner"));
		attrs.add(new Builder().build("project", Type.STRING, "project"));
		attrs.add(new Builder().build("organization", Type.STRING, "organization"));

		attrs.add(new Builder().build("filter", Type.STRING, "filter"));
		attrs.add(new Builder().build("reserve", Type.STRING, "reserve"));

		// The reference targets PolicyStateClass and, like the other _owner attributes, passes
		// true as the fourth argument. This completes the chain Policy to PolicyState to this
		// class.
		Builder ownerBuilder = new Builder();
		ownerBuilder.withTypeParameter(PolicyStateClass.FQ_NAME);
		attrs.add(ownerBuilder.build("_owner", Type.REFERENCE, "_owner_externalid", true));

		return attrs;
	}

	/**
	 * Volatile so that the instance written under the lock is fully visible to unlocked readers.
	 */
	private static volatile PolicyStateUserAccessClass INSTANCE = null;

	/**
	 * Returns the one instance, building it on first use. The locked recheck stops a second
	 * construction when two threads race past the first check.
	 */
	public static PolicyStateUserAccessClass getInstance() {
		PolicyStateUserAccessClass result = INSTANCE; // Read volatile INSTANCE only once
		if (result == null) { // First check (no locking)
			synchronized (PolicyStateUserAccessClass.class) {
				result = INSTANCE;
				if (result == null) // Second check (with locking)
					INSTANCE = result = new PolicyStateUserAccessClass();
			}
		}

		return result;
	}
}
