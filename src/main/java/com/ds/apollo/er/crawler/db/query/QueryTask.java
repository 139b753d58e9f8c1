/*
 * Runs one query described by a QueryContext against a tenant's database and passes the results to
 * an optional handler in pages. _call opens a transaction, and runQuery picks a method by record
 * kind. Each method reads records into lists of queryPageSize, gives each full list and the final
 * partial list to the handler, calls onEnd in a finally block and returns the count. An interrupt
 * ends reading early with a partial count, and MatrixException is rethrown wrapped in a
 * RuntimeException.
 */
package com.ds.apollo.er.crawler.db.query;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.db.AdminRecordLoader;
import com.ds.apollo.er.crawler.db.RecordFactory;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.util.MDCAwareCallable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.ContentID;
import matrix.db.ContentIDQueryIterator;
import matrix.db.ContentIDQueryIterator.QueryKind;
import matrix.db.ContentIDQueryParams;
import matrix.db.PathQueryIterator;
import matrix.db.PathQueryParams;
import matrix.db.PathWithSelect;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.QueryParamsBase;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipQueryParams;
import matrix.db.RelationshipWithSelect;
import matrix.db.TransactionParameters;
import matrix.util.MatrixException;

import org.slf4j.Logger;

public class QueryTask extends MDCAwareCallable<Long> {
	private final Logger logger;
	private final QueryContext queryCtx;
	private final ITenantDatabaseContextsProvider tenantDbContextsProvider;
	/**
	 * May be null; the query then still runs and only the record count is returned.
	 */
	private final IQueryTaskResultHandler resultHandler;

	public QueryTask(Logger logger, ITenantDatabaseContextsProvider tenantDbContextsProvider, QueryContext queryCtx, IQueryTaskResultHandler resultHandler) {
		this.logger = Objects.requireNonNull(logger, "logger");
		this.tenantDbContextsProvider = Objects.requireNonNull(tenantDbContextsProvider, "tenantDbContextsProvider");
		this.queryCtx = Objects.requireNonNull(queryCtx, "queryCtx");
		this.resultHandler = resultHandler;
	}

	@Override
	public final Long _call() throws Exception {
		final TenantDatabaseContext tenantDbContext = tenantDbContextsProvider.getTenantDatabaseContext(queryCtx.getTenant());

		// Triggers stay on. The transaction is an update only when ACLs are updated, and history
		// is turned off in every other case.
		boolean triggerOff = false;
		final boolean update = queryCtx.isUpdateACL();
		final boolean historyOff = !queryCtx.isUpdateACL();

		// The transaction is closed by try-with-resources whether runQuery returns or throws.
		try (TransactionParameters.SelfClosingTransaction trx = TransactionParameters.getParams() //
				.setTriggerOff(triggerOff) //
				.setUpdate(update) //
				.setHistoryOff(historyOff) //
				.start(tenantDbContext.getDatabaseContext())) {
			return runQuery(tenantDbContext);
		} catch (InterruptedException e1) {
			// Sets the interrupt flag again before throwing, so the caller can still see that the
			// thread was interrupted.
			Thread.currentThread().interrupt();
			throw new RuntimeException("interrupted");
		} catch (Exception e2) {
			// Logs the exception and rethrows the same one.
			logger.error(e2.getMessage(), e2);
			throw e2;
		}
	}

	private final long runQuery(final TenantDatabaseContext tenantDbContext) {
		if (logger.isTraceEnabled()) {
			logger.trace("Run query {{}\t{}{}}", System.lineSeparator(), queryCtx.toString(), System.lineSeparator());
		}

		// Kinds not listed here fall through to the admin check; a kind that is neither listed nor
		// an admin kind gets UnsupportedOperationException.
		switch (queryCtx.getRecordKind()) {
		case BUSINESS_OBJECT:
			return runBusinessObjectQuery(tenantDbContext);
		case CONNECTION:
			return runConnectionQuery(tenantDbContext);
		case PATH:
			return runPathQuery(tenantDbContext);
		case SEARCHINDEX_CONFIG:
			return runSearchIndexConfigQuery(tenantDbContext);
		case BUSINESS_OBJECT_CONTENT:
			return runContentIdQuery(tenantDbContext, QueryKind.bocontent);
		case CONNECTION_CONTENT:
			return runContentIdQuery(tenantDbContext, QueryKind.rocontent);
		case PATH_CONTENT:
			return runContentIdQuery(tenantDbContext, QueryKind.pathcontent);
		}

		if (queryCtx.getRecordKind().isAdmin()) {
			return runAdminQuery(tenantDbContext);
		} else {
			throw new UnsupportedOperationException(queryCtx.getRecordKind().toString());
		}
	}

