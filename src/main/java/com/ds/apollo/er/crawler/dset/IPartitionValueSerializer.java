package com.ds.apollo.er.crawler.dset;

/**
 * Serializes the values written to a data set partition.
 *
 * @param <T>
 *            The values' type.
 * @see IPartitionValueDeserializer
 */
public interface IPartitionValueSerializer<T>
{

    /**
     * Serializes a partition value.
     *
     * @param value
     *            The value to serialize.
     * @return The value's bytes.
     */
    byte[] serialize(T value);

}
