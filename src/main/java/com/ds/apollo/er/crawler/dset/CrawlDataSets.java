package com.ds.apollo.er.crawler.dset;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * {@link CrawlDataSet} helpers.
 */
public final class CrawlDataSets
{

    private CrawlDataSets()
    {
        // helper
    }

    /**
     * Deletes a crawl data set, i.e. its root directory and everything in it. Does nothing if the root directory does
     * not exist.
     *
     * @param logger
     *            The logger to report the deletion to.
     * @param crawlDataSet
     *            The crawl data set to delete.
     * @throws IOException
     *             If a file or directory could not be deleted.
     */
    public static void delete(Logger logger, CrawlDataSet crawlDataSet) throws IOException
    {
        Objects.requireNonNull(logger, "logger");
        Objects.requireNonNull(crawlDataSet, "crawlDataSet");

        Path rootPath = crawlDataSet.getRootPath();
        if (Files.notExists(rootPath))
        {
            logger.debug("Data set '{}' does not exist, nothing to delete [rootPath='{}']", crawlDataSet.getId(),
                    rootPath);
            return;
        }

        logger.info("Deleting data set '{}' [rootPath='{}']...", crawlDataSet.getId(), rootPath);

        Files.walkFileTree(rootPath, new SimpleFileVisitor<Path>()
        {

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
            {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException
            {
                if (exc != null)
                {
                    throw exc;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });

        logger.info("Deleted data set '{}'", crawlDataSet.getId());
    }

}
