/*
 * Converts string partition values to and from UTF-8 bytes for both writing and reading; it holds
 * no state, so one instance can be shared.
 */
package com.ds.apollo.er.crawler.dset;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;

import java.nio.charset.StandardCharsets;

@ThreadSafe
class StringSerializer implements IPartitionValueDeserializer<String>, IPartitionValueSerializer<String>
{

    @Override
    public byte[] serialize(String value)
    {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String deserialize(byte[] data)
    {
        return new String(data, StandardCharsets.UTF_8);
    }

}
