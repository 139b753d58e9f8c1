/*
 * Wraps a DataSet rooted at parent/id and exposes it through the fixed PartitionType enum, turning
 * each constant into the type string stored in partition headers and choosing the value
 * serializer: plain strings, or Java-serialized CrawlError objects. Initialization is recorded by
 * an empty marker file in the root directory, which DataSet's partition scan skips because its
 * name starts with a dot. The typed readers load a partition and then check that its header type
 * equals the type the caller expects. The only field is the final DataSet, so all state lives on
 * disk.
 */
package com.ds.apollo.er.crawler.dset;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A data set used by crawlers.
 */
@ThreadSafe
public class CrawlDataSet {

  /**
   * Partition types used by crawler processes.
   */
  public static enum PartitionType {

    /**
     * Each constant's id is the exact type string written into partition headers, so changing an
     * id leaves partitions already on disk unmatched by getPartitionType and rejected by the typed
     * readers.
     */
    INIT_0("crawl-init-0"),

    INIT("crawl-init"),

    SUCCESS("crawl-success"),

    ERROR("crawl-error");

    private final String id;

    PartitionType(String id) {
      this.id = Objects.requireNonNull(id, "id");
    }

    public String getId() {
      return this.id;
    }
  }

  /**
   * The leading dot matters: DataSet's directory scan ignores names starting with '.', so this
   * marker is never parsed as a partition.
   */
  private static final String INITIALIZED_MARKER_FILENAME = ".initialized";

  /**
   * CrawlErrorSerializer has no fields, so one static instance serves every error writer and
   * reader.
   */
  private static final CrawlErrorSerializer CRAWL_ERROR_VALUE_SERIALIZER =
      new CrawlErrorSerializer();

  private static final StringSerializer STRING_VALUE_SERIALIZER = new StringSerializer();

  private final DataSet dataSet;

  /**
   * DataSet throws IllegalArgumentException unless the parent exists as a directory; the data
   * set's own root directory is not created here.
   */
  public CrawlDataSet(Path dataSetParentDir, String dataSetId) {
    this.dataSet = new DataSet(dataSetParentDir, dataSetId);
  }

  public String getId() {
    return this.dataSet.getId();
  }

  public Path getRootPath() {
    return this.dataSet.getRootPath();
  }

  /**
   * Creates the root directory if needed, then the marker. Returns true only when this call
   * created the marker and false when it was already present, so a caller can tell a first
   * initialization from a repeat one.
   */
  public boolean markAsInitialized() throws IOException {
    Path initializedFile = this.dataSet.getRootPath().resolve(INITIALIZED_MARKER_FILENAME);

    if (!Files.exists(this.dataSet.getRootPath())) {
      Files.createDirectories(this.dataSet.getRootPath());
    }

    if (!Files.exists(initializedFile)) {
      Files.createFile(initializedFile);
      return true;
    }

    return false;
  }

  /**
   * Only the marker file is checked; partitions may exist in a root that is not marked
   * initialized.
   */
  public boolean isInitialized() {
    return Files.exists(this.dataSet.getRootPath().resolve(INITIALIZED_MARKER_FILENAME));
  }

  public PartitionWriter<String> openStringPartitionWriter(PartitionType partitionType)
      throws IOException {
    return this.dataSet.openPartitionWriter(partitionType.getId(), STRING_VALUE_SERIALIZER);
  }

  /**
   * The attributes are stored in the partition header; DataSet reads them back only from header
   * version 2 onward.
   */
  public PartitionWriter<String> openStringPartitionWriter(PartitionType partitionType,
      Map<String, String> attributes) throws IOException {
    return this.dataSet.openPartitionWriter(partitionType.getId(), attributes,
        STRING_VALUE_SERIALIZER);
  }

  public PartitionWriter<String> openStringPartitionWriter(PartitionType partitionType,
      int maxPartitionNbValues) throws IOException {
    return this.dataSet.openPartitionWriter(partitionType.getId(), STRING_VALUE_SERIALIZER,
        maxPartitionNbValues);
  }

  /**
   * Each CrawlError value is stored as a standalone Java serialization stream produced by
   * CrawlErrorSerializer.
   */
  public PartitionWriter<CrawlError> openErrorPartitionWriter(PartitionType partitionType)
      throws IOException {
    return this.dataSet.openPartitionWriter(partitionType.getId(),
        CRAWL_ERROR_VALUE_SERIALIZER);
  }

