package com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An item of an index unit: its URI, its class (fully qualified name, {@code class} in JSON) and its attribute values,
 * the additional properties, written as the item's own JSON fields. An additional property is a string, a number, a
 * boolean, a {@code byte[]} (written as a base64 string) or a list of these; read back, a base64 string stays a string
 * and a list is a {@link List}.
 */
@JsonAdapter(Item.ItemTypeAdapter.class)
public class Item {

    static final String JSON_PROPERTY_URI = "uri";

    static final String JSON_PROPERTY_CLASS = "class";

    String uri;

    String propertyClass;

    Map<String, Object> additionalProperties;

    public Item() {
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getPropertyClass() {
        return propertyClass;
    }

    public void setPropertyClass(String propertyClass) {
        this.propertyClass = propertyClass;
    }

    public Item withUri(String uri) {
        this.uri = uri;
        return this;
    }

    public Item withPropertyClass(String propertyClass) {
        this.propertyClass = propertyClass;
        return this;
    }

    /**
     * Sets an attribute value of the item.
     * @param key the attribute name, neither {@code uri} nor {@code class}
     * @param value the value: a string, a number, a boolean, a {@code byte[]}, a list of these, or {@code null}
     * @return this item
     * @throws IllegalArgumentException if the key is {@code uri} or {@code class}, which the item's own fields use
     */
    public Item putAdditionalProperty(String key, Object value) {
        Objects.requireNonNull(key, "key");
        if (JSON_PROPERTY_URI.equals(key) || JSON_PROPERTY_CLASS.equals(key)) {
            throw new IllegalArgumentException("Item attribute name '" + key + "' is reserved [uri='" + uri + "']");
        }
        if (this.additionalProperties == null) {
            this.additionalProperties = new LinkedHashMap<>();
        }
        this.additionalProperties.put(key, value);
        return this;
    }

    /**
     * @return the attribute values, by attribute name, in the order they were put; never {@code null}
     */
    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties == null ? Collections.emptyMap() : Collections.unmodifiableMap(additionalProperties);
    }

    public Object getAdditionalProperty(String key) {
        return additionalProperties == null ? null : additionalProperties.get(key);
    }

    @Override
    public int hashCode() {
        return Objects.hash( this.uri, this.propertyClass, this.additionalProperties );
    }

    @Override
    public boolean equals(Object testObject) {
        if( this == testObject) {
            return true;
        }

        if( !(testObject instanceof Item) ) {
            return false;
        }

        final Item that = (Item) testObject;
        return Objects.equals( this.uri, that.uri) && Objects.equals( this.propertyClass, that.propertyClass) && Objects.equals( this.additionalProperties, that.additionalProperties);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Item{");
        builder.append("uri=");
        builder.append(this.uri);
        builder.append(", propertyClass=");
        builder.append(this.propertyClass);
        builder.append(", additionalProperties=");
        builder.append(this.additionalProperties);
        builder.append("}");
        return builder.toString();
    }

    /**
     * Writes an {@link Item} as one JSON object: {@code uri}, {@code class}, then each additional property.
     */
    public static final class ItemTypeAdapter extends TypeAdapter<Item> {

        public ItemTypeAdapter() {
        }

        @Override
        public void write(JsonWriter out, Item item) throws IOException {
            if (item == null) {
                out.nullValue();
                return;
            }
            out.beginObject();
            if (item.uri != null) {
                out.name(JSON_PROPERTY_URI).value(item.uri);
            }
            if (item.propertyClass != null) {
                out.name(JSON_PROPERTY_CLASS).value(item.propertyClass);
            }
            for (Map.Entry<String, Object> entry : item.getAdditionalProperties().entrySet()) {
                out.name(entry.getKey());
                writeValue(out, entry.getKey(), entry.getValue());
            }
            out.endObject();
        }

        @Override
        public Item read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            final JsonElement json = JsonParser.parseReader(in);
            if (!json.isJsonObject()) {
                throw new IOException("Expected a JSON object for an item");
            }
            final Item item = new Item();
            for (Map.Entry<String, JsonElement> member : ((JsonObject) json).entrySet()) {
                final JsonElement value = member.getValue();
                if (JSON_PROPERTY_URI.equals(member.getKey())) {
                    item.uri = value.isJsonNull() ? null : value.getAsString();
                } else if (JSON_PROPERTY_CLASS.equals(member.getKey())) {
                    item.propertyClass = value.isJsonNull() ? null : value.getAsString();
                } else {
                    item.putAdditionalProperty(member.getKey(), toValue(value));
                }
            }
            return item;
        }

        private static void writeValue(JsonWriter out, String key, Object value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else if (value instanceof String) {
                out.value((String) value);
            } else if (value instanceof byte[]) {
                out.value(Base64.getEncoder().encodeToString((byte[]) value));
            } else if (value instanceof Boolean) {
                out.value((Boolean) value);
            } else if (value instanceof Number) {
                out.value((Number) value);
            } else if (value instanceof Collection) {
                out.beginArray();
                for (Object element : (Collection<?>) value) {
                    writeValue(out, key, element);
                }
                out.endArray();
            } else {
                throw new IllegalArgumentException("Unsupported item attribute value type '" + value.getClass().getName() + "' [attribute='" + key + "']");
            }
        }

        private static Object toValue(JsonElement json) {
            if (json == null || json.isJsonNull()) {
                return null;
            }
            if (json.isJsonArray()) {
                final List<Object> values = new ArrayList<>();
                for (JsonElement element : (JsonArray) json) {
                    values.add(toValue(element));
                }
                return values;
            }
            if (json.isJsonPrimitive()) {
                final JsonPrimitive primitive = (JsonPrimitive) json;
                if (primitive.isBoolean()) {
                    return primitive.getAsBoolean();
                }
                if (primitive.isNumber()) {
                    return primitive.getAsNumber();
                }
                return primitive.getAsString();
            }
            return json.toString();
        }
    }
}
