/*
 * Checks the round trip of a crawl data set rooted in a temporary folder. String and error
 * partitions written through partition writers are read back by partition type and key. The INIT
 * writer's listener reports the written partition with its value count. Deleting one partition
 * leaves the other partition and the initialized mark, and deleting the whole data set removes its
 * root but not the parent folder.
 */
package com.ds.apollo.er.crawler.dset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import com.ds.apollo.er.crawler.dset.CrawlDataSet.PartitionType;

class CrawlDataSetTest
{
    @TempDir
    Path dataSetsDir;

    @Test
    void partitionsWrittenAreReadBackByTypeThenDeleted() throws Exception
    {
        final CrawlDataSet crawlDataSet = new CrawlDataSet(this.dataSetsDir, "initial-crawl_global");
        final List<String> written = new ArrayList<>();
        try (PartitionWriter<String> writer = crawlDataSet.openStringPartitionWriter(PartitionType.INIT))
        {
            // The listener records the partition id, type, value count and whether the file exists
            // when it is notified. The one expected entry, with 3 values over two keys, shows that
            // the file is already on disk when the event fires.
            writer.registerEventListener((dataSetId, partitionId, type, path, nbValues, sizeBytes) -> written.add(
                partitionId + ":" + type + ":" + nbValues + ":" + Files.exists(path)));
            writer.write("bo#Part", "1.2.3.4#Part|P1|A");
            writer.write("bo#Part", "1.2.3.5#Part|P2|A");
            writer.write("bo#Document", "1.2.3.6#Document|D1|A");
        }
        try (PartitionWriter<CrawlError> writer = crawlDataSet.openErrorPartitionWriter(PartitionType.ERROR))
        {
            writer.write("bo#Part", new CrawlError("1.2.3.7", "failed", "Part|P3|A"));
        }
        // The test expects true from the first marking of this fresh data set.
        assertTrue(crawlDataSet.markAsInitialized());

        final Set<String> initIds = crawlDataSet.readPartitionIds(EnumSet.of(PartitionType.INIT));
        assertEquals(1, initIds.size());
        final String initId = initIds.iterator().next();
        assertEquals(List.of(initId + ":crawl-init:3:true"), written);
        assertEquals(PartitionType.INIT, crawlDataSet.getPartitionType(initId));

        final Partition<String> partition = crawlDataSet.readStringPartition(PartitionType.INIT, initId);
        // The two values written under bo#Part are grouped under that key, and the Document value
        // is grouped under its own key.
        assertEquals(new TreeSet<>(Set.of("1.2.3.4#Part|P1|A", "1.2.3.5#Part|P2|A")), partition.getData().get("bo#Part"));
        assertEquals(Set.of("bo#Document", "bo#Part"), partition.getData().keySet());

        final String errorId = crawlDataSet.readPartitionIds(EnumSet.of(PartitionType.ERROR)).iterator().next();
        final SortedSet<CrawlError> errors = crawlDataSet.readErrorPartition(PartitionType.ERROR, errorId).getData()
            .get("bo#Part");
        assertEquals("1.2.3.7", errors.first().getRecordId());
        // The INIT partition and the ERROR partition, with no type filter.
        assertEquals(2, crawlDataSet.readPartitionIds().size());

        crawlDataSet.deletePartition(initId);
        assertEquals(Set.of(errorId), crawlDataSet.readPartitionIds());
        // Deleting a partition leaves the initialized mark in place.
        assertTrue(crawlDataSet.isInitialized());

        CrawlDataSets.delete(LoggerFactory.getLogger(CrawlDataSetTest.class), crawlDataSet);
        assertFalse(Files.exists(crawlDataSet.getRootPath()));
        // Only the data set's root is removed; the shared data sets folder is kept.
        assertTrue(Files.exists(this.dataSetsDir));
    }
}
