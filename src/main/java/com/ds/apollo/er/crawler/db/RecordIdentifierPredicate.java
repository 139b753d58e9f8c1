/*
 * Accepts a Record when the queryable identifier computed by AdminRecordHelper is in a set copied
 * from the constructor arguments. Because the set is a copy, later changes to the caller's
 * collection do not alter what is accepted.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.AdminRecordHelper;
import com.ds.apollo.er.crawler.data.Record;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

class RecordIdentifierPredicate implements Predicate<Record> {

	private final Set<String> acceptedIdentifiers;

	public RecordIdentifierPredicate(Collection<String> acceptedIdentifiers) {
		this.acceptedIdentifiers = Sets.newHashSet(acceptedIdentifiers);
	}

	public RecordIdentifierPredicate(String... acceptedIdentifiers) {
		this.acceptedIdentifiers = Sets.newHashSet(acceptedIdentifiers);
	}

	@Override
	public boolean test(Record record) {
		return this.acceptedIdentifiers.contains(AdminRecordHelper.getQueryableIdentifier(record));
	}

}
