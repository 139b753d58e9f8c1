package com.ds.apollo.er.crawler.dset;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;

/**
 * An immutable, thread-safe partition's header, containing all required fixed size metadata used while
 * serializing/deserializing data.
 */
public class PartitionHeader implements Comparable<PartitionHeader>
{

    /**
     * The data set id, immutable and thread-safe.
     */
    private final String dataSetId;

    /**
     * The partition id, immutable and thread-safe.
     */
    private final String id;

    /**
     * The partition type id, immutable and thread-safe.
     */
    private final String type;

    /**
     * The partition creation timestamp (Epoch in ms), immutable and thread-safe.
     */
    private final long creationTimestamp;

    /**
     * The partition data checksum as raw bytes, immutable and thread-safe.
     */
    private final byte[] dataChecksumBytes;

    /**
     * The map linking the data values' key (Strings) with each their corresponding data values count (Integers),
     * immutable and thread-safe.
     */
    private final SortedMap<String, Integer> nbDataValuesPerKey;

    /**
     * The map linking the meta-data keys (Strings) with their immutable and thread-safe associated data values.
     */
    private final Map<String, String> metas;

    /**
     * Build a new {@link PartitionHeader}.
     *
     * @param dataSetId
     *            The data set id, immutable and thread-safe.
     * @param id
     *            The partition id, immutable and thread-safe.
     * @param type
     *            The partition type id, immutable and thread-safe.
     * @param creationTimestamp
     *            The partition creation timestamp (Epoch in ms), immutable and thread-safe.
     * @param dataChecksumBytes
     *            The partition data checksum as raw bytes, immutable and thread-safe.
     * @param nbDataValuesPerKey
     *            The map linking the data values' key (Strings) with each their corresponding data values count (Integers),
     *            immutable and thread-safe.
     * @param metas
     *            The map linking the meta-data keys (Strings) immutable and thread-safe associated data values.
     */
    public PartitionHeader(String dataSetId, String id, String type, long creationTimestamp, byte[] dataChecksumBytes,
            SortedMap<String, Integer> nbDataValuesPerKey, Map<String, String> metas)
    {
        super();
        this.dataSetId = Objects.requireNonNull(dataSetId, "dataSetId");
        this.id = Objects.requireNonNull(id, "id");
        this.type = Objects.requireNonNull(type, "type");
        // Any long is accepted; it is read as epoch milliseconds.
        this.creationTimestamp = creationTimestamp;
        // The array is kept by reference and returned as-is by getDataChecksumBytes, so callers
        // must not modify it after passing it in.
        this.dataChecksumBytes = Objects.requireNonNull(dataChecksumBytes, "dataChecksumBytes");
        // Both maps are stored as unmodifiable views of the caller's maps.
        this.nbDataValuesPerKey = Collections.unmodifiableSortedMap(Objects.requireNonNull(nbDataValuesPerKey,
                "nbDataValuesPerKey"));
        this.metas = Collections.unmodifiableMap(Objects.requireNonNull(metas, "metas"));
    }

    /**
     * Compare this instance with another {@link PartitionHeader} instance.
     *
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    public int compareTo(PartitionHeader other)
    {
        // Explicit comparisons instead of subtracting the longs, which could overflow and flip the
        // sign.
        if (creationTimestamp > other.creationTimestamp)
        {
            return 1;
        } else if (creationTimestamp < other.creationTimestamp)
        {
            return -1;
        } else
        {
            // Equal timestamps fall back to the id, so two partitions created in the same
            // millisecond still sort in a fixed order.
            return id.compareTo(other.id);
        }
    }

    /**
     * Compare this instance with another {@link PartitionHeader} instance, i.e. they are equal if and only if they
     * both have the same {@link #getId()}.
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof PartitionHeader))
        {
            return false;
        }
        PartitionHeader other = (PartitionHeader) obj;
        // Equality uses only the id; type, timestamp, checksum, counts and metas are ignored.
        if (!id.equals(other.id))
        {
            return false;
        }
        return true;
    }

    /**
     * Gets the {@link String} representation of the partition's creation date and time.
     *
     * @param dateTimeFormatter
     *            The formatter to use to represent the partition's creation date and time.
     * @return The {@link String} representation of the partition's creation date and time.
     */
    public String getCreationDateTimeAsString(DateTimeFormatter dateTimeFormatter)
    {
        return dateTimeFormatter.format(getCreationInstant());
    }

    /**
     * Gets the partition's creation {@link Instant} object.
     *
     * @return The partition's creation {@link Instant} object.
     */
    public Instant getCreationInstant()
    {
        // Interprets the stored value as epoch milliseconds, for example 0 gives
        // 1970-01-01T00:00:00Z.
        return Instant.ofEpochMilli(getCreationTimestamp());
    }

    /**
     * Gets the partition's creation timestamp as a long value.
     *
     * @return The partition's creation timestamp as a long value.
     */
    public long getCreationTimestamp()
    {
        return creationTimestamp;
    }

    /**
     * Gets the data checksum as a hexadecimal String.
     *
     * @return The data checksum as a hexadecimal String.
     */
    public String getDataChecksum()
    {
        return StringUtils.bytesToHex(dataChecksumBytes);
    }

    /**
     * Get the {@link Partition}'s data set id.
     *
     * @return The {@link Partition}'s data set id.
     */
    public String getDataSetId()
    {
        return dataSetId;
    }

    /**
     * Get the {@link Partition}'s unique id.
     *
     * @return The {@link Partition}'s unique id.
     */
    public String getId()
    {
        return id;
    }

    /**
     * Get the {@link Map} of the meta-data keys (Strings) and their associated data values (Strings).
     *
     * @return The {@link Map} of the meta-data keys (Strings) and their associated data values (Strings).
     */
    public Map<String, String> getMetas()
    {
        return metas;
    }

    /**
     * Get the value of the meta-data linked to the key <code>key</code>.
     *
     * @return The value of the meta-data linked to the key <code>key</code>.
     */
    public String getMeta(String key)
    {
        // Returns null when key has no entry.
        return metas.get(key);
    }

    /**
     * Gets the total partition values count, i.e. the sum of all {@link #getNbDataValuesPerKey()} values.
     *
     * @return The total partition values count.
     */
    public int getNbDataValues()
    {
        // Recomputed on every call as an int sum, for example {a=2, b=3} gives 5.
        return nbDataValuesPerKey.values()
                .stream()
                .mapToInt(v -> v)
                .sum();
    }

    /**
     * Gets the {@link Map} linking the data values keys (index) with the corresponding data value count for each key.
     *
     * @return The {@link Map} linking the data values keys (index) with the corresponding data value count for each key.
     */
    public SortedMap<String, Integer> getNbDataValuesPerKey()
    {
        return nbDataValuesPerKey;
    }

    /**
     * Get the {@link Partition} type.
     *
     * @return the The {@link Partition} type.
     */
    public String getType()
    {
        return type;
    }

    /**
     * Hash this instance, i.e. the {@link #getId()} {@link String} hash-code.
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Depends on the id alone to stay consistent with equals: 31 * 1 + id.hashCode().
        result = prime * result + id.hashCode();
        return result;
    }

    /**
     * Package-private; hands out the stored array itself, not a copy.
     */
    byte[] getDataChecksumBytes()
    {
        return dataChecksumBytes;
    }

}