  public PartitionWriter<CrawlError> openErrorPartitionWriter(PartitionType partitionType,
      int maxPartitionNbValues) throws IOException {
    return this.dataSet.openPartitionWriter(partitionType.getId(),
        CRAWL_ERROR_VALUE_SERIALIZER, maxPartitionNbValues);
  }

  /**
   * Returns all partition ids sorted by partition header.
   */
  public Set<String> readPartitionIds() throws IOException {
    return this.dataSet.readPartitionIds();
  }

  /**
   * The comparator orders the returned ids; the result is a LinkedHashSet, so iteration follows
   * that order.
   */
  public Set<String> readPartitionIds(Comparator<PartitionHeader> partitionHeaderComparator)
      throws IOException {
    return this.dataSet.readPartitionIds(partitionHeaderComparator);
  }

  /**
   * The enum set becomes a set of type strings. An empty EnumSet becomes an empty set, which
   * DataSet treats as no filter, so it returns every partition, including ones whose type matches
   * no constant.
   */
  public Set<String> readPartitionIds(EnumSet<PartitionType> partitionTypes) throws IOException {
    return this.dataSet.readPartitionIds(partitionTypes.stream()
        .map(partitionType -> partitionType.getId()).collect(Collectors.toSet()));
  }

  public Set<String> readPartitionIds(EnumSet<PartitionType> partitionTypes,
      Comparator<PartitionHeader> partitionHeaderComparator) throws IOException {
    return this.dataSet.readPartitionIds(
        partitionTypes.stream().map(partitionType -> partitionType.getId()).collect(Collectors.toSet()),
        partitionHeaderComparator);
  }

  /**
   * Reads only the header and scans the constants for a matching id. A partition written with
   * another type, such as DataSet's "__DEFAULT__" type, matches none and raises
   * UnsupportedOperationException carrying that type.
   */
  public PartitionType getPartitionType(String partitionId) throws IOException {
    PartitionHeader header = this.readPartitionHeader(partitionId);
    for (PartitionType partitionType : PartitionType.values()) {
      if (partitionType.getId().equals(header.getType())) {
        return partitionType;
      }
    }

    throw new UnsupportedOperationException(header.getType());
  }

  public PartitionHeader readPartitionHeader(String partitionId) throws IOException {
    return this.dataSet.readPartitionHeader(partitionId);
  }

  /**
   * Returns a partition or throws exception if partition does not exist.
   */
  public Partition<String> readStringPartition(PartitionType expectedPartitionType,
      String partitionId) throws IOException {
    // The partition is fully read, checksum-verified and deserialized before its type is checked,
    // so a wrong-type partition costs a complete read before it is rejected.
    Partition<String> partition = this.dataSet.readPartition(partitionId);
    assertPartitionType(partition, expectedPartitionType.getId());
    return partition;
  }

  /**
   * A partition of the wrong type fails either while its values are deserialized as CrawlError or
   * afterwards in the type check.
   */
  public Partition<CrawlError> readErrorPartition(PartitionType expectedPartitionType,
      String partitionId) throws IOException {
    Partition<CrawlError> partition =
        this.dataSet.readPartition(partitionId, CRAWL_ERROR_VALUE_SERIALIZER);
    assertPartitionType(partition, expectedPartitionType.getId());
    return partition;
  }

  /**
   * Deletes a partition or throws exception if partition does not exist.
   */
  public void deletePartition(String partitionId) throws IOException {
    // Throws NoSuchDataSetException when the root is missing and NoSuchDataSetPartitionException
    // when the partition file is missing.
    this.dataSet.deletePartition(partitionId);
  }

  /**
   * Prints the partition ids and the content of every partition.
   */
  public final void dump(PrintStream out) throws IOException {
    // Every partition is read with the string deserializer, whatever its type.
    this.dataSet.dump(out);
  }

  // PRIVATE

  private static final <T> void assertPartitionType(Partition<T> partition,
      String expectedType) {
    // The type is compared as an exact string, so a mismatch raises a plain RuntimeException
    // naming the partition and the expected type.
    if (!expectedType.equals(partition.getType())) {
      throw new RuntimeException(
          "Partition '" + partition.getId() + "' is not of type '" + expectedType + "'");
    }
  }

}
