/*
 * Publishes indexing orders to one Kafka topic: each order is serialized with a per-thread
 * serializer, split into chunks by ChunkFactory, and each chunk is sent as its own record with its
 * own callback. The callbacks of one order share a counter, so only the final successful chunk
 * registers the order's transactions as sent, counts the order and notifies listeners. A count of
 * consecutive send failures is kept across all orders and reset by any success. Once it reaches
 * the limit, the endpoint is marked not reachable and the producer is closed. The producer is
 * either supplied by the caller or built by KafkaProducerFactory from server addresses.
 */
package com.ds.apollo.er.crawler.endpoint.kafka;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;
import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.bus.TransactionOrder;
import com.ds.apollo.er.crawler.bus.message.ChunkFactory;
import com.ds.apollo.er.crawler.db.event.TransactionStatusManager;
import com.ds.apollo.er.crawler.endpoint.AbstractCrawlEndPoint;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPointEventListener;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPointStats;
import com.ds.apollo.er.crawler.endpoint.MutableCrawlEndPointStats;
import com.ds.apollo.er.crawler.endpoint.SentTransactionRegistrant;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Chunk;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Message;
import com.ds.apollo.er.crawler.util.Strings;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.errors.RetriableException;

@ThreadSafe
public class KafkaCrawlEndPoint extends AbstractCrawlEndPoint {

	/**
	 * Handles the result of one chunk send; one instance is created per chunk, while the counter
	 * it holds is shared by every chunk of the same order.
	 */
	private final class IndexingOrderChunkSendCallback implements Callback {

		private final IIndexingOrder indexingOrder;

		private final int chunkId;

		private final int totalChunks;

		/**
		 * Counts successful completions only, so a failed chunk never moves it and the order is
		 * then never reported as sent.
		 */
		private final AtomicInteger sentChunksCounter;

		/**
		 * Stays null when no status manager is given, in which case a completed order is counted
		 * and announced but no transaction is registered.
		 */
		private final SentTransactionRegistrant sentTransactionRegistrant;

		public IndexingOrderChunkSendCallback(IIndexingOrder indexingOrder, int chunkId, int totalChunks,
				AtomicInteger sentChunksCounter, TransactionStatusManager statusManager) {
			this.indexingOrder = Objects.requireNonNull(indexingOrder, "indexingOrder");
			this.chunkId = chunkId;
			this.totalChunks = totalChunks;
			this.sentChunksCounter = Objects.requireNonNull(sentChunksCounter, "sentChunksCounter");

			if (statusManager != null) {
				this.sentTransactionRegistrant = new SentTransactionRegistrant(logger, statusManager);
			} else {
				this.sentTransactionRegistrant = null;
			}
		}

