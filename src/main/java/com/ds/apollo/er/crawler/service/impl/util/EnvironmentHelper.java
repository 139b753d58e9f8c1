package com.ds.apollo.er.crawler.service.impl.util;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;

import java.io.IOException;

import matrix.util.MatrixException;

import org.slf4j.Logger;

/**
 * Helper class to work with environment variables.
 */
public class EnvironmentHelper {

    /**
     * Private constructor to disable instantiating.
     */
    private EnvironmentHelper() {}

    /**
     * Load the environment variable with the given name.
     * 
     * @param log
     *            the logger to use.
     * @param tenantDatabaseContextFactory
     *            actually realize connection
     * @param name
     *            the name of the environment variable.
     * @return the environment variable value or <code>null</code> if loaded failed for any reason.
     */
    public static final String loadVariable(Logger log, TenantDatabaseContextFactory tenantDatabaseContextFactory, String name) {
        // The process environment takes precedence. The database is queried only when the variable
        // is unset or empty.
        String value = System.getenv(name);
        if (value == null || value.isEmpty()) {
            // The lookup always uses the global tenant context, whatever tenant the caller serves,
            // and closes it after this single read.
            try (TenantDatabaseContext tenantDatabaseContext = tenantDatabaseContextFactory
                    .makeContext(ERCrawlerConstants.GLOBAL_TENANT)) {
                value = tenantDatabaseContext.getStringEnvironmentVariable(name);
            } catch (IOException | MatrixException exception) {
                log.warn("Failed to load '{}' value from DB: '{}'", name, exception.getMessage(), exception);
                // A database failure is reported as null rather than thrown, so callers must
                // handle a null value.
                return null;
            }
        }
        log.info("Loaded environment variable '{}': value is '{}'", name, value);
        return value;
    }
}
