/*
 * Builds the Kafka producer used by the crawl endpoint. It merges caller-supplied properties after
 * checking each key against the known producer configuration names. It then overrides the
 * bootstrap servers, client id, retries, acks and serializers with fixed values. The chunks are
 * written with a custom value serializer.
 */
package com.ds.apollo.er.crawler.endpoint.kafka;

import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Chunk;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class KafkaProducerFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(KafkaProducerFactory.class);

	private KafkaProducerFactory() {
	}

	public static final Producer<String, Chunk> create(String producerId, List<String> kafkaServersAddresses,
			Map<String, String> additionalKafkaConfiguration) {
		Properties configuration = new Properties();
		if (additionalKafkaConfiguration != null) {
			for (String key : additionalKafkaConfiguration.keySet()) {
				// Any key that is not a known producer property, such as a misspelled name, aborts
				// creation before a producer is built.
				if (ProducerConfig.configNames().contains(key) == false) {
					throw new IllegalArgumentException("Invalid or unsupported Kafka producer property '" + key + "'");
				}
			}

			// These entries go in first, so the puts below replace any caller value for the same
			// keys.
			configuration.putAll(additionalKafkaConfiguration);
		}

		// Addresses are joined with commas, so a list holding a:9092 and b:9092 becomes
		// a:9092,b:9092.
		configuration.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaServersAddresses.stream()
				.collect(Collectors.joining(",")));

		String kafkaProducerId = "er-crawler_" + producerId;

		configuration.put(ProducerConfig.CLIENT_ID_CONFIG, kafkaProducerId);

		// The maximum retry count lets the client retry retriable errors until its own delivery
		// timeout ends the send.
		configuration.put(ProducerConfig.RETRIES_CONFIG, Integer.MAX_VALUE);
		// An acks value of -1 is the same as all: a send succeeds only once every in-sync replica
		// has the record.
		configuration.put(ProducerConfig.ACKS_CONFIG, "-1");

		try {
			configuration.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG,
					Class.forName(StringSerializer.class.getName()));
			configuration.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG,
					Class.forName(KafkaChunkSerializer.class.getName()));
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Failed to load Kafka Producer serializers", e);
		}

		KafkaProducer<String, Chunk> producer = new KafkaProducer<>(configuration);

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Created Kafka Producer, configuration: {}", createKafkaProducerPropertiesDebugString(configuration));
		}

		return producer;
	}

	/**
	 * Writes one tab-indented key='value' pair per line, each pair preceded by a line separator.
	 */
	private final static String createKafkaProducerPropertiesDebugString(Properties properties) {
		StringBuilder string = new StringBuilder();
		for (Entry<Object, Object> entry : properties.entrySet()) {
			string.append(System.lineSeparator());
			string.append("\t");
			string.append(entry.getKey());
			string.append("='");
			string.append(entry.getValue());
			string.append("'");
		}

		return string.toString();
	}

}
