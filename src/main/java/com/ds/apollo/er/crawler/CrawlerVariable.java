/*
 * Reads crawler tuning settings from process environment variables named ER_CRAWLER_ plus the
 * constant name, falling back to per-constant defaults. Boolean settings parse leniently, while
 * integer settings are also checked against a lower bound. Every read goes to System.getenv at
 * call time, so no value is cached and a changed environment is seen on the next call. Failures to
 * read or parse are logged as warnings and replaced by the default rather than thrown.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.db.MatrixApiVersion;
import com.ds.apollo.er.crawler.db.MatrixApiVersionHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CrawlerVariable {

    private static final Logger LOGGER = LoggerFactory.getLogger(CrawlerVariable.class);

    private CrawlerVariable() {
    }

    /**
     * ENABLE_MIB and ENABLE_CSL default to true only when the version from MatrixApiVersionHolder
     * is at least R2024X; that check runs once, when this enum is first initialized, so the holder
     * must already hold the right version by then and later changes are not seen.
     */
    public enum BooleanVariable {

        //
        // Boolean Environment Variables
        //

        ENABLE_MIB(MatrixApiVersionHolder.get()
                .isGreaterThanOrEqualsTo(MatrixApiVersion.R2024X)),
        ENABLE_CSL(MatrixApiVersionHolder.get()
                .isGreaterThanOrEqualsTo(MatrixApiVersion.R2024X)),
        ENABLE_TRANSACTION_BASED_EM(false);

        //
        // Properties
        //

        private final boolean defaultValue;

        //
        // Private Methods
        //

        private BooleanVariable(final boolean defaultValue) {
            this.defaultValue = defaultValue;
        }

        /**
         * Boolean.parseBoolean returns true only for true in any letter case, so an unset variable
         * gives the default but a set value such as yes or 1 gives false, not the default.
         */
        private static final boolean getEnvAsBoolean(final String name,
                                                     final boolean defaultValue) {

            String envValue = null;

            try {

                envValue = System.getenv(name);

                if (envValue == null) {
                    return defaultValue;
                }

                return Boolean.parseBoolean(envValue);

            } catch (final Exception e) { // Catch Exception instead of SecurityException (can be thrown by System.getenv())

                CrawlerVariable.LOGGER.warn(
                        "An error happened while retrieving environment variable '{}' value. Default value '{}' will be used."
                        , name, defaultValue);

                return defaultValue;
            }
        }

        //
        // Public Methods
        //

        public String getName() {
            // For example ENABLE_MIB is read from ER_CRAWLER_ENABLE_MIB, so renaming a constant
            // renames its environment variable.
            return "ER_CRAWLER_" + name();
        }

        public boolean getValue() {
            return getEnvAsBoolean(getName(), this.defaultValue);
        }

        /**
         * True whenever the variable is set, even to a value that getValue would reject.
         */
        public boolean isDefined() {
            return System.getenv(getName()) != null;
        }
    }

    public enum IntVariable {

        //
        // Integer Environment Variables
        // -----------------------------
        //

        ID_QUERY_PAGE_SIZE(1 * 1024,
                1),

        /**
         * The minimum is the processor count and the constructor raises the default to it, so on
         * 256 processors the default becomes 256 rather than 128.
         */
        RECORDS_PROMISE_SIZE(128,
                Runtime.getRuntime()
                        .availableProcessors()),

        DATASET_PARTITION_MAX_VALUES(1000000,
                1),

        /**
         * The default scales with processors: 8 processors give 16.
         */
        DATASET_PARTITION_ITERATOR_PROMISE_QUEUE_SIZE(Runtime.getRuntime()
                .availableProcessors() * 2,
                1),

        /**
         * A minimum of 0 allows an environment value of 0; every other entry requires at least 1.
         */
        DATABASE_CONTEXT_CACHE_SIZE_PER_THREAD(8,
                0),

        DATABASE_CONTEXT_CACHE_EXPIRATION_TIME_AFTER_LAST_ACCESS_IN_SECONDS(10 * 60, // 10 minutes
                60), // 60 seconds

        CRAWL_JOB_STATUS_CACHE_UPDATE_INTERVAL_IN_SECONDS(5,
                1), // 1 second

        TENANT_STATUS_CACHE_UPDATE_INTERVAL_IN_SECONDS(60, // 60 seconds
                1), // 1 second

        TENANT_STATS_CACHE_UPDATE_INTERVAL_IN_SECONDS(60,
                1), // 1 second

        UPGRADE_STATUS_CACHE_UPDATE_INTERVAL_IN_SECONDS(300,
                1), // 1 second

        /**
         * Computes min(8, max(2, processors / 2)): 2 processors give 2, 12 give 6, 32 give 8; an
         * environment value can still go above 8.
         */
        CRAWL_JOBS_COMMON_THREAD_POOL_MAX_SIZE(Math.min(8, // maximum size of the pool is 8
                                                        Math.max(2, // pool size should never be under 2
                                                                 Runtime.getRuntime()
                                                                         .availableProcessors()
                                                                         / 2)),
                1), // minimum capacity is 1
        LIST_EVENT_MONITOR_TRANSACTIONS_PAGE_SIZE(1 * 1024,
                8),

        LOAD_EVENT_MONITOR_TRANSACTION_PAGE_SIZE(1 * 1 * 1024,
                8),

        LOAD_EVENT_MONITOR_TRANSACTIONS_NB_EVENTS_THRESHOLD(256 * 1024,
                1024),

        INCREMENTAL_CRAWL_MAX_TRANSACTIONS(64 * 1024,
                1), // 1 transaction

        INCREMENTAL_CRAWL_MIN_EVENTS_PER_BATCHED_TRANSACTIONS(1 * 1024,
                1),

        CRAWL_SERVICES_CONFIG_RELOAD_INTERVAL_IN_SECONDS(60, // 60 seconds
                1), // 1 second

        DFS_CRAWL_END_POINT_MAX_EVENTS_BUF_SIZE(10 * 1000, // 10000 events
                                                1),
        /**
         * 1000000000 still fits in an int, whose maximum is about 2.1 billion; a larger
         * environment value fails parsing and falls back to this default.
         */
        RECORD_CACHE_SIZE_IN_BYTES(1000 * 1000 * 1000, // 1 GB
                10 * 1000 * 1000 // 10 MB
        );

        //
        // Properties
        //

        private final int defaultValue;
        private final int greaterThanOrEqualsValue;

        //
        // Private Methods
        //

        private IntVariable(final int defaultValue,
                            final int greaterThanOrEqualsValue) {

            // Clamping the default here guarantees getValue never returns less than
            // greaterThanOrEqualsValue, because an out-of-range environment value is replaced by
            // this default.
            this.defaultValue = Math.max(greaterThanOrEqualsValue, defaultValue);
            this.greaterThanOrEqualsValue = greaterThanOrEqualsValue;
        }

        private static final int getEnvAsInt(final String name,
                                             final int defaultValue) {

            String envValue = null;

            try {
                envValue = System.getenv(name);

                if (envValue == null) {
                    return defaultValue;
                }

                // Integer.parseInt neither trims nor accepts suffixes, so values such as ' 10' or
                // '1k', and numbers outside the int range, go to the NumberFormatException branch.
                return Integer.parseInt(envValue);

            } catch (final NumberFormatException e) {

                CrawlerVariable.LOGGER.warn(
                        "Environment variable '{}' value '{}' is not a valid integer. Default value '{}' will be used."
                        , name, envValue, defaultValue);

                return defaultValue;

            } catch (final Exception e) { // Catch Exception instead of SecurityException (can be thrown by System.getenv())

                CrawlerVariable.LOGGER.warn(
                        "An error happened while retrieving environment variable '{}' value. Default value '{}' will be used."
                        , name, defaultValue);

                return defaultValue;
            }
        }

        private static final int getEnvAsIntGreaterThanOrEquals(final String name,
                                                                final int defaultValue,
                                                                final int minValue) {

            final int envAsInt = getEnvAsInt(name, defaultValue);

            // A parsed value below the minimum is replaced by the default, not by the minimum: 30
            // for the context cache expiration setting, whose minimum is 60, yields 600.
            if (envAsInt < minValue) {

                CrawlerVariable.LOGGER.warn(
                        "Environment variable '{}' value '{}' is invalid, MUST be greater than or equals to '{}'. Default value '{}' will be used"
                        , name, envAsInt, minValue, defaultValue);

                return defaultValue;
            }

            return envAsInt;
        }

        //
        // Public Methods
        //

        public String getName() {
            return "ER_CRAWLER_" + name();
        }

        public int getValue() {
            return getEnvAsIntGreaterThanOrEquals(getName(), this.defaultValue, this.greaterThanOrEqualsValue);
        }

        public boolean isDefined() {
            return System.getenv(getName()) != null;
        }
    }
}
