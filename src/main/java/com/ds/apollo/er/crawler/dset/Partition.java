package com.ds.apollo.er.crawler.dset;

import java.io.PrintStream;
import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * An in-memory data set partition.
 *
 * @param <ValueType>
 *            The values' type of which the {@link Partition} is composed.
 */
public class Partition<ValueType>
{

    /**
     * A textual representation of the partition:
     *
     * <pre>
     * Partition '61deb2e1-4b26-47aa-8777-bc930d540136' [type='myType', dataSetId='test']
     * ==========================================
     * Key1
     * ------------------------------------------
     *  Value1ofKey1
     *  Value2ofKey1
     *
     * Key2
     * ------------------------------------------
     *  Value1ofKey2
     *  Value2ofKey2
     *  Value3ofKey2
     * </pre>
     *
     * @param stream
     */
    public void dump(PrintStream stream)
    {
        // format adds no line break, so the separator is appended explicitly before the underline.
        stream.format("Partition '%s' [type='%s', dataSetId='%s']", getId(), getType(), getDataSetId());
        stream.append(System.lineSeparator());
        stream.println("==========================================");
        // Keys come out in the map's natural key order and each key's values in their set order,
        // because both are sorted collections.
        for (Map.Entry<String, SortedSet<ValueType>> entry : data.entrySet())
        {
            stream.format("%s", entry.getKey());
            stream.println();
            stream.println("------------------------------------------");
            for (ValueType value : entry.getValue())
            {
                // Each value is indented by one space and printed through its toString.
                stream.format(" %s", value);
                stream.println();
            }
            // A blank line closes every key block, including the last one.
            stream.println();
        }
    }

    /**
     * The partition's immutable and thread-safe header.
     */
    private final PartitionHeader header;

    /**
     * The partition immutable and thread-safe data, i.e. data values indexed by the
     * <ul>
     * <li>keys natural ordering.</li>
     * <li>values natural ordering.</li>
     * </ul>
     */
    private final SortedMap<String, SortedSet<ValueType>> data;

    /**
     * Build a new immutable and thread-safe {@link Partition} instance.
     *
     * @param header
     * @param data
     */
    public Partition(PartitionHeader header, SortedMap<String, SortedSet<ValueType>> data)
    {
        this.header = Objects.requireNonNull(header, "header");
        // The wrapper is a view: writes through this field throw, but later changes to the passed
        // map or its inner sets remain visible here.
        this.data = Collections.unmodifiableSortedMap(Objects.requireNonNull(data, "data"));
    }

    /**
     * Get the partition creation {@link Instant} timestamp.
     *
     * @return The partition creation {@link Instant} timestamp.
     */
    public Instant getCreationInstant()
    {
        return header.getCreationInstant();
    }

    /**
     * Get the partition's immutable data, i.e. data values indexed by their keys natural ordering.
     *
     * @return The partition's immutable data.
     */
    public SortedMap<String, SortedSet<ValueType>> getData()
    {
        // Returns the unmodifiable view itself; only the outer map rejects modification.
        return data;
    }

    /**
     * Get the {@link Partition}'s data set id.
     *
     * @return The {@link Partition}'s data set id.
     */
    public String getDataSetId()
    {
        return header.getDataSetId();
    }

    /**
     * Get the {@link Partition} id.
     *
     * @return The {@link Partition} id.
     */
    public String getId()
    {
        return header.getId();
    }

    /**
     * Get the partition meta data value for the meta data key <tt>key</tt>.
     *
     * @param key
     *            The partition meta data key for which we want to retrieve the value.
     * @return The partition meta data value for the meta data key <tt>key</tt>.
     */
    public String getMeta(String key)
    {
        // Yields null when the header has no entry for key.
        return header.getMeta(key);
    }

    /**
     * Get the {@link Partition} type.
     *
     * @return The {@link Partition} type.
     */
    public String getType()
    {
        return header.getType();
    }

}
