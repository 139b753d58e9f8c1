/*
 * Builds the string external IDs under which records are inserted into the Record Store.
 * createExternalId(Record) passes the record itself as the attribute source, together with its
 * kind, to a private dispatcher. Dependent kinds build their ID from owner IDs. Other kinds use a
 * single attribute, or the parent physical id joined to the child id. All public child-ID methods
 * build the same "parent:child" form through createChildExternalId.
 */
package com.ds.apollo.er.crawler.data;

import com.ds.apollo.er.crawler.util.Strings;

/**
 * This class is a stateless helper class to create different Records (mostly their ExternalIDs) from a
 * given set of Record Attributes for insertion into the Record Store.
 * 
 */
public class RecordHelper {

	//
	// PUBLIC API
	//

	public static final String createExternalId(Record record) {
		return createExternalId(record, record.getKind());
	}

	public static final String createPropertyExternalId(String parentExtId, String childId) {
		// Every public child-ID method gives the same result, for example parent "A1" and child
		// "7" give "A1:7". The method names only record which kind of child is meant.
		return createChildExternalId(parentExtId, childId);
	}

	public static final String createPolicyStateUserAccessExternalId(String parentExtId, String childId) {
		return createChildExternalId(parentExtId, childId);
	}

	public static final String createPolicyStateExternalId(String parentExtId, String childId) {
		return createChildExternalId(parentExtId, childId);
	}

	public static final String createInterfaceExternalId(String parentExtId, String childId) {
		return createChildExternalId(parentExtId, childId);
	}

	public static final String createFileExternalId(String parentExtId, String childId) {
		return createChildExternalId(parentExtId, childId);
	}

	public static final String createPathExternalId(String parentExtId, String childId) {
		return createChildExternalId(parentExtId, childId);
	}

	public static final String createLinkExternalId(String parentExtId, String childId) {
		return createChildExternalId(parentExtId, childId);
	}

	public static final String createBranchIterationExternalId(String parentExtId, String childId) {
		return createChildExternalId(parentExtId, childId);
	}

	//
	// HELPER METHODS
	//

	private static final String createChildExternalId(String parentExtId, String childId) {
		// Both parts are passed to Strings.requireNotNullOrEmpty before joining, so this is the
		// only ID path that checks its inputs.
		Strings.requireNotNullOrEmpty(parentExtId, "parentExtId");
		Strings.requireNotNullOrEmpty(childId, "childId");
		return parentExtId + ":" + childId;
	}

	private static final String createExternalId(HasAttribute source, RecordKind recordKind) {
		// BRANCH_ITERATION is dependent but is keyed by its own "id" alone. Every other dependent
		// kind is prefixed by its owners' external IDs.
		if (recordKind.isDependent()) {
			if (recordKind == RecordKind.BRANCH_ITERATION) {
				// for branches
				return source.getAttributeValue("id");
			}
			// Each owner ID is followed by ":", so owners ["P", "C"] and id "5" give "P:C:5". A
			// record with no "_owner_externalid" values gets just "5".
			StringBuilder externalId = new StringBuilder();
			for (String parentExtId : source.getAttributeValues("_owner_externalid")) {
				externalId.append(parentExtId);
				externalId.append(":");
			}
			externalId.append(source.getAttributeValue("id"));
			return externalId.toString();
		} else {
			switch (recordKind) {
			case BUSINESS_OBJECT:
			case CONNECTION:
				return source.getAttributeValue("physicalid");
			case LINK:
				// LINK and PATH go through the checked child-ID builder, so an empty
				// "owner.physicalid" or "id" is caught here. The other cases return the attribute
				// value unchecked.
				return createLinkExternalId(source.getAttributeValue("owner.physicalid"), source.getAttributeValue("id"));
			case PATH:
				return createPathExternalId(source.getAttributeValue("owner.physicalid"), source.getAttributeValue("id"));
			case SEARCHINDEX_CONFIG:
				return source.getAttributeValue("id");
			case BRANCH:
				return source.getAttributeValue("uuid");
			case BUSINESS_OBJECT_CONTENT:
			case CONNECTION_CONTENT:
			case PATH_CONTENT:
				return source.getAttributeValue("id");
			default:
				// Kinds not listed above fall back to "id" when they are admin kinds. Any other
				// kind throws UnsupportedOperationException carrying the kind's name.
				if (recordKind.isAdmin()) {
					return source.getAttributeValue("id");
				}
				throw new UnsupportedOperationException(recordKind.toString());
			}
		}
	}

	private RecordHelper() {
	}
}
