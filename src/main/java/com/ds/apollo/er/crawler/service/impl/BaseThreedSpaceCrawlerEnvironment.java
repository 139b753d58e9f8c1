/*
 * Works out where the crawler keeps its logs, storage and datasets, using JVM system properties
 * and, on cloud, one environment variable, and fixes every path in the constructor. The
 * constructor needs catalina.base and hashes it into a container id. That id keeps storage and
 * dataset directories under the temp dir apart for each catalina.base. Config directory, tenant
 * database factory and upgrade status throw UnsupportedOperationException, so those must come from
 * an environment that wraps this one.
 */
package com.ds.apollo.er.crawler.service.impl;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.ICrawlerEnvironment;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

public class BaseThreedSpaceCrawlerEnvironment implements ICrawlerEnvironment {
	/**
	 * Name of the log subdirectory under catalina.base, used only when not on cloud.
	 */
	protected static final String CATALINA_LOGS_DIR = "logs";
	/**
	 * First path segment below both the temp dir and the log roots.
	 */
	protected static final String BASE_DIR_NAME = "er-crawler";
	/** Path of directory where log files are generated. */
	private static final String ENV_VAR_MX_TRACE_FILE_PATH = "MX_TRACE_FILE_PATH";

	private final boolean isCloudEnvironment;
	private final String containerId;
	private final Path logDirPath;
	private final Path tmpDirPath;

	public BaseThreedSpaceCrawlerEnvironment(boolean isCloudEnvironment) {
		this.isCloudEnvironment = isCloudEnvironment;
		String catalinaBase = System.getProperty("catalina.base");

		// Null or empty fails fast, because the container id and the on-premise log path are both
		// built from this value.
		if (catalinaBase == null || catalinaBase.isEmpty()) {
			throw new IllegalStateException(
					"Can't create 3DSpace ER crawler environment, catalina.base property is not set");
		}

		// SHA-256 of the UTF-8 catalina.base, as lowercase hex (64 characters). The same base
		// always gives the same id, and two different bases give different temp subtrees.
		containerId = Hashing.sha256()
				.hashString(catalinaBase, StandardCharsets.UTF_8)
				.toString();

		// java.io.tmpdir is used as the root for storage and datasets on both cloud and
		// on-premise.
		tmpDirPath = Paths.get(System.getProperty("java.io.tmpdir"));

		if (isCloudEnvironment) {
			String mxTraceFilePath = System.getenv(ENV_VAR_MX_TRACE_FILE_PATH);
			// On cloud the variable is required, and there is no fallback to catalina.base.
			if (mxTraceFilePath == null || mxTraceFilePath.isEmpty()) {
				throw new IllegalStateException(
						"Can't create 3DSpace crawler environment, MX_TRACE_FILE_PATH environment variable is not set or available");
			}
			// For example, MX_TRACE_FILE_PATH "/trace" gives "/trace/er-crawler/" followed by the
			// LOG component's directory name.
			logDirPath = Path.of(mxTraceFilePath)
					.resolve(BASE_DIR_NAME)
					.resolve(ERCrawlerConstants.Crawler.DataDir.Component.LOG.getDirName());
		} else {
			// For example, catalina.base "/srv/app" gives "/srv/app/logs/er-crawler".
			logDirPath = Path.of(catalinaBase)
					.resolve(CATALINA_LOGS_DIR)
					.resolve(BASE_DIR_NAME);
		}
	}

	@Override
	public Path getConfigDirPath() {
		// The message is the runtime class's simple name.
		throw new UnsupportedOperationException(this.getClass().getSimpleName());
	}

	@Override
	public Path getStorageDirPath() {
		// For example, tmpdir "/tmp" gives "/tmp/er-crawler/<containerId>".
		return tmpDirPath.resolve(BASE_DIR_NAME).resolve(containerId);
	}

	@Override
	public Path getDataSetsRootDirPath() {
		// The datasets component comes before the container id: tmp/er-crawler/<datasets
		// dir>/<containerId>.
		return tmpDirPath.resolve(BASE_DIR_NAME)
				.resolve(ERCrawlerConstants.Crawler.DataDir.Component.DATASETS.getDirName())
				.resolve(containerId);
	}

	@Override
	public Path getLogDirPath() {
		return logDirPath;
	}

	@Override
	public TenantDatabaseContextFactory getTenantDatabaseContextFactory() {
		throw new UnsupportedOperationException("not available");
	}

	@Override
	public boolean isCloudEnvironment() {
		return isCloudEnvironment;
	}

	@Override
	public boolean hasUpgradeStatus() {
		throw new UnsupportedOperationException("not available");
	}
}
