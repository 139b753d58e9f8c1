/*
 * Converts objects to and from JSON with one Gson instance per mapper, wrapping Gson failures in
 * IOException. A type adapter factory handles the base classes keyed in POLYMORPHIC_TYPES: writing
 * goes through the adapter of the value's runtime class, while reading buffers the JSON into a
 * tree, picks the concrete class from its type member, then hands the tree to that class's
 * adapter. Declared types that are not keys fall through to Gson's own adapters.
 */
package com.ds.apollo.er.crawler.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON (de)serialization of plain objects through their fields. Unknown properties are ignored when reading.
 * <p>
 * Polymorphic types: each registered base class (see {@link #POLYMORPHIC_TYPES}) carries a <code>type</code> field
 * that the constructor of each concrete class sets to its simple class name. It is written like any other field; when
 * reading a value declared as the base class, the <code>type</code> member selects the class to create.
 */
public class ObjectMapper
{
    /**
     * Base class -> its concrete classes; the JSON type name of a class is its simple name. Gson meets these classes
     * in the Crawl API v2 model and in the crawl configuration.
     */
    private static final Map<Class<?>, List<Class<?>>> POLYMORPHIC_TYPES = Map.of(
            com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlStrategy.class, List.of(
                    com.ds.apollo.er.crawler.ext.crawler.service.v2.IncrementalCrawlStrategy.class,
                    com.ds.apollo.er.crawler.ext.crawler.service.v2.InitialCrawlStrategy.class,
                    com.ds.apollo.er.crawler.ext.crawler.service.v2.MaintenanceCrawlStrategy.class,
                    com.ds.apollo.er.crawler.ext.crawler.service.v2.ERInitialCrawlStrategy.class,
                    com.ds.apollo.er.crawler.ext.crawler.service.v2.ERMaintenanceCrawlStrategy.class),
            com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlStatus.class, List.of(
                    com.ds.apollo.er.crawler.ext.crawler.service.v2.ERInitialCrawlStatus.class,
                    com.ds.apollo.er.crawler.ext.crawler.service.v2.ERIncrementalCrawlStatus.class,
                    com.ds.apollo.er.crawler.ext.crawler.service.v2.ERMaintenanceCrawlStatus.class),
            com.ds.apollo.er.crawler.ext.crawler.service.v2.TenantStatus.class, List.of(
                    com.ds.apollo.er.crawler.ext.crawler.service.v2.TenantStatus.class,
                    com.ds.apollo.er.crawler.ext.crawler.service.v2.ERTenantStatus.class),
            com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CrawlEndPointConfiguration.class, List.of(
                    com.ds.apollo.er.crawler.ext.crawler.service.config.v2.VoidCrawlEndPointConfiguration.class,
                    com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CloudDFSCrawlEndPointConfiguration.class,
                    com.ds.apollo.er.crawler.ext.crawler.service.config.v2.CloudKafkaCrawlEndPointConfiguration.class,
                    com.ds.apollo.er.crawler.ext.crawler.service.config.v2.DFSCrawlEndPointConfiguration.class,
                    com.ds.apollo.er.crawler.ext.crawler.service.config.v2.KafkaCrawlEndPointConfiguration.class));

    /** Name of the JSON member holding the type name. */
    private static final String TYPE_MEMBER = "type";

    /**
     * Built once in the constructor and never replaced; a Gson instance can be shared between
     * threads.
     */
    private final Gson gson;

    /**
     * @param pretty true to indent the JSON written
     */
    public ObjectMapper(final boolean pretty)
    {
        // Without disableHtmlEscaping, Gson would write characters such as <, > and = as unicode
        // escapes; here they are written as they are.
        final GsonBuilder builder = new GsonBuilder().disableHtmlEscaping()
                .registerTypeAdapterFactory(new PolymorphicTypeAdapterFactory());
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
            // Gson reports write failures as runtime exceptions; wrapping them gives callers one
            // checked IOException carrying the value's class.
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
            // Only JsonParseException and its subclasses, such as syntax errors and those thrown
            // by the polymorphic adapter, become IOException; other runtime exceptions pass
            // through.
            throw new IOException("Failed to deserialize " + type.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * For a value declared as a registered base class: writes it with the adapter of its runtime class (which writes the
     * <code>type</code> field), and reads it as the class named by its <code>type</code> member.
     */
    private static final class PolymorphicTypeAdapterFactory implements TypeAdapterFactory
    {
        @Override
        public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> typeToken)
        {
            final Class<? super T> baseClass = typeToken.getRawType();
            // Lookup is by exact raw class: a field declared as a concrete subclass is not a key
            // and gets Gson's ordinary adapter.
            final List<Class<?>> concreteClasses = POLYMORPHIC_TYPES.get(baseClass);
            if (concreteClasses == null)
            {
                // Returning null tells Gson this factory does not handle the type, so Gson asks
                // the next factory.
                return null;
            }
            // Built on each create call; two listed classes with the same simple name would leave
            // only the last one reachable.
            final Map<String, Class<?>> classesByName = new HashMap<>();
            for (Class<?> concreteClass : concreteClasses)
            {
                classesByName.put(concreteClass.getSimpleName(), concreteClass);
            }
            // Passed to getDelegateAdapter so that Gson skips this factory; TenantStatus is both a
            // key and one of its own listed classes, so without skipping, its delegate would be
            // this adapter again and recurse.
            final TypeAdapterFactory self = this;
            final TypeAdapter<JsonElement> jsonElementAdapter = gson.getAdapter(JsonElement.class);
            return new TypeAdapter<T>()
            {
                @Override
                public void write(final JsonWriter out, final T value) throws IOException
                {
                    if (value == null)
                    {
                        out.nullValue();
                        return;
                    }
                    // Uses the runtime class rather than the declared base, so every field of the
                    // subclass is written, the type field included.
                    delegate(value.getClass()).write(out, value);
                }

                @Override
                public T read(final JsonReader in) throws IOException
                {
                    // The whole value is read into a tree first, so the type member is found
                    // wherever it sits among the object's members.
                    final JsonElement json = jsonElementAdapter.read(in);
                    if (json == null || json.isJsonNull())
                    {
                        return null;
                    }
                    if (!json.isJsonObject())
                    {
                        throw new JsonParseException("Expected a JSON object for " + baseClass.getSimpleName());
                    }
                    // For {"type":"ERTenantStatus"} read as TenantStatus this picks
                    // ERTenantStatus; a name not listed for this base fails with the list of
                    // accepted names.
                    final JsonElement typeName = ((JsonObject) json).get(TYPE_MEMBER);
                    Class<?> concreteClass = null;
                    if (typeName != null && typeName.isJsonPrimitive())
                    {
                        concreteClass = classesByName.get(typeName.getAsString());
                        if (concreteClass == null)
                        {
                            throw new JsonParseException("Unknown " + baseClass.getSimpleName() + " type '"
                                    + typeName.getAsString() + "', expected one of " + classesByName.keySet());
                        }
                    }
                    else if (!Modifier.isAbstract(baseClass.getModifiers()))
                    {
                        concreteClass = baseClass;
                    }
                    else
                    {
                        throw new JsonParseException("Missing '" + TYPE_MEMBER + "' of " + baseClass.getSimpleName()
                                + ", expected one of " + classesByName.keySet());
                    }
                    // The delegate builds the object from the buffered tree; the type member is
                    // read into the type field like any other member.
                    return delegate(concreteClass).fromJsonTree(json);
                }

                @SuppressWarnings("unchecked")
                private TypeAdapter<T> delegate(final Class<?> concreteClass)
                {
                    // The cast is unchecked because the chosen class is only known at run time to
                    // be the base or one of its listed classes.
                    return (TypeAdapter<T>) gson.getDelegateAdapter(self, TypeToken.get(concreteClass));
                }
            };
        }
    }
}
