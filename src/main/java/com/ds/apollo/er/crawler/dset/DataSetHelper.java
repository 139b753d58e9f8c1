package com.ds.apollo.er.crawler.dset;

import java.nio.file.Path;

/**
 * Data set layout helper: every partition is a file named after its id, directly under the data set root directory.
 */
final class DataSetHelper
{

    private DataSetHelper()
    {
        // helper
    }

    /**
     * Gets the file path of a partition.
     *
     * @param dataSetRootPath
     *            The data set root directory path.
     * @param partitionId
     *            The partition id.
     * @return The partition file path.
     */
    static Path getPartitionPath(Path dataSetRootPath, String partitionId)
    {
        return dataSetRootPath.resolve(partitionId);
    }

}