	/**
	 * The content query kind picks which handler method gets each page; see
	 * dispatchContentIdResultPage.
	 */
	private final long runContentIdQuery(final TenantDatabaseContext tenantDbContext, final QueryKind queryKind) {
		final Thread thread = Thread.currentThread();
		long recordCount = 0;

		final ContentIDQueryParams queryParams = ContentIDQueryParams.getParams().setKind(queryKind).setQueryScope(QueryParamsBase.QueryScope.ALL);
		setupContentIdQueryParams(queryParams, queryCtx);

		try (ContentIDQueryIterator queryItr = new ContentIDQueryIterator(tenantDbContext.getDatabaseContext(), queryParams)) {
			List<ContentID> resultPage = new ArrayList<>(queryCtx.getQueryPageSize());

			while (queryItr.hasNext()) {

				// The interrupt is checked only between records; the loop then ends with the flag
				// still set, and the partial page collected so far is still sent below.
				if (thread.isInterrupted()) {
					break;
				}

				final ContentID record = queryItr.next();
				// Null or blank content ids are skipped and are not counted.
				if (record.getContentID() == null || record.getContentID().trim().isEmpty()) {
					continue;
				}

				recordCount++;
				resultPage.add(record);
				// With page size 2 and five valid ids, the handler gets pages of 2 and 2 here,
				// then the remaining 1 after the loop, and onEnd(5) runs.
				if (resultPage.size() >= queryCtx.getQueryPageSize()) {

					if (resultHandler != null) {
						dispatchContentIdResultPage(resultHandler, queryKind, resultPage);
					}

					// A new list is made instead of clearing the old one, so the list already
					// given to the handler is not changed afterward.
					resultPage = new ArrayList<>(queryCtx.getQueryPageSize());
				}
			}

			// The handler gets the last partial page only when it is non-empty, so it is never
			// sent an empty page here.
			if (resultPage.size() > 0) {
				if (resultHandler != null) {
					dispatchContentIdResultPage(resultHandler, queryKind, resultPage);
				}
				resultPage = null;
			}

		} catch (MatrixException e1) {
			// onEnd still runs in the finally block, with the count reached before the failure.
			throw new RuntimeException(e1);
		} finally {
			if (resultHandler != null) {
				resultHandler.onEnd(recordCount);
			}
		}
		return recordCount;

	}

	/**
	 * Each content query kind goes to its own handler method; any other kind throws
	 * UnsupportedOperationException.
	 */
	private static final void dispatchContentIdResultPage(IQueryTaskResultHandler resultHandler, QueryKind queryKind, List<ContentID> resultPage) {
		switch (queryKind) {
		case bocontent:
			resultHandler.onNewBusinessObjectContentIdResultPage(resultPage);
			break;
		case pathcontent:
			resultHandler.onNewPathContentIdResultPage(resultPage);
			break;
		case rocontent:
			resultHandler.onNewConnectionContentIdResultPage(resultPage);
			break;
		default:
			throw new UnsupportedOperationException(queryKind.name());
		}
	}

