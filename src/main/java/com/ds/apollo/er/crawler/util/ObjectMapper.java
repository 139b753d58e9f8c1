package com.ds.apollo.er.crawler.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * JSON (de)serialization of plain objects through their fields. Unknown properties are ignored when reading.
 */
public class ObjectMapper
{
    private final Gson gson;

    /**
     * @param pretty true to indent the JSON written
     */
    public ObjectMapper(final boolean pretty)
    {
        final GsonBuilder builder = new GsonBuilder().disableHtmlEscaping();
        if (pretty)
        {
            builder.setPrettyPrinting();
        }
        this.gson = builder.create();
    }

    public String serialize(final Object value) throws IOException
    {
        try
        {
            return this.gson.toJson(value);
        }
        catch (RuntimeException e)
        {
            throw new IOException("Failed to serialize " + value.getClass().getName() + ": " + e.getMessage(), e);
        }
    }

    public byte[] serializeAsBytes(final Object value) throws IOException
    {
        return serialize(value).getBytes(StandardCharsets.UTF_8);
    }

    public <T> T deserialize(final String json, final Class<T> type) throws IOException
    {
        try
        {
            return this.gson.fromJson(json, type);
        }
        catch (JsonParseException e)
        {
            throw new IOException("Failed to deserialize " + type.getName() + ": " + e.getMessage(), e);
        }
    }
}
