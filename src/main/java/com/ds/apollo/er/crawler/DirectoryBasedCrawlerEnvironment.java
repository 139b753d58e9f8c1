package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.util.Strings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

/**
 * A {@link ICrawlerEnvironment} storage directory backed implementation. Upon creation, the directory tree derived
 * from the injected directory will be created if
 * it doesn't exist yet.
 * <p>
 * A tree backed by {@link DirectoryBasedCrawlerEnvironment} has the following structure:
 *
 * <pre>
 * <code>
 * $(DATA_DIR)
 *     |
 *     '--$(config)
 *     |
 *     '--$(datasets)
 *     |
 *     '--$(log)
 *     |
 *     ...
 * </code>
 * </pre>
 */
public class DirectoryBasedCrawlerEnvironment implements ICrawlerEnvironment {

    /**
     * Root of the data tree, never null. Every component subdirectory existed when the constructor
     * returned.
     */
    private final Path                         dataDirPath;

    private final TenantDatabaseContextFactory tenantDbContextFactory;

    /**
     * Creates a new instance whose storage is located in the data subdirectory of {@code storageBaseDir}.
     *
     * @param storageBaseDir               A {@link Path} pointing to the directory to back the environment's storage
     * @param tenantDatabaseContextFactory a {@link TenantDatabaseContextFactory} to be returned by
     *                                     {@link #getTenantDatabaseContextFactory()}
     *
     * @throws RuntimeException            if the directory tree doesn't exist and can't be created after
     *                                     {@code storageBaseDir}.
     */
    public DirectoryBasedCrawlerEnvironment(final Path storageBaseDir,
                                            final TenantDatabaseContextFactory tenantDatabaseContextFactory) {

        this(storageBaseDir, true, tenantDatabaseContextFactory);
    }

    /**
     * Creates a new instance with {@link TenantDatabaseContextFactory} factory given as parameter.
     * <p>
     * The directory passed-in as a parameter can exist or not, along with any data subdirectories. If not,
     * the directory and necessary data subdirectories will be created when the environment is created.
     *
     * @param storageBaseDir               A {@link Path} pointing to the directory to back the environment's storage
     * @param createDataSubdirectory       a boolean indicating whether the data subdirectory should be created in
     *                                     {@code storageBaseDir} (true) or no (false).
     * @param tenantDatabaseContextFactory a {@link TenantDatabaseContextFactory} to be returned by
     *                                     {@link #getTenantDatabaseContextFactory()}
     *
     * @throws RuntimeException            if the directory tree doesn't exist and can't be created after
     *                                     {@code storageBaseDir}.
     */
    public DirectoryBasedCrawlerEnvironment(final Path storageBaseDir,
                                            final boolean createDataSubdirectory,
                                            final TenantDatabaseContextFactory tenantDatabaseContextFactory) {

        // With createDataSubdirectory the tree goes under storageBaseDir/er-crawler_data;
        // otherwise storageBaseDir itself is the root. A null storageBaseDir throws
        // NullPointerException with the message "directoryPath".
        final Path rootDirPath = createDataSubdirectory
                ? Objects.requireNonNull(storageBaseDir, "directoryPath")
                        .resolve("er-crawler_data")
                : Objects.requireNonNull(storageBaseDir, "directoryPath");

        try {

            // createDirectories also creates missing parents and leaves existing directories
            // alone, so an existing tree can be reused. It fails if a path element exists as a
            // regular file.
            for (final ERCrawlerConstants.Crawler.DataDir.Component component : ERCrawlerConstants.Crawler.DataDir.Component
                    .values()) {
                Files.createDirectories(rootDirPath.resolve(component.getDirName()));
            }

        } catch (final IOException ioe) {
            // The checked IOException is wrapped in an unchecked one, keeping the cause.
            throw new RuntimeException(ioe.getMessage(), ioe);
        }

        this.dataDirPath = rootDirPath;

        // The factory is checked only after the directories are created, so a null factory throws
        // but leaves the directories on disk.
        this.tenantDbContextFactory = Objects.requireNonNull(tenantDatabaseContextFactory, "tenantDbContextFactory");
    }

    /**
     * Creates a new instance with {@link TenantDatabaseContextFactory} factory given as parameter. The storage base
     * directory {@link Path} will be parsed from {@code storageBaseDirStr}
     * parameter.
     * <p>
     * The directory passed-in as a parameter can exist or not, along with any data subdirectories. If not,
     * the directory and necessary data subdirectories will be created when the environment is created.
     *
     * @param storageBaseDirStr            A {@link String} parseable into a {@link Path} pointing to the directory to back
     *                                     the environment's storage
     * @param tenantDatabaseContextFactory a {@link TenantDatabaseContextFactory} to be returned by
     *                                     {@link #getTenantDatabaseContextFactory()}
     *
     * @throws RuntimeException            if the directory tree doesn't exist and can't be created after {@code storageBaseDirStr}.
     */
    public DirectoryBasedCrawlerEnvironment(final String storageBaseDirStr,
                                            final TenantDatabaseContextFactory tenantDatabaseContextFactory) {

        // A null or empty string is rejected before Paths.get, and a malformed one makes Paths.get
        // throw InvalidPathException. This overload always uses the er-crawler_data subdirectory.
        this(Paths.get(Strings.requireNotNullOrEmpty(storageBaseDirStr, "directoryPathStr")),
                tenantDatabaseContextFactory);
    }

    @Override
    public Path getStorageDirPath() {
        return this.dataDirPath;
    }

    /**
     * Derived paths are resolved on every call. They are not re-created if deleted after
     * construction.
     */
    @Override
    public Path getConfigDirPath() {
        return this.dataDirPath.resolve(ERCrawlerConstants.Crawler.DataDir.Component.CONFIG.getDirName());
    }

    @Override
    public Path getDataSetsRootDirPath() {
        return this.dataDirPath.resolve(ERCrawlerConstants.Crawler.DataDir.Component.DATASETS.getDirName());
    }

    @Override
    public Path getLogDirPath() {
        return this.dataDirPath.resolve(ERCrawlerConstants.Crawler.DataDir.Component.LOG.getDirName());
    }

    @Override
    public TenantDatabaseContextFactory getTenantDatabaseContextFactory() {
        return this.tenantDbContextFactory;
    }
}