	/**
	 * Same paging as runContentIdQuery, but every business object is counted and nothing is
	 * filtered.
	 */
	private final long runBusinessObjectQuery(final TenantDatabaseContext tenantDbContext) {
		final Thread thread = Thread.currentThread();
		long recordCount = 0;

		final QueryParams queryParams = QueryParams.getParams();
		QueryTask.setupQueryParams(queryParams, queryCtx);

		// The query iterator is closed by try-with-resources, including after an interrupt or a
		// handler exception.
		try (QueryIterator queryItr = queryParams.exec(tenantDbContext.getDatabaseContext())) {
			List<BusinessObjectWithSelect> resultPage = new ArrayList<>(queryCtx.getQueryPageSize());

			while (queryItr.hasNext()) {

				if (thread.isInterrupted()) {
					break;
				}

				final BusinessObjectWithSelect record = queryItr.next();

				recordCount++;
				resultPage.add(record);
				if (resultPage.size() >= queryCtx.getQueryPageSize()) {

					if (resultHandler != null) {
						resultHandler.onNewBusinessObjectResultPage(resultPage);
					}

					resultPage = new ArrayList<>(queryCtx.getQueryPageSize());
				}
			}

			if (resultPage.size() > 0) {
				if (resultHandler != null) {
					resultHandler.onNewBusinessObjectResultPage(resultPage);
				}
				resultPage = null;
			}

		} catch (MatrixException e1) {
			throw new RuntimeException(e1);
		} finally {
			if (resultHandler != null) {
				resultHandler.onEnd(recordCount);
			}
		}
		return recordCount;
	}

	/**
	 * Same paging as runBusinessObjectQuery, with relationships sent to onNewConnectionResultPage.
	 */
	private final long runConnectionQuery(final TenantDatabaseContext tenantDbContext) {
		final Thread thread = Thread.currentThread();
		long recordCount = 0;

		final RelationshipQueryParams queryParams = RelationshipQueryParams.getParams();
		QueryTask.setupQueryParams(queryParams, queryCtx);

		try (RelationshipQueryIterator queryItr = queryParams.exec(tenantDbContext.getDatabaseContext())) {
			List<RelationshipWithSelect> resultPage = new ArrayList<>(queryCtx.getQueryPageSize());

			while (queryItr.hasNext()) {

				if (thread.isInterrupted()) {
					break;
				}

				final RelationshipWithSelect record = queryItr.next();

				recordCount++;
				resultPage.add(record);
				if (resultPage.size() >= queryCtx.getQueryPageSize()) {

					if (resultHandler != null) {
						resultHandler.onNewConnectionResultPage(resultPage);
					}

					resultPage = new ArrayList<>(queryCtx.getQueryPageSize());
				}
			}

			if (resultPage.size() > 0) {
				if (resultHandler != null) {
					resultHandler.onNewConnectionResultPage(resultPage);
				}
				resultPage = null;
			}

		} catch (MatrixException e1) {
			throw new RuntimeException(e1);
		} finally {
			if (resultHandler != null) {
				resultHandler.onEnd(recordCount);
			}
		}
		return recordCount;
	}

	/**
	 * Same paging as runBusinessObjectQuery, with paths sent to onNewPathResultPage.
	 */
	private final long runPathQuery(final TenantDatabaseContext tenantDbContext) {
		final Thread thread = Thread.currentThread();
		long recordCount = 0;

		final PathQueryParams queryParams = PathQueryParams.getParams();
		QueryTask.setupQueryParams(queryParams, queryCtx);

		try (PathQueryIterator queryItr = queryParams.exec(tenantDbContext.getDatabaseContext())) {
			List<PathWithSelect> resultPage = new ArrayList<>(queryCtx.getQueryPageSize());

			while (queryItr.hasNext()) {

				if (thread.isInterrupted()) {
					break;
				}

				final PathWithSelect record = queryItr.next();

				recordCount++;
				resultPage.add(record);
				if (resultPage.size() >= queryCtx.getQueryPageSize()) {

					if (resultHandler != null) {
						resultHandler.onNewPathResultPage(resultPage);
					}

					resultPage = new ArrayList<>(queryCtx.getQueryPageSize());
				}
			}

			if (resultPage.size() > 0) {
				if (resultHandler != null) {
					resultHandler.onNewPathResultPage(resultPage);
				}
				resultPage = null;
			}

		} catch (MatrixException e1) {
			throw new RuntimeException(e1);
		} finally {
			if (resultHandler != null) {
				resultHandler.onEnd(recordCount);
			}
		}

		return recordCount;
	}

