/*
 * Treats a load context as valid only when it is non-null and its wrapped tenant database context
 * passes TenantDatabaseContextValidPredicate.
 */
package com.ds.apollo.er.crawler.db.tenant;

import java.util.function.Predicate;

enum TenantDatabaseLoadContextValidPredicate implements Predicate<TenantDatabaseLoadContext> {
	INSTANCE;

	@Override
	public boolean test(TenantDatabaseLoadContext context) {
		if (context == null) {
			return false;
		}
		return TenantDatabaseContextValidPredicate.INSTANCE.test(context.getTenantDatabaseContext());
	}

}