		@Override
		public void onCompletion(RecordMetadata metadata, Exception exception) {
			if (exception != null) {
				// The count is shared by all orders and reset only by a success, so 49 failures
				// followed by one success start again from zero.
				int consecutiveSendExceptions = endPointStats.addConsecutiveSendExceptionsAndGet(1);

				String errorSeverity = null;
				if (exception instanceof RetriableException) {
					errorSeverity = "retriable";
				} else {
					errorSeverity = "fatal";
				}

				logger.error(
						"A {} error happened while sending indexing order chunk '{}/{}': '{}' [consecutiveSendExceptions='{}']",
						errorSeverity, chunkId + 1, totalChunks, exception.getMessage(), consecutiveSendExceptions,
						exception);

				// A listener that throws is logged and skipped, so the remaining listeners are
				// still notified.
				for (ICrawlEndPointEventListener listener : eventListeners) {
					try {
						listener.onIndexingOrderChunkSendFailure(indexingOrder, exception);
					} catch (Exception e) {
						logger.error("An error happened while notifiying event listener of send failure: '"
								+ e.getMessage() + "'", e);
					}
				}

				// With a limit of 50, the fiftieth failure in a row closes the producer, and any
				// later failures keep the count at or above the limit.
				if (consecutiveSendExceptions >= MAX_CONSECUTIVE_SEND_ERRORS) {
					logger.error("Reached '{}' consecutive send errors, closing Kafka producer",
							MAX_CONSECUTIVE_SEND_ERRORS);
					setAsNotReachable();
					// A zero timeout makes close return without waiting for pending sends; this
					// code runs on the producer's own I/O thread, which cannot wait for itself.
					producer.close(Duration.ofMillis(0));
				}
			} else {
				endPointStats.setConsecutiveSendExceptions(0);

				if (logger.isTraceEnabled()) {
					logger.trace("Indexing order chunk '{}/{}' sent successfully '{}' "
							+ "[topic='{}', partition='{}', offset='{}', timestamp='{}']", chunkId + 1, totalChunks,
							indexingOrder.toString(), metadata.topic(), metadata.partition(), metadata.offset(),
							metadata.timestamp());
				}

                // If last chunk, mark transaction as sent and notify event listeners
				if (sentChunksCounter.incrementAndGet() == totalChunks) {
                    // The test is on the number of completions, not on chunkId, so with 3 chunks
                    // completing in the order 2, 0, 1 it is the completion of chunk 1 that reaches
                    // 3 and runs this block.
                    if (sentTransactionRegistrant != null) {
						indexingOrder.accept(sentTransactionRegistrant);
					}
                    endPointStats.addSentOrders(1);
                    for (ICrawlEndPointEventListener listener : eventListeners) {
                        try {
                            listener.onIndexingOrderSent(indexingOrder);
                        } catch (Exception e) {
                            logger.error("An error happened while notifiying event listener of send success: '" + e.getMessage() + "'", e);
                        }
                    }
				}

				// Recorded for every successful chunk, so an order's sent bytes are the sum of its
				// chunks' serialized sizes.
				endPointStats.addSentBytes(metadata.serializedValueSize());
			}
		}
	};

	/**
	 * Gives each calling thread its own serializer instance, so concurrent sends never share one.
	 */
	private static final ThreadLocal<IndexingOrderProtoSerializer> LOCAL_INDEXING_ORDER_SERIALIZER =
			new ThreadLocal<IndexingOrderProtoSerializer>() {
				@Override
				protected IndexingOrderProtoSerializer initialValue() {
					return new IndexingOrderProtoSerializer();
				}
			};

	private static final int MAX_CONSECUTIVE_SEND_ERRORS = 50;
	private final Producer<String, IndexingProto.Chunk> producer;
	private final String topic;
	private final List<String> kafkaServersAddresses;
	/**
	 * Shared by every callback of this endpoint and returned directly by getStats.
	 */
	private final MutableCrawlEndPointStats endPointStats = new MutableCrawlEndPointStats();

	public KafkaCrawlEndPoint(Producer<String, IndexingProto.Chunk> producer, String topic) {
		this.producer = Objects.requireNonNull(producer, "producer");
		this.topic = Strings.requireNotNullOrEmpty(topic, "topic");

		// Null marks an endpoint built around a supplied producer; getKafkaServersAddresses then
		// returns an empty Optional and toDebugString leaves the addresses out.
		this.kafkaServersAddresses = null;
	}

	/**
	 * @param producerId a unique identifier for this producer
	 * @param kafkaServersAddresses must not be null or empty
	 * @param topic must not be null or empty
	 */
	public KafkaCrawlEndPoint(String producerId, List<String> kafkaServersAddresses,
			Map<String, String> additionalKafkaConfiguration, String topic) {
		Strings.requireNotNullOrEmpty(producerId, "producerId");
		if (kafkaServersAddresses == null || kafkaServersAddresses.isEmpty()) {
			throw new RuntimeException("Kafka servers addresses can't be null or empty");
		}
		this.kafkaServersAddresses = kafkaServersAddresses;
		this.topic = Strings.requireNotNullOrEmpty(topic, "topic");

		// The addresses are checked here before the factory receives them; producerId is only
		// checked for null or empty and is then passed on as given.
		this.producer = KafkaProducerFactory.create(producerId, kafkaServersAddresses, additionalKafkaConfiguration);
	}

