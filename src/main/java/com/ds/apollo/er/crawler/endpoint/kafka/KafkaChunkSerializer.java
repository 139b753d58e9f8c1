/*
 * A Kafka serializer that writes each Chunk as its protobuf binary encoding; the topic is ignored,
 * and configure and close do nothing.
 */
package com.ds.apollo.er.crawler.endpoint.kafka;

import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Chunk;

import java.util.Map;

import org.apache.kafka.common.serialization.Serializer;

public class KafkaChunkSerializer implements Serializer<Chunk>
{
    @Override
    public void configure(Map<String, ?> configs, boolean isKey)
    {
    }

    @Override
    public byte[] serialize(String topic, Chunk chunk)
    {
        return chunk.toByteArray();
    }

    @Override
    public void close()
    {
    }
}
