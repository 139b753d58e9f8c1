/*
 * Builds a where expression that matches physical ids, putting at most 300 ids in each matchlist
 * clause and joining the clauses with OR.
 */
package com.ds.apollo.er.crawler.db.query;

import java.util.Iterator;
import java.util.List;

public final class QueryHelper {
	private QueryHelper() {
	}

	private static final int WHERE_EXPRESSION_MATCHLIST_SIZE = 300;

	public static String generateWhereExpressionWithMatchListForPhysicalIDs(final List<String> physicalIds) {
		StringBuilder where = new StringBuilder();

		final Iterator<String> physicalIdsIt = physicalIds.iterator();
		while (physicalIdsIt.hasNext()) {

			int cnt = 0;
			where.append("physicalid matchlist '");
			while (physicalIdsIt.hasNext()) {
				where.append(physicalIdsIt.next());
				cnt++;
				// With 301 ids the first clause ends after id 300 with no trailing comma, the
				// second clause holds the last id, and an empty list gives an empty string.
				if (cnt % WHERE_EXPRESSION_MATCHLIST_SIZE == 0) {
					break;
				} else if (physicalIdsIt.hasNext()) {
					where.append(",");
				}
			}
			where.append("' ','");

			if (physicalIdsIt.hasNext()) {
				where.append(" OR ");
			}
		}

		return where.toString();
	}
}
