/*
 * Counts, per record kind, how many crawlable items a tenant holds, and gathers the counts into a
 * TenantStats keyed by each kind's data model class name. make first lists the tenant's enabled
 * vaults. It then walks every enabled RecordKind: kinds in the statistics set are summed from MQL
 * statistics selectables over those vaults, other queryable kinds go through a per-kind query
 * strategy, and the rest get no entry. The statistics set is fixed once at class initialization
 * from the Matrix API version, so that version must be readable when the class is first used.
 * Failures are logged at each step and not thrown, so a partial result is still built.
 */
package com.ds.apollo.er.crawler.db.tenant;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.MatrixApiVersion;
import com.ds.apollo.er.crawler.db.MatrixApiVersionHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory class that computes statistics for a given tenant.
 * When the Matrix API version is R2025X or above, record kinds having statistics are counted
 * through MQL statistics selectables; the other queryable record kinds are counted from MQL queries.
 */
@SuppressWarnings("nls")
public class TenantStatsFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(TenantStatsFactory.class);

    /**
     * Holds the record kinds counted through statistics selectables; it is empty below R2025X, so
     * then every kind falls through to the query path.
     */
    private static final Set<RecordKind> RECORD_KINDS_WITH_STATISTICS;

    private TenantStatsFactory() {
        // Internal
    }

    /**
     * True when the API version from MatrixApiVersionHolder is R2025X or later; the static
     * initializer also calls this, once, to fill the statistics set.
     */
    public static final boolean useStatistics() {
        return MatrixApiVersionHolder.get().isGreaterThanOrEqualsTo( MatrixApiVersion.R2025X );
    }

    public static final TenantStats make( final TenantDatabaseContext tenantDbContext ) {

        // The context is needed for every MQL call and supplies the tenant name given to the built
        // stats.
        Objects.requireNonNull( tenantDbContext, "tenantDbContext" );

        // Get vaults to consider for computation:
        List<String> enabledVaults = null;
        // A failure here leaves enabledVaults null, which the check below treats like having no
        // vaults: the stats are still built, just without counts.
        try {
            enabledVaults = listEnabledVaults( tenantDbContext );
        }
        catch (final Exception e) {
            LOGGER.error( "An error happened while listing enabled vaults for tenant '{}': '{}'",
                          tenantDbContext.getTenant(), e.getMessage(), e );
        }

        final TenantStats.Builder statsBuilder = new TenantStats.Builder();

        if (enabledVaults != null && enabledVaults.size() > 0) {
            // Each kind is counted in its own try block, so an error for one kind, such as the
            // UnsupportedOperationException from the query switch, is logged and the loop goes on
            // to the next kind.
            for (final RecordKind recordKind : RecordKind.values()) {
                if (recordKind.isEnabled()) {
                    try {
                        // Statistics are checked first, so a kind that has statistics and is also
                        // queryable is counted only once, through statistics.
                        if (RECORD_KINDS_WITH_STATISTICS.contains( recordKind )) {
                            addToTenantStats( statsBuilder, recordKind,
                                              computeCountUsingStatistics(
                                                      tenantDbContext, enabledVaults,
                                                      recordKind.isSingleVaultStatistics(), recordKind.getStatisticSelectables() ) );
                        }
                        else if (recordKind.isQueryable()) {
                            addToTenantStats( statsBuilder, recordKind,
                                              computeCountUsingQuery( tenantDbContext, enabledVaults, recordKind ) );
                        }
                    }
                    catch (final Exception e) {
                        LOGGER.error( "An error happened while computing crawlable items count of type '{}' for tenant '{}': '{}'",
                                      recordKind.getERDataModelClass().getFullyQualifiedName(),
                                      tenantDbContext.getTenant(), e.getMessage(), e );
                    }
                }
            }
        }
        else {
            LOGGER.debug( "No vaults enabled on tenant '{}', skipped computation of crawlable items count",
                          tenantDbContext.getTenant() );
        }

        // Built with the tenant name whether or not any count was added.
        return statsBuilder.build( tenantDbContext.getTenant() );
    }

    //
    // Private
    //

    static {
        // Filled only when statistics are in use, then wrapped unmodifiable so the shared set
        // cannot change after class initialization.
        final Set<RecordKind> recordKinds = new HashSet<>();
        if (useStatistics()) {
            // Filter out recordkinds that have no statistic/dedicated calculation:
            for (final RecordKind recordKind : RecordKind.values()) {
                if (recordKind.hasStatistics()) {
                    recordKinds.add( recordKind );
                }

            }
        }
        RECORD_KINDS_WITH_STATISTICS = Collections.unmodifiableSet( recordKinds );
    }

    private static void addToTenantStats( final TenantStats.Builder statsBuilder,
                                          final RecordKind recordKind, final long count ) {

        LOGGER.debug( "Counted '{}' crawlable items of type '{}'", count, recordKind.getERDataModelClass().getFullyQualifiedName() );
        // The key is the fully qualified data model class name of the kind, not the kind itself.
        statsBuilder.withCrawlableItemCount( recordKind.getERDataModelClass().getFullyQualifiedName(), count );
    }

    private static final List<String> listEnabledVaults( final TenantDatabaseContext tenantDbContext ) throws IOException, MatrixException {
        // The status filter is passed as parameter $1 rather than spliced into the command; the
        // output holds one vault name per line.
        try (final BufferedReader brin = new BufferedReader( new StringReader(
                tenantDbContext.runMQLCommandWithoutHistory( "list vault where $1", "status == 'Enabled'" ) ) )) {

            // Trimming and dropping blank lines keeps stray whitespace from turning into empty
            // vault names.
            return brin.lines().map( String::trim ).filter( s -> !s.isEmpty() ).collect( Collectors.toList() );
        }
    }

    private static final long computeCountForAdminRecordUsingQuery( final TenantDatabaseContext tenantDbContext,
                                                                   final List<String> vaults, final RecordKind adminRecordKind )
            throws MatrixException, IOException {

        // Only reached from the default branch of the query switch after an isAdmin check, so this
        // guards direct calls.
        if (!adminRecordKind.isAdmin()) {
            throw new IllegalArgumentException( adminRecordKind.toString() + " is not an admin type" );
        }

        // NOTE:
        // We could pass a vaults filter,
        // but with many vaults the filter might become LARGE!
        // Let's not do that:

        try (final BufferedReader brin = new BufferedReader( new StringReader( tenantDbContext
                .runMQLCommandWithoutHistory( "list " + adminRecordKind.asMQLCmd() ) ) )) {

            // One record per output line: the count is the number of lines the list command
            // returns.
            return brin.lines().count();
        }
    }

    // Use 'list vault $1,$2... where ...' memory efficient
    private static final long computeCountUsingQuery( final TenantDatabaseContext tenantDbContext,
                                                     final List<String> vaults, final String selectable )
            throws MatrixException, IOException {
        // A one-element array, because a local long could not be changed from inside the forEach
        // lambda.
        final long[] count = { 0L };
        // With vaults A and B and selectable totalnumberofobjects the command becomes list vault
        // A,B where totalnumberofobjects != '0' select totalnumberofobjects dump @@@@, so vaults
        // holding zero items print no line.
        try (final BufferedReader brin = new BufferedReader( new StringReader(
                tenantDbContext.runMQLCommandWithoutHistory( "list vault $1 where $2 select $3 dump $4", vaults.stream().collect( Collectors.joining( "," ) ), selectable + " != '0'", selectable, "@@@@" ) ) )) {

            brin.lines().map( String::trim ).filter( s -> !s.isEmpty() ).forEach( s -> {
                try {
                    count[0] += Long.parseLong( s );
                }
                catch (final NumberFormatException ignore) {
                    // Ignore silently:
                    return;
                }
                return;
            } );
        }
        return count[0];
    }

    private static final long computeCountUsingQuery( final TenantDatabaseContext tenantDbContext,
                                                     final List<String> vaults, final RecordKind recordKind )
            throws MatrixException, IOException {

        // Business objects and connections are summed per vault, search index configs are the
        // number of configured constants, the listed path, link and content kinds report 0 so they
        // still get an entry, and any other admin kind is counted by listing.
        switch (recordKind) {
        case BUSINESS_OBJECT:
            return computeCountUsingQuery( tenantDbContext, vaults, "totalnumberofobjects" );
        case CONNECTION:
            return computeCountUsingQuery( tenantDbContext, vaults, "totalnumberofrels" );
        case SEARCHINDEX_CONFIG:
            return ERCrawlerConstants.Crawler.SearchIndexConfig.values().length;
        case PATH:
        case LINK:
        case BUSINESS_OBJECT_CONTENT:
        case CONNECTION_CONTENT:
        case PATH_CONTENT:
            // Not counted:
            return 0;
        default:
            // Admin record fallback:
            if (recordKind.isAdmin()) {
                return computeCountForAdminRecordUsingQuery( tenantDbContext, vaults, recordKind );
            }
            // Fail fast:
            throw new UnsupportedOperationException( recordKind.name() );
        }
    }

    // Use 'list vault $1,$2... select sel1 sel2... dump' memory efficient and fast-ish
    private static final long computeCountUsingStatistics( final TenantDatabaseContext tenantDbContext,
                                                          final List<String> vaults, final boolean singleVault, final List<String> selectables ) throws MatrixException, IOException {
        // Mutable holder for the running total, needed because the nested lambdas below add to it.
        final long[] count = { 0L };

        final List<String> args = new ArrayList<String>();
        // For single-vault statistics only the first enabled vault is queried, and make only gets
        // here with a non-empty list, so next() has an element; otherwise all vaults are joined
        // with commas into one argument.
        args.add( singleVault ? ( vaults.iterator().next() ) : ( vaults.stream().collect( Collectors.joining( "," ) ) ) );
        for (int i = 0; i < selectables.size(); i++) {
            args.add( selectables.get( i ) );
        }
        args.add( "@@@@" );

        // Placeholders follow the argument order: $1 is the vault argument, $2 onward the
        // selectables, and the last one the dump separator; with two selectables the command is
        // list vault $1 select $2 $3 dump $4 with args vaults, s1, s2, @@@@.
        final StringBuilder builder = new StringBuilder( "list vault $1 select" );
        for (int i = 0; i < selectables.size(); i++) {
            builder.append( " $" + (i + 2) );
        }
        builder.append( " dump $" + (selectables.size() + 2) );

        // Unlike the query helpers, this passes its arguments as a list through runMQLCommand.
        try (final BufferedReader brin = new BufferedReader(
                new StringReader( tenantDbContext.runMQLCommand( builder.toString(), args, true ) ) )) {

            // Each non-blank line holds the selectable values for one vault, and all of them are
            // added to the same total, so the result sums across selectables and vaults.
            brin.lines().map( String::trim ).filter( s -> !s.isEmpty() ).forEach( statsResult -> {
                // statsResult like: 12065566@@@@3499277@@@@18
                ERCrawlerConstants.Crawler.MQL_VALUE_DELIMITER_SPLITTER.splitToList( statsResult ).forEach( s -> {
                    try {
                        // Non-numeric pieces are skipped; if the splitter yields 12065566, 3499277
                        // and 18 for the sample line, the total grows by 15564861.
                        count[0] += Long.parseLong( s );
                    }
                    catch (final NumberFormatException ignore) {
                        // Ignore silently:
                        return;
                    }
                } );
            } );
        }
        return count[0];
    }
}