	/**
	 * Loads the custom and default search index configs in one call and sends them all as a single
	 * page, whatever the page size is.
	 */
	private final long runSearchIndexConfigQuery(final TenantDatabaseContext tenantDbContext) {
		long recordCount = 0;

		try {
			final List<Record> configs = RecordFactory.makeSearchIndexConfigs(tenantDbContext, //
					new HashSet<>(Arrays.asList(ERCrawlerConstants.Crawler.SearchIndexConfig.CUSTOM.getIdentifier(),
							ERCrawlerConstants.Crawler.SearchIndexConfig.DEFAULT.getIdentifier())),
					Optional.empty());

			recordCount += configs.size();

			if (resultHandler != null) {
				try {
					resultHandler.onNewSearchIndexConfigResultPage(configs);
				} catch (Exception e1) {
					// The outer catch wraps this RuntimeException again, so a handler failure
					// arrives nested two levels deep.
					throw new RuntimeException(e1);
				}
			}

		} catch (Exception e1) {
			// If loading fails, recordCount is still 0, so onEnd(0) runs.
			throw new RuntimeException(e1);
		} finally {
			if (resultHandler != null) {
				resultHandler.onEnd(recordCount);
			}
		}

		return recordCount;
	}

	/**
	 * Loads admin records of the context's kind with the pattern "*", the page size and the select
	 * statements; the loader calls the lambda once for each page of records.
	 */
	private final long runAdminQuery(final TenantDatabaseContext tenantDbContext) {
		long recordCount = 0;

		try {

			final AdminRecordLoader.Builder builder = new AdminRecordLoader.Builder();
			builder.withPageSize(this.queryCtx.getQueryPageSize());
			builder.withSelectStmts(this.queryCtx.getQuerySelectStmts());

			// The count is added only after load returns, so if load throws, onEnd gets 0 even
			// when pages were already sent.
			recordCount += builder.build(this.queryCtx.getRecordKind()).load(tenantDbContext, "*", this.queryCtx.getQueryWhereClause(), tuples -> {
				if (resultHandler != null) {
					try {
						resultHandler.onNewAdminResultPage(this.queryCtx.getRecordKind(), tuples);
					} catch (Exception e1) {
						// Handler exceptions are wrapped as unchecked and leave load unwrapped,
						// because the catch below handles only MatrixException and IOException.
						throw new RuntimeException(e1);
					}
				}
				return;
			});

		} catch (MatrixException | IOException e1) {
			throw new RuntimeException(e1);
		} finally {
			if (resultHandler != null) {
				resultHandler.onEnd(recordCount);
			}
		}

		return recordCount;
	}

	// setup query param
	private static final void setupContentIdQueryParams(final ContentIDQueryParams params, final QueryContext queryContext) {
		params.setPageSize(queryContext.getQueryPageSize());
		params.setSelectStatements(queryContext.getQuerySelectStmts());
		params.setSubstitute(true);
		params.setQueryScope(QueryParamsBase.QueryScope.ALL);

		// A null or empty where clause, type pattern or vault pattern is left unset, so the
		// parameter defaults apply.
		if (queryContext.getQueryWhereClause() != null && queryContext.getQueryWhereClause().length() > 0) {
			params.setWhereExpression(queryContext.getQueryWhereClause());
		}

		if (queryContext.getTypePattern() != null && queryContext.getTypePattern().length() > 0) {
			params.setTypePattern(queryContext.getTypePattern());
		}

		if (queryContext.getVaultPattern() != null && queryContext.getVaultPattern().length() > 0) {
			params.setVaultPattern(queryContext.getVaultPattern());
		}
	}

	// setup query param
	private static final void setupQueryParams(final QueryParamsBase<?> params, final QueryContext queryContext) {
		params.setPageSize(queryContext.getQueryPageSize());
		params.setSubstitute(true);
		params.setSelectStatements(queryContext.getQuerySelectStmts());
		params.setQueryScope(QueryParamsBase.QueryScope.ALL);

		if (queryContext.getQueryWhereClause() != null && queryContext.getQueryWhereClause().length() > 0) {
			params.setWhereExpression(queryContext.getQueryWhereClause());
		}

		if (queryContext.getTypePattern() != null && queryContext.getTypePattern().length() > 0) {
			params.setTypePattern(queryContext.getTypePattern());
		}

		if (queryContext.getVaultPattern() != null && queryContext.getVaultPattern().length() > 0) {
			params.setVaultPattern(queryContext.getVaultPattern());
		}
	}
}
