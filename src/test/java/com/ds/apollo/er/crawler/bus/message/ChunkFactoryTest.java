/*
 * Checks that ChunkFactory cuts a protobuf indexing message into numbered chunks which, after a
 * round trip through KafkaChunkSerializer, join back into the same message, and that a chunk size
 * of zero is refused. Both tests share one message: a delete order serialized by
 * IndexingOrderProtoSerializer, built again for each test instance.
 */
package com.ds.apollo.er.crawler.bus.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ds.apollo.er.crawler.bus.DeleteRecordOrder;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.endpoint.kafka.IndexingOrderProtoSerializer;
import com.ds.apollo.er.crawler.endpoint.kafka.KafkaChunkSerializer;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Chunk;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Message;
import com.google.protobuf.ByteString;

class ChunkFactoryTest
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ChunkFactoryTest.class);

    /**
     * The serialized size of this delete order must stay above twice the chunk size used below, so
     * at least three chunks are made.
     */
    private final Message message = new IndexingOrderProtoSerializer()
        .serialize(new DeleteRecordOrder("PID-D1", RecordKind.BUSINESS_OBJECT, "T1", "2.1", "tx-1"));

    /**
     * Above the chunk size a message is cut into numbered chunks that, written by the Kafka serializer and read back in
     * order, give the message again; below it, the message is one chunk.
     */
    @Test
    void chunksWrittenForKafkaReassembleIntoTheMessage() throws Exception
    {
        final int chunkSize = 40;
        final int size = this.message.getSerializedSize();
        // The guard makes the test fail openly if the message ever shrinks, instead of quietly
        // checking only one or two chunks.
        assertTrue(size > 2 * chunkSize, "message size: " + size);

        final List<Chunk> chunks = writeAndRead(ChunkFactory.chunk(LOGGER, this.message, chunkSize));

        // The expected count is the size divided by the chunk size, rounded up: a 100-byte message
        // with chunks of 40 gives (100 + 39) / 40 = 3 chunks, the last one holding 20 bytes.
        assertEquals((size + chunkSize - 1) / chunkSize, chunks.size());
        ByteString content = ByteString.EMPTY;
        for (int i = 0; i < chunks.size(); i++)
        {
            final Chunk chunk = chunks.get(i);
            assertEquals(i, chunk.getChunkId());
            assertEquals(this.message.getIdentifier(), chunk.getIdentifier());
            assertEquals(chunks.size(), chunk.getNbChunks());
            // Joining the payloads in chunk id order must rebuild the serialized bytes exactly, so
            // the parse below gives back an equal message.
            content = content.concat(chunk.getSerializedMessage());
        }
        assertEquals(this.message, Message.parseFrom(content));

        // The overload without a size is expected to keep this message in a single chunk.
        final List<Chunk> single = writeAndRead(ChunkFactory.chunk(LOGGER, this.message));
        assertEquals(1, single.size());
        assertEquals(1, single.get(0).getNbChunks());
        assertEquals(this.message, Message.parseFrom(single.get(0).getSerializedMessage()));
    }

    @Test
    void chunkSizeMustBePositive()
    {
        assertThrows(IllegalArgumentException.class, () -> ChunkFactory.chunk(LOGGER, this.message, 0));
    }

    /**
     * The chunks as a consumer gets them: serialized one by one, read back, put in chunk id order.
     */
    private static List<Chunk> writeAndRead(List<Chunk> chunks) throws Exception
    {
        try (KafkaChunkSerializer serializer = new KafkaChunkSerializer())
        {
            final List<byte[]> records = chunks.stream()
                .map(chunk -> serializer.serialize("indexing", chunk))
                .collect(Collectors.toList());
            final List<Chunk> read = new ArrayList<>();
            // Reading the records last to first makes them arrive out of order; only the sort by
            // chunk id restores the order, so the joined result depends on the ids and not on
            // arrival order.
            for (int i = records.size() - 1; i >= 0; i--)
            {
                read.add(Chunk.parseFrom(records.get(i)));
            }
            read.sort(Comparator.comparingInt(Chunk::getChunkId));
            return read;
        }
    }
}
