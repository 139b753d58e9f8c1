/*
 * Stores partitions as files directly under root = parent/id. Each file holds a header (format
 * version, data set id, partition id, type, creation time, per-key value counts, attributes from
 * version 2, checksum) followed by a length-prefixed data section whose digest must equal the
 * header checksum. PartitionWriter writes these files; this class lists them by scanning the
 * directory and parsing each header, and it reads, verifies, indexes, deletes and dumps them.
 * Every read goes through readPartitionHeader(DataInputStream), which rejects files carrying
 * another data set id. Nothing is cached, so each call goes back to disk.
 */
package com.ds.apollo.er.crawler.dset;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * A set of data partitions.
 */
@ThreadSafe
class DataSet {

  /**
   * Used whenever a caller gives no comparator; it applies PartitionHeader's natural ordering.
   */
  private static final Comparator<PartitionHeader> DEFAULT_PARTITION_HEADER_COMPARATOR =
      new Comparator<PartitionHeader>() {

        @Override
        public int compare(PartitionHeader o1, PartitionHeader o2) {
          return o1.compareTo(o2);
        }
      };

  /**
   * Type given to partitions opened with the no-argument openPartitionWriter.
   */
  private static final String DEFAULT_PARTITION_TYPE = "__DEFAULT__";

  private static final StringSerializer STRING_VALUE_SERIALIZER = new StringSerializer();

  private final String id;

  private final Path rootPath;

  /**
   * Only the parent directory must exist. The root may still be missing: listing then returns
   * nothing, while reads and deletes throw NoSuchDataSetException.
   */
  public DataSet(Path dataSetParentDir, String dataSetId) {
    assertDataSetParentDirExists(dataSetParentDir, dataSetId);

    this.rootPath = dataSetParentDir.resolve(dataSetId);
    this.id = dataSetId;
  }

  private static final void assertDataSetParentDirExists(Path dataSetParentDir, String dataSetId) {
    Objects.requireNonNull(dataSetParentDir, "dataSetParentDir");
    Objects.requireNonNull(dataSetId, "dataSetId");

    // Passes only when the parent exists and is a directory; a missing path or a regular file
    // throws.
    if (!Files.notExists(dataSetParentDir) && Files.isDirectory(dataSetParentDir)) {
      return;
    }

    throw new IllegalArgumentException("dataSetParentDir '"
        + dataSetParentDir.toAbsolutePath().toString()
        + "' does not exists or is not a valid directory");
  }

  private static final void assertPartitionHeaderMatchesPartitionId(PartitionHeader header,
      String partitionId) {
    // The file was located from the requested id, so a different id inside the header means the
    // file content does not belong at that path.
    if (!partitionId.equals(header.getId())) {
      throw new IllegalStateException("PartitionHeader id '" + header.getId()
          + "' does not match expected partition id '" + partitionId + "'");
    }
  }

  public String getId() {
    return this.id;
  }

  public Path getRootPath() {
    return this.rootPath;
  }

  /**
   * Returns all partition ids sorted by partition header.
   */
  public Set<String> readPartitionIds() throws IOException {
    return this.readPartitionIds(DEFAULT_PARTITION_HEADER_COMPARATOR);
  }

  public Set<String> readPartitionIds(Comparator<PartitionHeader> partitionHeaderComparator)
      throws IOException {

    // An empty type set means no filtering, so every partition is returned.
    return this.readPartitionIds(Collections.emptySet(), partitionHeaderComparator);
  }

  public Set<String> readPartitionIds(String partitionType) throws IOException {
    Set<String> partitionTypes = new HashSet<>();
    partitionTypes.add(partitionType);
    return this.readPartitionIds(partitionTypes);
  }

  public Set<String> readPartitionIds(Set<String> partitionTypes) throws IOException {
    return this.readPartitionIds(partitionTypes, DEFAULT_PARTITION_HEADER_COMPARATOR);
  }

