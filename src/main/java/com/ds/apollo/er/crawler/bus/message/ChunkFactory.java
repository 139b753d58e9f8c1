/*
 * Splits a protobuf Message into one or more Chunk messages. Concatenating their
 * serialized_message pieces in chunkId order rebuilds the message's full serialized bytes. The
 * two-argument form delegates with a fixed byte limit. The three-argument form either wraps the
 * whole payload in a single chunk or cuts it into consecutive slices, each tagged with the shared
 * identifier, its zero-based index and the total count.
 */
package com.ds.apollo.er.crawler.bus.message;

import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Chunk;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Message;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class ChunkFactory {

  public static List<Chunk> chunk(final Logger logger, final Message message) {
    // The limit applies to the serialized bytes of the whole Message, not to any single field.
    return chunk(logger, message, 999000);
  }

  /**
   * Chunk the input message.
   * 
   * @param logger
   *          {@link Logger} for this method
   * @param message
   * @param chunkMaxSizeInBytes
   * @return a {@link List} of {@link Chunk}, empty list is never returned
   */
  public static List<Chunk> chunk(final Logger logger, final Message message,
      final int chunkMaxSizeInBytes) {
    // Rejecting zero or negative limits keeps the ceiling division below from dividing by zero and
    // the slicing loop from never advancing.
    if (chunkMaxSizeInBytes <= 0) {
      throw new IllegalArgumentException("chunkMaxSizeInBytes MUST BE greater than 0");
    }
    final List<Chunk> chunks = new ArrayList<Chunk>();
    final Chunk.Builder chunkBuilder = Chunk.newBuilder();

    final String messageIdentifier = message.getIdentifier();
    final ByteString messageContent = message.toByteString();

    if (logger.isTraceEnabled()) {
      logger.trace("Chunk Message '{}' [size='{}']", messageIdentifier,
          Strings.bytesToString(messageContent.size()));
    }

    // Check if bytes array has the maximum size for this chunk
    if (messageContent.size() < chunkMaxSizeInBytes) {
      // Only sizes strictly below the limit take this branch. A message of exactly
      // chunkMaxSizeInBytes bytes goes to the else branch, which still yields one chunk with
      // nbChunks 1. An empty message lands here and still gives one chunk, so the list is never
      // empty.
      logger.trace("Message size is less than chunk max value, create only one chunk");

      chunkBuilder.setIdentifier(messageIdentifier);
      chunkBuilder.setSerializedMessage(messageContent);
      chunkBuilder.setChunkId(0);
      chunkBuilder.setNbChunks(1);

      chunks.add(chunkBuilder.build());
    } else {
      // Item type and identifier are used only for the log line below and stay "unknown" when the
      // message carries no SimpleOrder item.
      String payloadItemType = "unknown";
      String payloadItemIdentifier = "unknown";
      // - search info on the payload item embedded into SimpleOrder if supported
      if (message.hasSimpleOrder() && message.getSimpleOrder().hasItem()) {
        payloadItemType = message.getSimpleOrder().getItem().getType();
        payloadItemIdentifier = message.getSimpleOrder().getItem().getIdentifier();
      }
      logger
          .info(
              "Message size for item id : '{}' and type : '{}' is higher than chunk max value, create several chunks [size='{}', chunkMaxSize='{}']",
              payloadItemIdentifier, payloadItemType,
              Strings.bytesToString(messageContent.size()),
              Strings.bytesToString(chunkMaxSizeInBytes));

      final int messageSize = messageContent.size();
      int chunkBegin = 0;
      int chunkEnd = 0;
      int chunkCounter = 0;
      // Ceiling division: 2500 bytes with a 1000 limit gives 2 + 1 = 3 chunks, while 2000 bytes
      // gives exactly 2.
      final int chunksCount = messageSize / chunkMaxSizeInBytes
          + (messageSize % chunkMaxSizeInBytes == 0 ? 0 : 1);
      // Each pass takes the slice [chunkBegin, chunkEnd) and then moves chunkBegin to chunkEnd.
      // With 2500 bytes and a 1000 limit the slices are 0-1000, 1000-2000 and 2000-2500, the last
      // one clamped to the message size.
      while (chunkBegin < messageSize) {
        // Compute substring end value
        chunkEnd = chunkBegin + chunkMaxSizeInBytes;

        if (chunkEnd > messageSize) {
          chunkEnd = messageSize;
        }

        chunkBuilder.setIdentifier(messageIdentifier);
        chunkBuilder.setChunkId(chunkCounter);
        chunkBuilder.setNbChunks(chunksCount);
        chunkBuilder.setSerializedMessage(messageContent.substring(chunkBegin, chunkEnd));
        chunks.add(chunkBuilder.build());
        // Resets the reused builder so no field of one chunk carries into the next, although all
        // four fields are set again on every pass.
        chunkBuilder.clear();
        chunkBegin = chunkEnd;
        chunkCounter++;
      }
    }
    return chunks;
  }

  /**
   * Prevent to instantiate this class, utility class only.
   */
  private ChunkFactory() {
  }
}
