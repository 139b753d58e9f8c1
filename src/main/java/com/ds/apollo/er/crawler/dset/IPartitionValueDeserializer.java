package com.ds.apollo.er.crawler.dset;

/**
 * Deserializes the values read from a data set partition.
 *
 * @param <T>
 *            The values' type.
 * @see IPartitionValueSerializer
 */
public interface IPartitionValueDeserializer<T>
{

    /**
     * Deserializes a partition value.
     *
     * @param data
     *            The value's bytes, as produced by the matching {@link IPartitionValueSerializer}.
     * @return The value.
     */
    T deserialize(byte[] data);

}
