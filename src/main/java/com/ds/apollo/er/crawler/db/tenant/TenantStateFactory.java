/*
 * Turns MQL tenant listings, run through a global-tenant context, into lists of TenantState. The
 * public make overloads funnel into one private make. It runs queryTenantList, parses each
 * non-blank line of the dump with parseTenant, and appends a separately queried global tenant
 * entry when the filter is the global tenant or '*'. When an event monitor name is given, each
 * parsed tenant and the global entry can carry that monitor's count and initialized_crawl property
 * as a TenantEventMonitorState.
 */
package com.ds.apollo.er.crawler.db.tenant;

import static com.ds.apollo.er.crawler.ERCrawlerConstants.GLOBAL_TENANT;
import static com.ds.apollo.er.crawler.ERCrawlerConstants.Crawler.MQL_VALUE_DELIMITER_PATTERN;

import com.google.common.base.Splitter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates instances of {@link TenantState}.
 *
 */
public class TenantStateFactory {

	private static final Logger	LOGGER					= LoggerFactory.getLogger(TenantStateFactory.class);

	/**
	 * The '*' filter lists every tenant and also triggers the extra global tenant entry.
	 */
	private static final String	ALL_TENANT_NAME_FILTER	= "*";

	private TenantStateFactory() {}

	public static List<TenantState> make(TenantDatabaseContext tddc) throws MatrixException {
		return make(tddc, Optional.empty(), ALL_TENANT_NAME_FILTER);
	}

	public static List<TenantState> make(TenantDatabaseContext tddc, String eventMonitorName) throws MatrixException {
		return make(tddc, Optional.of(eventMonitorName), ALL_TENANT_NAME_FILTER);
	}

	/**
	 * A null event monitor name here means that no monitor columns are selected.
	 */
	public static List<TenantState> make(TenantDatabaseContext tddc, String eventMonitorName, String tenantNameFilter) throws MatrixException {
		return make(tddc, Optional.ofNullable(eventMonitorName), tenantNameFilter);
	}

