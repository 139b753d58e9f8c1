package com.ds.apollo.er.crawler.dset;

import java.nio.file.Path;

/**
 * Listener notified by a {@link PartitionWriter} each time it has written a new partition to disk.
 *
 * @see PartitionWriter#registerEventListener(IPartitionWriterEventListener)
 */
public interface IPartitionWriterEventListener
{

    /**
     * Called once a new partition has been written to disk.
     *
     * @param dataSetId
     *            The data set id.
     * @param partitionId
     *            The new partition id.
     * @param partitionType
     *            The new partition type.
     * @param partitionPath
     *            The new partition file path.
     * @param nbValues
     *            The number of values written to the partition.
     * @param sizeBytes
     *            The partition file size, in bytes.
     */
    void onNewPartitionWritten(String dataSetId, String partitionId, String partitionType, Path partitionPath,
            int nbValues, long sizeBytes);

}
