/*
 * Describes where a crawler runs: its tenant database context factory, its config, storage, log
 * and dataset directories, and a few behaviour switches that have defaults.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.db.MatrixApiVersion;
import com.ds.apollo.er.crawler.db.MatrixApiVersionHolder;
import com.ds.apollo.er.crawler.db.event.IEventMonitorManager;
import com.ds.apollo.er.crawler.db.event.StdEventMonitorManager;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;

import java.nio.file.Path;

public interface ICrawlerEnvironment {

    /**
     * Reads MatrixApiVersionHolder on every call unless an implementation overrides it.
     */
    default MatrixApiVersion getMatrixApiVersion() {
        return MatrixApiVersionHolder.get();
    }

    /**
     * Builds a new StdEventMonitorManager on each call, so callers that need one shared manager
     * must keep the instance or override this.
     */
    default IEventMonitorManager getEventMonitorManager() {
        return new StdEventMonitorManager();
    }

    TenantDatabaseContextFactory getTenantDatabaseContextFactory();

    Path getConfigDirPath();

    Path getStorageDirPath();

    Path getLogDirPath();

    /**
     * Path where external datasets can be stored.
     * 
     * @return path of the datasets root folder
     */
    Path getDataSetsRootDirPath();

    /**
     * Defaults: not cloud, no upgrade status, crawling status notified, CAS session validation not
     * disabled; any of them can be overridden.
     */
    default boolean isCloudEnvironment() {
        return false;
    }

    default boolean hasUpgradeStatus() {
        return false;
    }

    default boolean shouldNotifyCrawlingStatus() {
        return true;
    }

    default boolean hasDisabledCasSessionValidation() {
        return false;
    }

}
