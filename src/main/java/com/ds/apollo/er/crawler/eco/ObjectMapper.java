package com.ds.apollo.er.crawler.eco;

import java.io.IOException;
import java.util.Objects;

/**
 * JSON serialization of the data model objects ({@code ext.datamodel.api}) sent to the index, with the name under which
 * their class is known to the reader.
 * <p>
 * The JSON is that of {@link com.ds.apollo.er.crawler.util.ObjectMapper}; the serialized class name follows its
 * convention for polymorphic types: the simple name of the class, as in the objects' {@code type} field.
 */
public class ObjectMapper
{
    private final com.ds.apollo.er.crawler.util.ObjectMapper jsonObjectMapper;

    /**
     * @param pretty true to indent the JSON written
     */
    public ObjectMapper(final boolean pretty)
    {
        this.jsonObjectMapper = new com.ds.apollo.er.crawler.util.ObjectMapper(pretty);
    }

    /**
     * @return the name under which the objects of the given class are serialized: its simple name, such as
     *         {@code ClassDefinition}
     * @throws IllegalArgumentException if the class has no name (anonymous class)
     */
    public String getSerializedClassName(final Class<?> type)
    {
        Objects.requireNonNull(type, "type");
        final String name = type.getSimpleName();
        if (name.isEmpty())
        {
            throw new IllegalArgumentException("Anonymous class " + type.getName() + " has no serialized class name");
        }
        return name;
    }

    public String serialize(final Object value) throws IOException
    {
        return this.jsonObjectMapper.serialize(value);
    }
}
