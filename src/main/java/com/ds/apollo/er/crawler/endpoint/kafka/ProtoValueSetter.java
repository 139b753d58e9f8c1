/*
 * Copies crawled attribute values into a protobuf Item builder, turning each Java value into a
 * typed Value message. Lists are wrapped as a Value that holds a ValueList. Values of unsupported
 * types are rejected with an exception.
 */
package com.ds.apollo.er.crawler.endpoint.kafka;

import com.ds.apollo.er.crawler.bus.IValueSetter;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Item.Builder;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Value;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.ValueList;
import com.google.protobuf.ByteString;

import java.util.List;
import java.util.Objects;

class ProtoValueSetter implements IValueSetter {

	private final Builder target;

	public ProtoValueSetter(Builder target) {
		this.target = Objects.requireNonNull(target, "target");
	}

	@Override
	public void setValue(String key, Object value) {
		// Protobuf map puts replace an existing entry, so setting the same key twice keeps only
		// the last value.
		target.putAttributes(key, transformValueToProtoValue(value));
	}

	@Override
	public void setValueList(String key, List<Object> values) {
		ValueList.Builder protoList = ValueList.newBuilder();

		// An empty list still produces an attribute, holding an empty ValueList; an unsupported
		// element throws and leaves this key unset.
		for (Object value : values) {
			protoList.addValues(transformValueToProtoValue(value));
		}

		Value.Builder protoValue = Value.newBuilder();
		protoValue.setList(protoList.build());

		target.putAttributes(key, protoValue.build());
	}

	private final static IndexingProto.Value transformValueToProtoValue(Object value) {
		IndexingProto.Value.Builder builder = IndexingProto.Value.newBuilder();

		// Types are matched in this order; both ByteString and byte[] map to the bytes field, with
		// the array copied into a new ByteString.
		if (value instanceof String) {
			builder.setString((String) value);
		} else if (value instanceof ByteString) {
			builder.setBytes((ByteString) value);
		} else if (value instanceof Boolean) {
			builder.setBoolean((Boolean) value);
		} else if (value instanceof Integer) {
			builder.setInteger((Integer) value);
		} else if (value instanceof Long) {
			builder.setLong((Long) value);
		} else if (value instanceof Double) {
			builder.setDouble((Double) value);
		} else if (value instanceof Float) {
			builder.setFloat((Float) value);
		} else if (value instanceof byte[]) {
			builder.setBytes(ByteString.copyFrom((byte[]) value));
		} else {
			// A Short, for example, ends up here; a null value also falls through and fails with a
			// NullPointerException on toString instead.
			throw new UnsupportedOperationException(
					"Unsupported object type '" + value.toString() + "'");
		}

		return builder.build();
	}

}
