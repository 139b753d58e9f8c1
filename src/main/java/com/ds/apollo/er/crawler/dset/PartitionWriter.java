package com.ds.apollo.er.crawler.dset;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * A data set partition writer. As soon as a partition reaches {@link #maxPartitionNbValues}, it is persisted to disk. Then, the writing is
 * immediately resumed as if nothing happened by creating the partition on disk and starting a new one.
 *
 * @param <ValueType>
 *            The values' type of which the {@link Partition} is composed.
 */
@ThreadSafe
public class PartitionWriter<ValueType> implements Closeable
{

    /**
     * Each partition is first written to its final path plus this suffix, then moved into place.
     */
    public static final String TMP_FILE_EXT = ".tmp";

    /**
     * SHA-1 is among the digests every Java platform must provide.
     */
    public static final String DIGEST_ALGORITHM = "SHA-1";

    /**
     * Default threshold of distinct values that triggers writing a partition.
     */
    private static final int MAX_PARTITION_NB_VALUES = 1_000_000;

    /**
     * Written as the first two bytes of every partition file, ahead of all header fields.
     */
    private static final short FORMAT_VERSION = 2;

    private final String dataSetId;

    private final Path dataSetRootPath;

    private final String partitionType;

    private final Map<String, String> partitionMetas;

    /**
     * A set, so registering the same listener twice has no effect; notification order is
     * unspecified.
     */
    private final Set<IPartitionWriterEventListener> eventListeners = new HashSet<>();

    /**
     * TreeMap and TreeSet sort keys and values naturally, so ValueType must be Comparable and keys
     * must be non-null.
     */
    private final SortedMap<String, SortedSet<ValueType>> curPartitionData;

    private final IPartitionValueSerializer<ValueType> valueSerializer;

    private final int maxPartitionNbValues;

    /**
     * One digest per writer; digest() resets it after every partition, and all use runs under the
     * writer's lock.
     */
    private final MessageDigest messageDigest;

    private String curPartitionId;

    /**
     * Counts distinct values added to the current partition; duplicates are not counted.
     */
    private int curPartitionNbValues;

    private boolean closed = false;

    /**
     * Build a new {@link PartitionWriter} instance with no meta-data and default max number of values per partition (
     * {@link #MAX_PARTITION_NB_VALUES}).
     *
     * @param dataSetRootPath
     *            The data set root local file path.
     * @param dataSetId
     *            The data set id.
     * @param partitionType
     *            The serialized partitions type.
     * @param valueSerializer
     *            The {@link IPartitionValueSerializer} used to serialize {@link ValueType} instances.
     * @throws IOException
     *             If anything goes wrong.
     */
    public PartitionWriter(Path dataSetRootPath, String dataSetId, String partitionType,
            IPartitionValueSerializer<ValueType> valueSerializer) throws IOException
    {
        this(dataSetRootPath, dataSetId, partitionType, Collections.emptyMap(), valueSerializer, MAX_PARTITION_NB_VALUES);
    }

    /**
     * Build a new {@link PartitionWriter} instance with no meta-data.
     *
     * @param dataSetRootPath
     *            The data set root local file path.
     * @param dataSetId
     *            The data set id.
     * @param partitionType
     *            The serialized partitions type.
     * @param valueSerializer
     *            The {@link IPartitionValueSerializer} used to serialize {@link ValueType} instances.
     * @param maxPartitionNbValues
     *            The max number of values in a single partition (when this number is reached, a new partition is created
     *            internally by the writer.
     * @throws IOException
     *             If anything goes wrong.
     */
    public PartitionWriter(Path dataSetRootPath, String dataSetId, String partitionType,
            IPartitionValueSerializer<ValueType> valueSerializer, int maxPartitionNbValues) throws IOException
    {
        this(dataSetRootPath, dataSetId, partitionType, Collections.emptyMap(), valueSerializer, maxPartitionNbValues);
    }

    /**
     * Build a new {@link PartitionWriter} instance with the given <code>meta</code> data and default max number of
     * values per partition ( {@link #MAX_PARTITION_NB_VALUES}).
     *
     * @param dataSetRootPath
     *            The data set root local file path.
     * @param dataSetId
     *            The data set id.
     * @param partitionType
     *            The serialized partitions type.
     * @param partitionMetas
     *            The meta data which will be added to the partition header and thus accessible when reading it back.
     * @param valueSerializer
     *            The {@link IPartitionValueSerializer} used to serialize {@link ValueType} instances.
     * @throws IOException
     *             If anything goes wrong.
     */
    public PartitionWriter(Path dataSetRootPath, String dataSetId, String partitionType,
            Map<String, String> partitionMetas, IPartitionValueSerializer<ValueType> valueSerializer) throws IOException
    {
        this(dataSetRootPath, dataSetId, partitionType, partitionMetas, valueSerializer, MAX_PARTITION_NB_VALUES);
    }

    /**
     * Build a new {@link PartitionWriter} instance with the given <code>meta</code> data and <code>maxPartitionNbValues</code>.
     *
     * @param dataSetRootPath
     *            The data set root local file path.
     * @param dataSetId
     *            The data set id.
     * @param partitionType
     *            The serialized partitions type.
     * @param partitionMetas
     *            The meta data which will be added to the partition header and thus accessible when reading it back.
     * @param valueSerializer
     *            The {@link IPartitionValueSerializer} used to serialize {@link ValueType} instances.
     * @param maxPartitionNbValues
     *            The max number of values in a single partition (when this number is reached, a new partition is created
     *            internally by the writer.
     * @throws IOException
     *             If anything goes wrong.
     */
    public PartitionWriter(Path dataSetRootPath, String dataSetId, String partitionType,
            Map<String, String> partitionMetas, IPartitionValueSerializer<ValueType> valueSerializer,
            int maxPartitionNbValues) throws IOException
    {
        Objects.requireNonNull(dataSetRootPath, "dataSetRootPath");
        Objects.requireNonNull(dataSetId, "dataSetId");
        Objects.requireNonNull(partitionType, "partitionType");
        Objects.requireNonNull(partitionMetas, "partitionMetas");

        // Ensure that the data set root path exists and is a directory
        if (!Files.exists(dataSetRootPath))
        {
            Files.createDirectories(dataSetRootPath);
        }
        // Also catches a path that already exists but is a regular file.
        if (!Files.isDirectory(dataSetRootPath))
        {
            throw new RuntimeException("dataSetRootPath is not a valid directory");
        }
        if (maxPartitionNbValues <= 0)
        {
            throw new IllegalArgumentException("maxPartitionNbValues MUST BE > 0");
        }

        this.maxPartitionNbValues = maxPartitionNbValues;

        // Meta-data to put in all partitions headers
        this.partitionMetas = partitionMetas;

        this.dataSetId = dataSetId;
        this.dataSetRootPath = dataSetRootPath;
        this.partitionType = partitionType;

        this.curPartitionData = new TreeMap<>();
        // A fresh id is assigned up front, so the first flush already has a target path.
        this.curPartitionId = createNewPartitionId();
        this.curPartitionNbValues = 0;

        this.valueSerializer = Objects.requireNonNull(valueSerializer, "valueSerializer");

        try
        {
            this.messageDigest = MessageDigest.getInstance(DIGEST_ALGORITHM);
        } catch (NoSuchAlgorithmException e)
        {
            // Wraps the checked exception; with SHA-1 this is not expected to occur.
            throw new RuntimeException(e);
        }
    }

    /**
     * Closes the {@link PartitionWriter}, i.e. persist current partition on disk and prevent any future writing.
     *
     * @throws IOException
     * @see java.io.Closeable#close()
     */
    @Override
    public synchronized void close() throws IOException
    {
        // A second close is a no-op.
        if (closed)
        {
            return;
        }
        // Flush the current partition on disk
        flush();
        // Set only after the flush succeeds, so a failed close leaves the writer open and the call
        // can be retried.
        closed = true;
    }

    /**
     * Flush the current partition on disk immediately, if not empty (if it has no data values).<br>
     *
     * @throws IOException
     */
    public synchronized void flush() throws IOException
    {
        ensureOpen();
        // An empty partition writes no file and keeps its current id.
        writeCurrentPartitionToDisk();
    }

    /**
     * Get the {@link PartitionWriter}'s bound data set's id.
     *
     * @return The {@link PartitionWriter}'s bound data set's id.
     */
    public String getDataSetId()
    {
        return dataSetId;
    }

    /**
     * Get the {@link PartitionWriter}'s data set partitions type.
     *
     * @return The {@link PartitionWriter}'s data set partitions type.
     */
    public String getPartitionType()
    {
        return partitionType;
    }

    /**
     * Register a new {@link IPartitionWriterEventListener} instance, to be notified of any new partition written to disk by this
     * {@link PartitionWriter} instance.
     *
     * @param eventListener
     *            The {@link IPartitionWriterEventListener} instance to be registered.
     * @return true if it was registered, false if it was already in.
     */
    public synchronized boolean registerEventListener(IPartitionWriterEventListener eventListener)
    {
        // Listeners are later called while this writer's lock is held, during a flush or threshold
        // write.
        return eventListeners.add(eventListener);
    }

    /**
     * Unregister a new {@link IPartitionWriterEventListener} instance, to not be notified anymore of any new partition written on
     * disk by this {@link PartitionWriter} instance.
     *
     * @param eventListener
     *            The {@link IPartitionWriterEventListener} instance to be unregistered.
     * @return true if it was unregistered, false if it was not even in.
     */
    public synchronized boolean unregisterEventListener(IPartitionWriterEventListener eventListener)
    {
        return eventListeners.remove(eventListener);
    }

    /**
     * Write a new data value and its associated key to the current partition, persisting the current partition on disk
     * and starting a new one if {@link #maxPartitionNbValues} or more values have been written to it.
     *
     * @param key
     *            The data value's key.
     * @param value
     *            The data value.
     * @throws IOException
     *             If anything goes wrong.
     */
    public synchronized void write(String key, ValueType value) throws IOException
    {
        ensureOpen();

        // Add fetched data in a key/value multi-valued map
        SortedSet<ValueType> values = curPartitionData.get(key);
        if (values == null)
        {
            values = new TreeSet<>();
            curPartitionData.put(key, values);
        }
        // A value that compares equal to one already stored under the key is neither replaced nor
        // counted.
        if (values.add(value))
        {
            curPartitionNbValues++;
        }

        // Write the current partition when it reaches maxPartitionNbValues values
        if (curPartitionNbValues >= maxPartitionNbValues)
        {
            writeCurrentPartitionToDisk();
        }
    }

    private final void ensureOpen() throws IOException
    {
        if (closed)
        {
            throw new IOException("Writer closed");
        }
    }

    private final int writeCurrentPartitionToDisk() throws IOException
    {
        Path partitionPath = DataSetHelper.getPartitionPath(dataSetRootPath, curPartitionId);
        int partitionSize = writePartitionToDisk(messageDigest, dataSetId, curPartitionId, partitionType, partitionPath,
                curPartitionData, partitionMetas, valueSerializer);
        // We only have something new if partitionSize > 0
        if (partitionSize > 0)
        {
            int nbValues = 0;
            for (SortedSet<ValueType> values : curPartitionData.values())
            {
                nbValues += values.size();
            }
            for (IPartitionWriterEventListener eventListener : eventListeners)
            {
                // If a listener throws, the reset below is skipped, so the same data and id are
                // written again on the next flush.
                eventListener.onNewPartitionWritten(dataSetId, curPartitionId, partitionType, partitionPath, nbValues,
                        Files.size(partitionPath));
            }
            // Reset the current partition data
            curPartitionData.clear();
            // Every written partition gets a new random id, so files never overwrite each other.
            curPartitionId = createNewPartitionId();
            curPartitionNbValues = 0;
        }
        return partitionSize;
    }

    private final int writePartitionToDisk(MessageDigest messageDigest, String dataSetId, String partitionId,
            String partitionType, Path partitionPath, SortedMap<String, SortedSet<ValueType>> data, Map<String, String> metas,
            IPartitionValueSerializer<ValueType> valueSerializer) throws IOException
    {
        int partitionSize = 0;

        // Empty data produces no file and a size of 0.
        if (data.size() > 0)
        {

            // For example, a partition file named abc is first written as abc.tmp in the same
            // directory.
            Path partitionTmpPath = partitionPath.resolveSibling(partitionPath.getFileName() + TMP_FILE_EXT);
            // writeUTF writes a two-byte length followed by modified UTF-8, so any string longer
            // than 65535 encoded bytes throws UTFDataFormatException.
            try (DataOutputStream partitionOut = new DataOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(partitionTmpPath))))
            {

                // Write partition format version
                partitionOut.writeShort(FORMAT_VERSION);

                // Write partition dataSetId: byte array length + bytes
                partitionOut.writeUTF(dataSetId);

                // Write partition id: byte array length + bytes
                partitionOut.writeUTF(partitionId);

                // Write partition type: byte array length + bytes
                partitionOut.writeUTF(partitionType);

                // Write creation timestamp
                partitionOut.writeLong(System.currentTimeMillis());

                // Write nb keys
                partitionOut.writeInt(data.keySet().size());
                // Per-key counts follow the same key order as the data section, so the values can
                // be split back per key using these counts.
                for (Map.Entry<String, SortedSet<ValueType>> nbValuesPerKeyMetaEntry : data.entrySet())
                {
                    // Key
                    partitionOut.writeUTF(nbValuesPerKeyMetaEntry.getKey());
                    // Nb values for this key
                    partitionOut.writeInt(nbValuesPerKeyMetaEntry.getValue().size());
                }

                // Write nb meta values
                partitionOut.writeInt(metas.keySet().size());
                // Meta entries are written in the map's iteration order.
                for (Map.Entry<String, String> metaEntry : metas.entrySet())
                {
                    // Meta key
                    partitionOut.writeUTF(metaEntry.getKey());
                    // Value for this key
                    partitionOut.writeUTF(metaEntry.getValue());
                }

                // Serialize data (but do not write it yet)
                byte[] dataBytes;
                // The data is buffered in memory so its checksum can be written ahead of it in the
                // file.
                try (ByteArrayOutputStream dataByteStream = new ByteArrayOutputStream())
                {
                    try (DataOutputStream dataOut = new DataOutputStream(dataByteStream))
                    {
                        for (Map.Entry<String, SortedSet<ValueType>> entry : data.entrySet())
                        {
                            for (ValueType value : entry.getValue())
                            {
                                byte[] valueBytes = valueSerializer.serialize(value);
                                // Each value is prefixed with a four-byte length.
                                dataOut.writeInt(valueBytes.length);
                                dataOut.write(valueBytes);
                            }
                        }
                        dataOut.flush();
                    }
                    dataBytes = dataByteStream.toByteArray();
                }

                // Compute data checksums and write it before data
                messageDigest.update(dataBytes);
                // For SHA-1 this writes the length 20 followed by 20 digest bytes.
                partitionOut.writeInt(messageDigest.getDigestLength());
                partitionOut.write(messageDigest.digest());

                // Write serialized data length and bytes
                partitionOut.writeInt(dataBytes.length);
                partitionOut.write(dataBytes);

                partitionOut.flush();

                // Get partition real size
                partitionSize = partitionOut.size();
            }

            // Move temp partition to actual one
            Files.move(partitionTmpPath, partitionPath, StandardCopyOption.ATOMIC_MOVE);
        }

        return partitionSize;
    }

    private static final String createNewPartitionId()
    {
        return UUID.randomUUID().toString();
    }

}