  public Set<String> readPartitionIds(Set<String> partitionTypes,
      Comparator<PartitionHeader> partitionHeaderComparator) throws IOException {

    Objects.requireNonNull(partitionTypes, "partitionTypes");
    Objects.requireNonNull(partitionHeaderComparator, "partitionHeaderComparator");

    // Each call parses the header of every partition file, then keeps the requested types, sorts,
    // and collects into a LinkedHashSet so iteration follows the sort. For example, types
    // {"crawl-error"} yields only error partitions, ordered by the comparator.
    return this.mapPartitionTypesAndHeaders().values().stream().flatMap(Set::stream)
        .filter(h -> partitionTypes == null || partitionTypes.isEmpty()
            || partitionTypes.contains(h.getType()))
        .sorted(partitionHeaderComparator).map(PartitionHeader::getId)
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  /**
   * Returns a partition or throws exception if partition does not exist.
   */
  public Partition<String> readPartition(String partitionId) throws IOException {
    return this.readPartition(partitionId, STRING_VALUE_SERIALIZER);
  }

  public <ValueType extends Comparable<ValueType>> Partition<ValueType> readPartition(
      String partitionId, IPartitionValueDeserializer<ValueType> valueDeserializer)
      throws IOException {

    // The root is checked first, so a missing data set reports NoSuchDataSetException rather than
    // a missing partition.
    this.assertDataSetExists();

    Path partitionPath = this.assertPartitionExistsAndGetPath(partitionId);

    // Keys come out sorted, and each key's values go into a TreeSet, so values that compare equal
    // collapse into one.
    SortedMap<String, SortedSet<ValueType>> data = new TreeMap<>();

    try (DataInputStream partitionDis =
        new DataInputStream(new BufferedInputStream(Files.newInputStream(partitionPath)))) {

      // HEADER

      PartitionHeader header = readPartitionHeader(partitionDis);

      assertPartitionHeaderMatchesPartitionId(header, partitionId);

      MessageDigest digest;

      try {
        // The algorithm comes from PartitionWriter, so reader and writer digest the same way.
        digest = MessageDigest.getInstance(PartitionWriter.DIGEST_ALGORITHM);
      } catch (NoSuchAlgorithmException e) {
        // SHA-1 must be supported on all Java runtime platforms
        throw new RuntimeException(e);
      }

      // DATA SECTION

      int dataSectionSizeBytes = partitionDis.readInt();
      // The whole data section is loaded into memory; its size comes from the 4-byte prefix just
      // read.
      byte[] dataSectionBytes = new byte[dataSectionSizeBytes];
      partitionDis.readFully(dataSectionBytes);

      // Only the data section is digested; the header is covered by the parsing and id checks, not
      // by the checksum.
      digest.update(dataSectionBytes);

      byte[] dataSectionChecksum = digest.digest();

      // verify data section integrity
      if (!MessageDigest.isEqual(dataSectionChecksum, header.getDataChecksumBytes())) {
        // A mismatch throws before any value is deserialized, so a corrupted partition never
        // yields partial data.
        throw new IllegalStateException("Corrupted data section: computed digest '" + StringUtils
            .bytesToHex(dataSectionChecksum) + "' different than expected digest '"
            + StringUtils.bytesToHex(header.getDataChecksumBytes()) + "'");
      }

      try (DataInputStream partitionDataDis =
          new DataInputStream(new ByteArrayInputStream(dataSectionBytes))) {

        // Values sit in the data section key by key, in the iteration order of the header's
        // per-key counts, each as a 4-byte length followed by its bytes. For example, counts {a=2,
        // b=1} mean three records: two for a, then one for b. That order must match the order the
        // writer used.
        for (Map.Entry<String, Integer> nbPerKey : header.getNbDataValuesPerKey().entrySet()) {
          SortedSet<ValueType> dataValues =
              data.computeIfAbsent(nbPerKey.getKey(), k -> new TreeSet<>());

          int nbValues = nbPerKey.getValue();
          for (int i = 0; i < nbValues; i++) {
            int dataValueBytesLength = partitionDataDis.readInt();
            byte[] dataValueBytes = new byte[dataValueBytesLength];
            partitionDataDis.readFully(dataValueBytes);

            // Because the set is a TreeSet, a key can end up with fewer values than its header
            // count when values compare equal.
            dataValues.add(valueDeserializer.deserialize(dataValueBytes));
          }
        }
      }

      return new Partition<>(header, data);
    }
  }

  /**
   * Returns the header of an existing partition or throws exception if partition does not exist.
   */
  public PartitionHeader readPartitionHeader(String partitionId) throws IOException {

    // Reads only the header; the data section and its checksum are not examined.
    Path partitionPath = this.assertPartitionExistsAndGetPath(partitionId);

    try (DataInputStream partitionDis =
        new DataInputStream(new BufferedInputStream(Files.newInputStream(partitionPath)))) {

      PartitionHeader header = readPartitionHeader(partitionDis);

      assertPartitionHeaderMatchesPartitionId(header, partitionId);

      return header;
    }
  }

  public PartitionHeader readPartitionHeader(DataInputStream partitionHeaderDis)
      throws IOException {

    // The reads below follow the on-disk field order exactly. The version is read first because it
    // decides whether an attributes block follows.
    short version = partitionHeaderDis.readShort();

    String partitionDataSetId = partitionHeaderDis.readUTF();

    // Rejects a partition that belongs to another data set, for example a file copied in from a
    // different root.
    if (!partitionDataSetId.equals(this.id)) {
      throw new IllegalStateException("Partition dataSetId does not match dataSetId");
    }

    String partitionId = partitionHeaderDis.readUTF();

    String partitionType = partitionHeaderDis.readUTF();

    long creationDate = partitionHeaderDis.readLong();

    // The count is followed by that many pairs of a UTF key and an int value count.
    int valuesPerKeySize = partitionHeaderDis.readInt();

    SortedMap<String, Integer> nbDataValuesPerKey = new TreeMap<>();

    for (int i = 0; i < valuesPerKeySize; i++) {
      nbDataValuesPerKey.put(partitionHeaderDis.readUTF(), partitionHeaderDis.readInt());
    }

    Map<String, String> attributes = new HashMap<>();

    // Files with version 1 have no attributes block, so their attributes stay as an empty map.
    if (version >= 2) {
      int landingAreaFilesAttributesSize = partitionHeaderDis.readInt();

      for (int i = 0; i < landingAreaFilesAttributesSize; i++) {
        String key = partitionHeaderDis.readUTF();
        String value = partitionHeaderDis.readUTF();

        attributes.put(key, value);
      }
    }

    // The checksum is length-prefixed; only readPartition compares it with the data section.
    int checksumSizeBytes = partitionHeaderDis.readInt();
    byte[] checksumBytes = new byte[checksumSizeBytes];
    partitionHeaderDis.readFully(checksumBytes);

    return new PartitionHeader(partitionDataSetId, partitionId, partitionType, creationDate, checksumBytes,
        nbDataValuesPerKey, attributes);
  }

  /**
   * Builds an inverse index from each key to the partitions whose headers list it, reading headers
   * only. For example, p1 with keys {a, b} and p2 with {b} give {a=[p1], b=[p1, p2]}; an empty
   * input set gives an empty map.
   */
  public SortedMap<String, SortedSet<String>> readPartitionsKeys(
      Set<String> partitionIdsToReadKeysFrom) throws IOException {

    SortedMap<String, SortedSet<String>> keysPartitions = new TreeMap<>();

    for (String partitionId : partitionIdsToReadKeysFrom) {

      Path partitionPath = this.assertPartitionExistsAndGetPath(partitionId);

      try (DataInputStream partitionDis =
          new DataInputStream(new BufferedInputStream(Files.newInputStream(partitionPath)))) {

        PartitionHeader header = readPartitionHeader(partitionDis);

        assertPartitionHeaderMatchesPartitionId(header, partitionId);

        for (String key : header.getNbDataValuesPerKey().keySet()) {
          keysPartitions.computeIfAbsent(key, k -> new TreeSet<>()).add(partitionId);
        }
      }
    }

    return keysPartitions;
  }

  /**
   * Deletes a partition or throws exception if partition does not exist.
   */
  public void deletePartition(String partitionId) throws IOException {
    // The root is checked before the partition, as in readPartition.
    this.assertDataSetExists();

    Path partitionPath = this.assertPartitionExistsAndGetPath(partitionId);

    Files.delete(partitionPath);
  }

  public PartitionWriter<String> openPartitionWriter() throws IOException {
    return this.openPartitionWriter(DEFAULT_PARTITION_TYPE);
  }

  public PartitionWriter<String> openPartitionWriter(String partitionType) throws IOException {
    return this.openPartitionWriter(partitionType, STRING_VALUE_SERIALIZER);
  }

  /**
   * The writer receives this data set's id, so the header it writes will pass the id check in
   * readPartitionHeader.
   */
  public <ValueType> PartitionWriter<ValueType> openPartitionWriter(String partitionType,
      IPartitionValueSerializer<ValueType> valueSerializer) throws IOException {

    return new PartitionWriter<>(this.rootPath, this.id, partitionType, valueSerializer);
  }

  public <ValueType> PartitionWriter<ValueType> openPartitionWriter(String partitionType,
      Map<String, String> attributes, IPartitionValueSerializer<ValueType> valueSerializer)
      throws IOException {

    return new PartitionWriter<>(this.rootPath, this.id, partitionType, attributes, valueSerializer);
  }

  public <ValueType> PartitionWriter<ValueType> openPartitionWriter(String partitionType,
      IPartitionValueSerializer<ValueType> valueSerializer, int maxPartitionNbValues)
      throws IOException {

    return new PartitionWriter<>(this.rootPath, this.id, partitionType, valueSerializer,
        maxPartitionNbValues);
  }

  public <ValueType> PartitionWriter<ValueType> openPartitionWriter(String partitionType,
      Map<String, String> attributes, IPartitionValueSerializer<ValueType> valueSerializer,
      int maxPartitionNbValues) throws IOException {

    return new PartitionWriter<>(this.rootPath, this.id, partitionType, attributes, valueSerializer,
        maxPartitionNbValues);
  }

  /**
   * Prints the partition ids and the content of every partition.
   */
  public final void dump(PrintStream out) throws IOException {
    // If the root is missing, the listing is empty, so the dump prints zero partitions instead of
    // throwing.
    Collection<String> partitionIds = this.readPartitionIds();

    out.format("Data Set '%s' [rootPath='%s', totalPartitions='%d']", this.id, this.rootPath,
        partitionIds.size());
    out.append(System.lineSeparator());

    out.println("==========================================");
    out.println("Partitions:");
    for (String partitionId : partitionIds) {
      out.format("%s", partitionId);
      out.println();
    }
    out.println();

    // Each partition is fully read and verified, so a corrupted one aborts the dump after the id
    // list has already been printed.
    for (String partitionId : partitionIds) {
      Partition<String> partition = this.readPartition(partitionId);
      partition.dump(out);
    }
  }

  // PRIVATE

  private final void assertDataSetExists() {
    if (Files.notExists(this.rootPath)) {
      throw new NoSuchDataSetException(this.id, this.rootPath);
    }
  }

  private final Path assertPartitionExistsAndGetPath(String partitionId) {
    // The file location for an id comes from DataSetHelper; the existence check uses that same
    // path.
    Path partitionPath = DataSetHelper.getPartitionPath(this.rootPath, partitionId);

    if (Files.notExists(partitionPath)) {
      throw new NoSuchDataSetPartitionException(this.id, this.rootPath, partitionId);
    }
    return partitionPath;
  }

  private SortedMap<String, Set<PartitionHeader>> mapPartitionTypesAndHeaders() throws IOException {
    // A data set that has never been written to lists as empty rather than raising an error.
    if (Files.notExists(this.rootPath)) {
      return Collections.emptySortedMap();
    }

    SortedMap<String, Set<PartitionHeader>> partitionsTypesHeaders = new TreeMap<>();

    // Temporary files and dot-files, such as the initialization marker, are skipped. Every other
    // entry is parsed as a partition, so a file in the root whose header does not parse fails the
    // whole listing.
    try (DirectoryStream<Path> ds = Files.newDirectoryStream(rootPath,
        entry -> !entry.getFileName().toString().endsWith(PartitionWriter.TMP_FILE_EXT)
            && !entry.getFileName().toString().startsWith("."));) {

      for (Path partitionPath : ds) {
        try (DataInputStream partitionDis =
            new DataInputStream(new BufferedInputStream(Files.newInputStream(partitionPath)))) {

          PartitionHeader header = this.readPartitionHeader(partitionDis);

          // Headers are grouped by type in HashSets, so PartitionHeader's equality decides which
          // headers count as duplicates.
          partitionsTypesHeaders.computeIfAbsent(header.getType(), k -> new HashSet<>())
              .add(header);
        }
      }
    }

    return Collections.unmodifiableSortedMap(partitionsTypesHeaders);
  }
}
