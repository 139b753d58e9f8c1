package com.ds.apollo.er.crawler.service.impl;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.ICrawlerEnvironment;
import com.ds.apollo.er.crawler.db.MatrixApiVersion;
import com.ds.apollo.er.crawler.db.event.IEventMonitorManager;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.supplemental.ISupplementalConfigurationRO;
import com.ds.apollo.er.crawler.supplemental.SupplementalConfigurationHelper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * The on-premise 3DSpace ER crawler environment: the base environment, plus what the on-premise installation folder
 * (<code>ER_CRAWLER_HOME</code>) and its supplemental configuration provide: the configuration folder
 * <code>$ER_CRAWLER_HOME/config</code> (created if absent), the ENOVIA database access (<code>enoviaServerUrl</code>,
 * <code>"localhost"</code> by default for the in-process ENOVIA kernel, <code>enoviaContextUser</code>, mandatory,
 * <code>enoviaContextPassword</code>, <code>enoviaContextRole</code>) and the CAS session validation flag.
 */
public class OnPremiseThreedSpaceCrawlerEnvironment implements ICrawlerEnvironment {
	private static final String LOCALHOST = "localhost";

	private final BaseThreedSpaceCrawlerEnvironment baseEnvironment;
	private final ISupplementalConfigurationRO supplementalConfiguration;
	private final Path configDirPath;
	private final TenantDatabaseContextFactory tenantDatabaseContextFactory;

	/**
	 * Reads the supplemental configuration of the <code>ER_CRAWLER_HOME</code> folder and creates its configuration
	 * folder.
	 *
	 * @param baseEnvironment
	 *            the base environment, on-premise.
	 * @throws NullPointerException
	 *             if <code>baseEnvironment</code> is <code>null</code>.
	 * @throws IllegalStateException
	 *             if <code>ER_CRAWLER_HOME</code> is not set or the supplemental configuration has no
	 *             <code>enoviaContextUser</code>.
	 * @throws UncheckedIOException
	 *             if the supplemental configuration can't be read or the configuration folder can't be created.
	 */
	public OnPremiseThreedSpaceCrawlerEnvironment(BaseThreedSpaceCrawlerEnvironment baseEnvironment) {
		this.baseEnvironment = Objects.requireNonNull(baseEnvironment, "baseEnvironment");
		if (baseEnvironment.isCloudEnvironment()) {
			throw new IllegalArgumentException("Not an on-premise base environment");
		}

		Path homeDirPath = SupplementalConfigurationHelper.getHomeDirPath();
		this.supplementalConfiguration = SupplementalConfigurationHelper.load(homeDirPath);

		this.configDirPath = homeDirPath.resolve(ERCrawlerConstants.Crawler.DataDir.Component.CONFIG.getDirName());
		try {
			Files.createDirectories(this.configDirPath);
		} catch (IOException e) {
			throw new UncheckedIOException("Can't create the configuration folder '" + this.configDirPath + "'", e);
		}

		this.tenantDatabaseContextFactory = makeTenantDatabaseContextFactory(this.supplementalConfiguration);
	}

	/**
	 * @return the supplemental configuration, never <code>null</code>.
	 */
	public ISupplementalConfigurationRO getSupplementalConfiguration() {
		return supplementalConfiguration;
	}

	@Override
	public MatrixApiVersion getMatrixApiVersion() {
		return baseEnvironment.getMatrixApiVersion();
	}

	@Override
	public IEventMonitorManager getEventMonitorManager() {
		return baseEnvironment.getEventMonitorManager();
	}

	@Override
	public TenantDatabaseContextFactory getTenantDatabaseContextFactory() {
		return tenantDatabaseContextFactory;
	}

	@Override
	public Path getConfigDirPath() {
		return configDirPath;
	}

	@Override
	public Path getStorageDirPath() {
		return baseEnvironment.getStorageDirPath();
	}

	@Override
	public Path getLogDirPath() {
		return baseEnvironment.getLogDirPath();
	}

	@Override
	public Path getDataSetsRootDirPath() {
		return baseEnvironment.getDataSetsRootDirPath();
	}

	@Override
	public boolean isCloudEnvironment() {
		return baseEnvironment.isCloudEnvironment();
	}

	/**
	 * @return <code>false</code>: upgrade markers exist on the cloud only.
	 */
	@Override
	public boolean hasUpgradeStatus() {
		return false;
	}

	@Override
	public boolean shouldNotifyCrawlingStatus() {
		return baseEnvironment.shouldNotifyCrawlingStatus();
	}

	@Override
	public boolean hasDisabledCasSessionValidation() {
		return supplementalConfiguration.isDisableCasSessionValidation();
	}

	/**
	 * The ENOVIA server URL defaults to <code>"localhost"</code>, the in-process ENOVIA kernel; the context user is
	 * mandatory.
	 */
	private static TenantDatabaseContextFactory makeTenantDatabaseContextFactory(
			ISupplementalConfigurationRO supplementalConfiguration) {
		String enoviaServerUrl = supplementalConfiguration.getEnoviaServerUrl();
		if (enoviaServerUrl == null || enoviaServerUrl.isEmpty()) {
			enoviaServerUrl = LOCALHOST;
		}
		String user = supplementalConfiguration.getEnoviaContextUser();
		if (user == null || user.isEmpty()) {
			throw new IllegalStateException("Supplemental configuration: 'enoviaContextUser' is mandatory");
		}
		return new TenantDatabaseContextFactory(enoviaServerUrl, user,
				supplementalConfiguration.getEnoviaContextPassword(), supplementalConfiguration.getEnoviaContextRole());
	}
}
