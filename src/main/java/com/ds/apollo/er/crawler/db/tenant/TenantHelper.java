package com.ds.apollo.er.crawler.db.tenant;

import static com.ds.apollo.er.crawler.ERCrawlerConstants.GLOBAL_TENANT;

import com.ds.apollo.er.crawler.util.Strings;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

/**
 * <p>
 * Helper class to request the database about tenants.
 *
 */
public class TenantHelper {

	private static final String ENV_VAR_MX_IS_MULTI_TENANT_SYSTEM = "MX_IS_MULTI_TENANT_SYSTEM";
	private static final String ENV_VAR_MX_ALLOW_TENANT_BREAKOUT  = "MX_ALLOW_TENANT_BREAKOUT";

	private TenantHelper() {
		// prevents instantiation
	}

	/**
	 * <p>
	 * Creates and activates a tenant in the database.
	 *
	 * @param tenantDatabaseContextsProvider
	 * @param tenantId
	 * @throws MatrixException
	 */
	public static final void createActiveTenant(ITenantDatabaseContextsProvider tenantDatabaseContextsProvider, String tenantId) throws MatrixException {
		// Rejects a null, empty or global tenant id before any database call.
		assertNotGlobalTenant(tenantId);
		// Tenant administration runs on the global-tenant context, not on the tenant being
		// created.
		TenantDatabaseContext tddc = tenantDatabaseContextsProvider.getTenantDatabaseContext(GLOBAL_TENANT);// GLOBAL_TENANT
		// The multi-tenant and breakout variables are written only when not already true, so
		// repeated calls leave them unchanged.
		if (!tddc.getBooleanEnvironmentVariable(ENV_VAR_MX_IS_MULTI_TENANT_SYSTEM)) {
			tddc.setEnvironmentVariable(ENV_VAR_MX_IS_MULTI_TENANT_SYSTEM, "true");
		}
		if (!tddc.getBooleanEnvironmentVariable(ENV_VAR_MX_ALLOW_TENANT_BREAKOUT)) {
			tddc.setEnvironmentVariable(ENV_VAR_MX_ALLOW_TENANT_BREAKOUT, "true");
		}
		// The tenant is added only after both environment variables are set; if setting either one
		// throws, no tenant is created.
		tddc.runMQLCommand("add tenant '$1' active", tenantId);
	}

	/**
	 * <p>
	 * Deletes an existing tenant.
	 *
	 * @param tenantDatabaseContextsProvider
	 * @param tenantId
	 * @throws MatrixException
	 */
	public static final void deleteTenant(ITenantDatabaseContextsProvider tenantDatabaseContextsProvider, String tenantId) throws MatrixException {
		assertNotGlobalTenant(tenantId);
		TenantDatabaseContext tddc = tenantDatabaseContextsProvider.getTenantDatabaseContext(GLOBAL_TENANT);// GLOBAL_TENANT
		// Deactivation comes before deletion; if it throws, the delete command is never run.
		tddc.runMQLCommand("modify tenant '$1' inactive", tenantId);
		tddc.runMQLCommand("delete tenant '$1'", tenantId);
	}

	/**
	 * <p>
	 * Reactivates a tenant.
	 *
	 * @param tenantDatabaseContextsProvider
	 * @param tenantId
	 * @throws MatrixException
	 */
	public static final void enableTenant(ITenantDatabaseContextsProvider tenantDatabaseContextsProvider, String tenantId) throws MatrixException {
		assertNotGlobalTenant(tenantId);
		TenantDatabaseContext tddc = tenantDatabaseContextsProvider.getTenantDatabaseContext(GLOBAL_TENANT); // GLOBAL_TENANT
		tddc.runMQLCommand("modify tenant '$1' active", tenantId);
	}

	/**
	 * Creates a marker Program in the given tenant.
	 *
	 * @param tenantDatabaseContextsProvider
	 * @param tenantId
	 * @param markerName
	 * @throws MatrixException
	 */
	public static final void createTenantMarker(ITenantDatabaseContextsProvider tenantDatabaseContextsProvider, String tenantId, String markerName) throws MatrixException {
		assertNotGlobalTenant(tenantId);
		// Marker programs are created inside the tenant itself, so this uses the tenant's own
		// context.
		TenantDatabaseContext tddc = tenantDatabaseContextsProvider.getTenantDatabaseContext(tenantId); // tenantId
		tddc.runMQLCommand("add program '$1'", markerName);
	}

