/*
 * Checks that the initial crawl state partitions builder turns listener callbacks into partitions
 * of a crawl data set, read back after the builder is closed. Orders reported as sent go into a
 * SUCCESS partition. Failed chunk sends and record loading failures go into an ERROR partition.
 * Both partitions are keyed by "er.bo#" plus the business object's type.
 */
package com.ds.apollo.er.crawler.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import com.ds.apollo.er.crawler.bus.PutRecordOrder;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dset.CrawlDataSet;
import com.ds.apollo.er.crawler.dset.CrawlDataSet.PartitionType;
import com.ds.apollo.er.crawler.dset.CrawlError;

class InitialCrawlStatePartitionsBuilderTest
{
    private static final String TENANT = "T1";

    @TempDir
    Path dataSetsDir;

    /**
     * Sent records go to a success partition, records that failed to be sent or loaded to an error partition, both
     * keyed by package and type; dependent records are left out.
     */
    @Test
    void sentAndFailedRecordsAreReadBackFromTheSuccessAndErrorPartitions() throws Exception
    {
        final CrawlDataSet dataSet = new CrawlDataSet(this.dataSetsDir, "initial-crawl_" + TENANT);
        try (InitialCrawlStatePartitionsBuilder builder = new InitialCrawlStatePartitionsBuilder(
            LoggerFactory.getLogger(getClass()), dataSet))
        {
            // Sent records are stored as id#physicalid#flag, with flag 1 for hasinvalidiov TRUE
            // and 0 for FALSE. P1 with FALSE gives 1.1#PID-P1#0, and P2 with TRUE gives
            // 1.2#PID-P2#1.
            builder.onIndexingOrderSent(new PutRecordOrder(part("1.1", "PID-P1", "FALSE"), TENANT));
            builder.onIndexingOrderSent(new PutRecordOrder(part("1.2", "PID-P2", "TRUE"), TENANT));
            // The failed send is kept with the exception's stack trace, which is why "broker down"
            // can be found in it below.
            builder.onIndexingOrderChunkSendFailure(new PutRecordOrder(part("1.3", "PID-P3", "FALSE"), TENANT),
                                                    new IOException("broker down"));
            // A business object loading failure is keyed by the described type, here Document,
            // with its id and physical id.
            builder.onRecordDataLoadingFailure(TENANT, RecordKind.BUSINESS_OBJECT,
                                               List.of(new RecordDescription("2.1", "Document", "PID-D1")),
                                               new IllegalStateException("not loaded"));
            // The error keys asserted below hold only the two business object types, so this FILE
            // failure adds no entry.
            builder.onRecordDataLoadingFailure(TENANT, RecordKind.FILE, new RecordDescription("F.1", "File", "PID-F1"),
                                               new IllegalStateException("not loaded"));
        }

        // Only the first SUCCESS partition id is read, so every sent record is expected in that
        // one partition.
        final String successId = dataSet.readPartitionIds(EnumSet.of(PartitionType.SUCCESS)).iterator().next();
        assertEquals(Map.of("er.bo#Part", Set.of("1.1#PID-P1#0", "1.2#PID-P2#1")),
                     dataSet.readStringPartition(PartitionType.SUCCESS, successId).getData());

        final String errorId = dataSet.readPartitionIds(EnumSet.of(PartitionType.ERROR)).iterator().next();
        final Map<String, SortedSet<CrawlError>> errors = dataSet.readErrorPartition(PartitionType.ERROR, errorId)
            .getData();
        assertEquals(Set.of("er.bo#Part", "er.bo#Document"), errors.keySet());
        // Part's error set holds the single send failure, record 1.3.
        final CrawlError sendFailure = errors.get("er.bo#Part").first();
        assertEquals(List.of("1.3", "PID-P3"), List.of(sendFailure.getRecordId(), sendFailure.getRecordPhysicalId()));
        assertTrue(sendFailure.getErrorStackTrace().contains("broker down"));
        assertEquals(List.of("2.1:PID-D1"), errors.get("er.bo#Document").stream()
            .map(e -> e.getRecordId() + ":" + e.getRecordPhysicalId()).collect(Collectors.toList()));
    }

    /**
     * Builds a minimal Part business object. hasinvaliddov is fixed at FALSE, so only the
     * ownership vector flag varies between records.
     */
    private static Record part(String id, String physicalId, String hasInvalidOwnershipVector)
    {
        return new Record.Builder()
            .withKeyValues(List.of("id", "physicalid", "type", "name", "hasinvalidiov", "hasinvaliddov"),
                           List.of(id, physicalId, "Part", "P" + id, hasInvalidOwnershipVector, "FALSE"))
            .build(RecordKind.BUSINESS_OBJECT, (String) null);
    }
}