	@Override
	public String toDebugString() {
		StringBuilder string = new StringBuilder();

		string.append(getClass().getSimpleName());
		string.append(" [topic='");
		string.append(topic);
		string.append("'");
		// Example output with two servers: KafkaCrawlEndPoint [topic='t',
		// kafkaServersAddresses='a:9092,b:9092'].
		if (this.kafkaServersAddresses != null && this.kafkaServersAddresses.size() > 0) {
			string.append(", kafkaServersAddresses='");
			string.append(this.kafkaServersAddresses.stream().collect(Collectors.joining(",")));
			string.append("'");
		}
		string.append("]");

		return string.toString();
	}

	@Override
	public void flush() {
		producer.flush();
	}

	@Override
	protected void sendIndexingOrder(IIndexingOrder indexingOrder,
			TransactionStatusManager transactionStatusManager) {
		// Stays null when serialization throws; the exception is logged rather than rethrown, and
		// the null selects the branch that registers the transactions.
		Message serializedOrder = null;
		try {
			serializedOrder = LOCAL_INDEXING_ORDER_SERIALIZER.get().serialize(indexingOrder);
		} catch (RuntimeException e) {
			logger.error("Failed to serialize order {{}{}{}}", System.lineSeparator(), indexingOrder.toString(),
					System.lineSeparator(), e);
		}

		if (serializedOrder != null) {
			// An order whose serialized identifier is null or empty is dropped after a warning,
			// and unlike a serialization failure its transactions are not registered as sent.
			if (serializedOrder.getIdentifier() == null || serializedOrder.getIdentifier().equals("")) {
				logger.warn("Serialized order won't be sent and will be ignored, no identifier set: '{}'",
						serializedOrder);
			} else {
				if (logger.isTraceEnabled()) {
					logger.trace("Serialized order '{}':{}{}", indexingOrder.getIdentifier(), System.lineSeparator(),
							serializedOrder.toString());
				}

				// Chunking happens only after the identifier check, so dropped orders never
				// produce chunks.
				List<Chunk> chunks = ChunkFactory.chunk(logger, serializedOrder);

				sendSerializedIndexingOrderChunks(indexingOrder, chunks, transactionStatusManager);
			}
		} else {
            // so that we don't let transactions lingering when we cant serialize
			if (transactionStatusManager != null && indexingOrder instanceof TransactionOrder) {
				((TransactionOrder) indexingOrder).getPhysicalTransactionsIds()
						.forEach(physicalTransactionId -> transactionStatusManager.registerSentTransaction(indexingOrder.getTenant(), physicalTransactionId)
                );
			}
		}
	}

	protected void sendSerializedIndexingOrderChunks(IIndexingOrder indexingOrder, List<Chunk> chunks,
			TransactionStatusManager transactionStatusManager) {
		// One counter per order, created before any send so that every chunk callback sees the
		// same instance.
		AtomicInteger sentChunksCounter = new AtomicInteger(0);
		for (Chunk chunk : chunks) {
			ProducerRecord<String, Chunk> record;
			// Keying by transaction id keeps all chunks of one transaction in the same partition
			// under the default partitioner, whereas unkeyed records may be spread across
			// partitions.
			if (indexingOrder.getTransactionId() != null) {
				record = new ProducerRecord<>(topic, indexingOrder.getTransactionId(), chunk);
			} else {
				record = new ProducerRecord<>(topic, chunk);
			}
			// Sends are asynchronous; this method returns once the records are handed to the
			// producer, and results arrive later through the callbacks.
			producer.send(record,
					new IndexingOrderChunkSendCallback(indexingOrder, chunk.getChunkId(), chunk.getNbChunks(),
							sentChunksCounter, transactionStatusManager));
		}
	}

	@Override
	protected void onClose() {
		// Unlike the failure path, this close has no timeout, so it waits for records that are
		// still pending.
		producer.close();
	}

	@Override
	public ICrawlEndPointStats getStats() {
		return endPointStats;
	}

	public Optional<List<String>> getKafkaServersAddresses() {
		return Optional.ofNullable(this.kafkaServersAddresses);
	}

	public String getTopic() {
		return topic;
	}
}