	/**
	 * Deletes a marker Program in the given tenant.
	 *
	 * @param tenantDatabaseContextsProvider
	 * @param tenantId
	 * @param programName
	 * @throws MatrixException
	 */
	public static final void deleteTenantMarker(ITenantDatabaseContextsProvider tenantDatabaseContextsProvider, String tenantId, String programName) throws MatrixException {
		assertNotGlobalTenant(tenantId);
		TenantDatabaseContext tddc = tenantDatabaseContextsProvider.getTenantDatabaseContext(tenantId); // tenantId
		tddc.runMQLCommand("delete program '$1'", programName);
	}

	/**
	 * <p>
	 * Deactivate a tenant.
	 *
	 * @param tenantDatabaseContextsProvider
	 * @param tenantId
	 * @throws MatrixException
	 */
	public static final void disableTenant(ITenantDatabaseContextsProvider tenantDatabaseContextsProvider, String tenantId) throws MatrixException {
		assertNotGlobalTenant(tenantId);
		TenantDatabaseContext tddc = tenantDatabaseContextsProvider.getTenantDatabaseContext(GLOBAL_TENANT); // GLOBAL_TENANT
		tddc.runMQLCommand("modify tenant '$1' inactive", tenantId);
	}

	/**
	 * <p>
	 * Returns the list of tenant names corresponding to the given filter string. If filter string is {@code "__active_tenants__"}, only returns active tenants.
	 *
	 * @param tenantDatabaseContextsProvider
	 * @param tenantNamesFilter
	 * @return
	 * @throws MatrixException
	 */
	public static final Set<String> listTenantsFromFilter(ITenantDatabaseContextsProvider tenantDatabaseContextsProvider, String tenantNamesFilter) throws MatrixException {
		// The special filter ignores name patterns and returns every active tenant, including the
		// global one, which the factory always reports as active.
		if ("__active_tenants__".equals(tenantNamesFilter)) {
			return listActiveTenants(tenantDatabaseContextsProvider.getTenantDatabaseContext(GLOBAL_TENANT));
		}
		// A null monitor name means no event-monitor columns are queried. A "*" filter also yields
		// the global tenant.
		return listTenants(tenantDatabaseContextsProvider.getTenantDatabaseContext(GLOBAL_TENANT), tenantNamesFilter, Optional.empty());
	}

	/**
	 *
	 * @param tenantDatabaseContextsProvider
	 * @param tenantNamesFilter
	 * @return the list of active tenants corresponding to the filter.
	 * @throws MatrixException
	 */
	public static final Set<String> listActiveTenantsFromFilter(ITenantDatabaseContextsProvider tenantDatabaseContextsProvider, String tenantNamesFilter) throws MatrixException {
		if ("__active_tenants__".equals(tenantNamesFilter)) {
			return listActiveTenants(tenantDatabaseContextsProvider.getTenantDatabaseContext(GLOBAL_TENANT));
		}
		// Same listing as above but keeping only active tenants. Names are collected into a set,
		// so duplicates collapse.
		return listTenants(tenantDatabaseContextsProvider.getTenantDatabaseContext(GLOBAL_TENANT), tenantNamesFilter, Optional.of(TenantState::isActive));
	}

	private static final Set<String> listTenants(TenantDatabaseContext tddc, String tenantNamesFilter, Optional<Predicate<TenantState>> predicate) throws MatrixException {
		List<TenantState> list = TenantStateFactory.make(tddc, null, tenantNamesFilter);
		if (predicate.isPresent()) {
			return list.stream().filter(predicate.get()).map(TenantState::getName).collect(Collectors.toSet());
		} else {
			return list.stream().map(TenantState::getName).collect(Collectors.toSet());
		}
	}

	private static final Set<String> listActiveTenants(TenantDatabaseContext tddc) throws MatrixException {

		return TenantStateFactory.make(tddc).stream().filter(TenantState::isActive).map(TenantState::getName).collect(Collectors.toSet());

	}

	private static void assertNotGlobalTenant(String tenant) {
		Strings.requireNotNullOrEmpty(tenant, "tenantId");
		if (GLOBAL_TENANT.equals(tenant)) {
			throw new RuntimeException("illegal tenant id: '" + tenant + "'");
		}
	}
}
