/*
 * Unchecked exception for a partition file that is missing from a data set. It carries the data
 * set id, the root path and the partition id.
 */
package com.ds.apollo.er.crawler.dset;

import java.nio.file.Path;
import java.util.Objects;

public class NoSuchDataSetPartitionException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private final String dataSetId;

  private final Path dataSetRootPath;

  private final String partitionId;

  public NoSuchDataSetPartitionException(String dataSetId, Path dataSetRootPath,
      String partitionId) {

    // All three arguments are null-checked inside the super call expression, in message order
    // (data set id, partition id, root path), so the first null one raises NullPointerException
    // naming that argument.
    super("Data Set '" + Objects.requireNonNull(dataSetId, "dataSetId") + "' partition '"
        + Objects.requireNonNull(partitionId, "partitionId") + "' does not exist [dataSetRootPath='"
        + Objects.requireNonNull(dataSetRootPath, "dataSetRootPath") + "']");

    this.dataSetId = dataSetId;
    this.dataSetRootPath = dataSetRootPath;
    this.partitionId = partitionId;
  }

  public String getDataSetId() {
    return this.dataSetId;
  }

  public Path getDataSetRootPath() {
    return this.dataSetRootPath;
  }

  public String getPartitionId() {
    return this.partitionId;
  }
}