	private static List<TenantState> make(TenantDatabaseContext tddc, Optional<String> optionalEventMonitorName, String tenantNamesFilter) throws MatrixException {
		// Listing tenants requires the global tenant's context; any other tenant context is
		// rejected before any query runs.
		if (!GLOBAL_TENANT.equals(tddc.getTenant())) {
			throw new IllegalArgumentException("Invalid TenantDatabaseContext, must BE '" + GLOBAL_TENANT + "' but IS '" + tddc.getTenant() + "'");
		}
		List<TenantState> list;
		// The MQL result is held as one string and read line by line; an IOException is rethrown
		// as a RuntimeException carrying its message.
		try (BufferedReader br = new BufferedReader(new StringReader(queryTenantList(tddc, optionalEventMonitorName, tenantNamesFilter)))) {
			list = br.lines()
					.map(String::trim)
					.filter(s -> !s.isEmpty()).
					map(s -> parseTenant(s, optionalEventMonitorName)).
					collect(Collectors.toList());
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		// Example: filter 'abc*' yields only the parsed lines, while filter '*' yields the parsed
		// tenants plus the entry from queryGlobalTenantEventMonitorState.
		if (GLOBAL_TENANT.equals(tenantNamesFilter) || ALL_TENANT_NAME_FILTER.equals(tenantNamesFilter)) {
			// 'GLOBAL_TENANT' is not returned by 'list tenant', add it if necessary
			list.add(queryGlobalTenantEventMonitorState(tddc, optionalEventMonitorName));
		}

		// Callers get a read-only view; add or remove throws UnsupportedOperationException.
		return Collections.unmodifiableList(list);
	}

	private static TenantState parseTenant(String line, Optional<String> optionalEventMonitorName) {
		List<String> list = Splitter.on(MQL_VALUE_DELIMITER_PATTERN)
				.omitEmptyStrings()
				.trimResults()
				.splitToList(line);
		TenantState.TenantStateBuilder builder = TenantState.TenantStateBuilder.builder();
		String tenantName = list.get(0);
		builder.withName(tenantName);
		// A missing second field, or any value other than true, means inactive.
		builder.withIsActive(list.size() > 1 && Boolean.parseBoolean(list.get(1)));
		if (optionalEventMonitorName.isPresent()) {
			String property = optionalEventMonitorName.get() + "@@" + tenantName;
			// Monitor state is attached only when the third field equals monitorName@@tenant;
			// otherwise the tenant has no monitor state even though a monitor was requested.
			if (list.size() > 2 && list.get(2).equals(property)) {
				int nbEvents = 0;
				if (list.size() > 3) {
					// A non-numeric count throws NumberFormatException, which ends the whole make
					// call.
					nbEvents = Integer.parseInt(list.get(3));
				}
				boolean hasInitializedCrawl = false;
				if (list.size() > 4) {
					hasInitializedCrawl = Boolean.parseBoolean(list.get(4));
				}
				builder.withEventMonitorState(new TenantEventMonitorState(nbEvents, hasInitializedCrawl));
			}
		}
		TenantState tenantState = builder.build();
		LOGGER.trace("Parsed tenant state '{}'", tenantState);
		return tenantState;
	}

	/**
	 * The entry is always named GLOBAL_TENANT and marked active; a monitor state is attached only
	 * when the monitor is listed and its print succeeds.
	 */
	private static TenantState queryGlobalTenantEventMonitorState(TenantDatabaseContext tddc, Optional<String> optionalEventMonitorName) {
		TenantState.TenantStateBuilder builder = TenantState.TenantStateBuilder.builder();
		if (optionalEventMonitorName.isPresent()) {
			try {
				// Existence is probed by listing all event monitors and doing a substring check on
				// the output for the requested name.
				if (tddc.runMQLCommandWithoutHistory("list eventmonitor $1", ALL_TENANT_NAME_FILTER).contains(optionalEventMonitorName.get())) {
					// Selects count, then initialized_crawl, so piece 0 is the count and piece 1
					// the flag; pieces [3, true] give state (3, true).
					String dump = tddc.runMQLCommandWithoutHistory("print eventmonitor $1 select $2 $3 dump $4", optionalEventMonitorName.get(), "count", "property[initialized_crawl].value", "@@@@");
					List<String> list = Splitter.on(MQL_VALUE_DELIMITER_PATTERN)
							.omitEmptyStrings()
							.trimResults()
							.splitToList(dump);
					int nbEvents = 0;
					boolean hasInitializedCrawl = false;
					// With no pieces at all, the state is (0, false).
					if (list.size() > 0) {
						nbEvents = Integer.parseInt(list.get(0));
						if (list.size() > 1) {
							hasInitializedCrawl = Boolean.parseBoolean(list.get(1));
						}
					}
					builder.withEventMonitorState(new TenantEventMonitorState(nbEvents, hasInitializedCrawl));
				} else {
					LOGGER.debug("Event Monitor '{}' not available for tenant '{}'", optionalEventMonitorName.get(), GLOBAL_TENANT);
				}
			} catch (MatrixException x) {
				// A MatrixException drops only the monitor state; the global entry is still
				// returned.
				LOGGER.debug("Event Monitor '{}' status not available for tenant '{}'", optionalEventMonitorName.get(), GLOBAL_TENANT, x);
			}
		}
		builder.withName(GLOBAL_TENANT);
		builder.withIsActive(true);
		return builder.build();
	}

	/**
	 * The order of the selected columns must match the indexes that parseTenant reads.
	 */
	private static String queryTenantList(TenantDatabaseContext tddc, Optional<String> optionalEventMonitorName, String tenantNamesFilter) throws MatrixException {
		String mql;
		if (optionalEventMonitorName.isPresent()) {
			mql = tddc.runMQLCommandWithoutHistory("list tenant $1 select $2 $3 $4 $5 $6 dump $7", tenantNamesFilter, "name", "active", "eventmonitor[" + optionalEventMonitorName.get() + "].name",
					"eventmonitor[" + optionalEventMonitorName.get() + "].count", "eventmonitor[" + optionalEventMonitorName.get() + "].property[initialized_crawl].value",
					"@@@@");
		} else {
			mql = tddc.runMQLCommandWithoutHistory("list tenant $1 select $2 $3 dump $4", tenantNamesFilter, "name", "active", "@@@@");
		}
		return mql;
	}

}
