/*
 * Holds the settings for one query: tenant, record kind, optional type and vault patterns, where
 * clause, page size, select statements and whether ACLs are updated. A context is made only
 * through Builder, which checks that a type pattern fits the record kind and adds the statements
 * the ACL update needs before calling the private constructor. The fields are final and have
 * getters only, and QueryTask reads them to set up its query parameters and transaction.
 */
package com.ds.apollo.er.crawler.db.query;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.StringList;

public class QueryContext {

	public static class Builder {

		/**
		 * Starts at 1024 and can be changed only through withQueryPageSize, which keeps it at 1 or
		 * more.
		 */
		private int queryPageSize = 1024;
		private String queryWhereClause = null;
		/**
		 * A set, so a statement given twice, or given and also added by build for the ACL update,
		 * appears once; a HashSet keeps no order, so the statement order in the built context is
		 * not fixed.
		 */
		private final Set<String> querySelectStmts = new HashSet<>();
		private String typePattern = null;
		private boolean updateACL = false;
		private String vaultPattern = null;

		/**
		 * Fails with a RuntimeException when a type pattern is set for any kind other than
		 * BUSINESS_OBJECT or CONNECTION; for those two kinds with updateACL on, it also adds
		 * ERCrawlerConstants.Crawler.OV_SELECT_STMTS to the select set.
		 */
		public QueryContext build(String tenant, RecordKind recordKind) {
			if (typePattern != null && recordKind != RecordKind.BUSINESS_OBJECT && recordKind != RecordKind.CONNECTION) {
				throw new RuntimeException("businessObjectOrConnectionType can't be set for recordKind '" + recordKind + "'");
			}
			if (updateACL) {
				switch (recordKind) {
				case BUSINESS_OBJECT:
				case CONNECTION: // required by update ACL logic
					querySelectStmts.addAll(ERCrawlerConstants.Crawler.OV_SELECT_STMTS);
					break;
				default:
					break;
				}
			}

			return new QueryContext(tenant, recordKind, typePattern, vaultPattern, queryWhereClause, queryPageSize, querySelectStmts,
					updateACL);
		}

		public Builder withVaultPattern(String vaultPattern) {
			this.vaultPattern = vaultPattern;
			return this;
		}

		public Builder withTypePattern(String typePattern) {
			this.typePattern = typePattern;
			return this;
		}

		public Builder withQueryPageSize(int queryPageSize) {
			// Clamps the value so that 0 or -5 becomes 1, which keeps QueryTask's paging from
			// using an empty page size.
			this.queryPageSize = Math.max(1, queryPageSize);
			return this;
		}

		public Builder withQueryWhereClause(String queryWhereClause) {
			this.queryWhereClause = queryWhereClause;
			return this;
		}

		public Builder withUpdateACL(boolean updateACL) {
			this.updateACL = updateACL;
			return this;
		}

		/**
		 * A null collection is ignored, and each call adds to the statements already collected
		 * instead of replacing them.
		 */
		public Builder withQuerySelectStmts(final Collection<String> querySelectStmts) {
			if (querySelectStmts != null) {
				for (String stmt : querySelectStmts) {
					this.querySelectStmts.add(stmt);
				}
			}
			return this;
		}
	}

	private final String tenant;
	private final RecordKind recordKind;

	private final String typePattern;
	private final String vaultPattern;

	private final String queryWhereClause;
	private final int queryPageSize;
	private final StringList querySelectStmts;
	private final boolean updateACL;

	/**
	 * recordKind and the select collection must not be null; the statements are copied into a new
	 * StringList, so later changes to the builder's set do not reach this context.
	 */
	private QueryContext(String tenant, RecordKind recordKind, String typePattern, String vaultPattern, String queryWhereClause, int queryPageSize,
			Collection<String> querySelectStmts, boolean updateACL) {
		this.tenant = Strings.requireNotNullOrEmpty(tenant, "tenant");
		this.recordKind = Objects.requireNonNull(recordKind, "recordKind");
		Objects.requireNonNull(querySelectStmts, "querySelectStmts");
		StringList list = new StringList();
		for (String stmt : querySelectStmts) {
			list.add(stmt);
		}
		this.querySelectStmts = list;

		this.typePattern = typePattern;
		this.vaultPattern = vaultPattern;
		this.queryWhereClause = queryWhereClause;
		this.queryPageSize = queryPageSize;
		this.updateACL = updateACL;
	}

	public String getTypePattern() {
		return this.typePattern;
	}

	public String getVaultPattern() {
		return this.vaultPattern;
	}

	public int getQueryPageSize() {
		return this.queryPageSize;
	}

	public String getQueryWhereClause() {
		return this.queryWhereClause;
	}

	public RecordKind getRecordKind() {
		return this.recordKind;
	}

	public String getTenant() {
		return tenant;
	}

	public boolean isUpdateACL() {
		return updateACL;
	}

	/**
	 * Returns the stored list itself, so a caller that changes it changes this context too.
	 */
	public StringList getQuerySelectStmts() {
		return querySelectStmts;
	}

	@Override
	public String toString() {
		// Select statements are joined with plain commas; QueryTask logs this text at trace level
		// before running a query.
		return "QueryContext [tenant='" + this.tenant + "', recordKind='" + this.recordKind + "', typePattern='" + this.typePattern
				+ "', vaultPattern='" + vaultPattern + "', queryWhereClause='" + this.queryWhereClause + "', queryPageSize='" + this.queryPageSize
				+ "', querySelectStmts='" + this.querySelectStmts.stream().collect(Collectors.joining(",")) + "', updateACL='" + this.updateACL + "']";
	}
}
