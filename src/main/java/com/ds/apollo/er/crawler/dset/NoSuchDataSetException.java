/*
 * Unchecked exception for a data set whose root directory does not exist. It carries the data set
 * id and root path; both are required to be non-null while the message is built.
 */
package com.ds.apollo.er.crawler.dset;

import java.nio.file.Path;
import java.util.Objects;

public class NoSuchDataSetException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private final String dataSetId;

  private final Path dataSetRootPath;

  public NoSuchDataSetException(String dataSetId, Path rootPath) {
    // The null checks sit inside the super call because no statement may run before it, so a null
    // argument raises NullPointerException instead of this exception.
    super("Data Set '" + Objects.requireNonNull(dataSetId, "dataSetId") + "' does not exist [dataSetRootPath='"
        + Objects.requireNonNull(rootPath, "dataSetRootPath") + "']");
    this.dataSetId = dataSetId;
    this.dataSetRootPath = rootPath;
  }

  public String getDataSetId() {
    return this.dataSetId;
  }

  public Path getDataSetRootPath() {
    return this.dataSetRootPath;
  }
}
