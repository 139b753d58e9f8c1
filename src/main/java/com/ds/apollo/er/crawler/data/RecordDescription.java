/*
 * Describes a record by id and type, with an optional physical id, an ownership-vector flag, a
 * cache minimal instant and an iteration. Each shorter constructor ends up in the seven-argument
 * one, which passes id and type through Strings.requireNotNullOrEmpty and wraps the nullable
 * instant and iteration in Optional. Equality and hashing use the flag, id, type and cache
 * instant, leaving physical id and iteration out.
 */
package com.ds.apollo.er.crawler.data;

import com.ds.apollo.er.crawler.util.Strings;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

public class RecordDescription
{
    /**
     * Set to true by each constructor that does not take it as an argument.
     */
    protected final boolean hasInvalidOwnershipVectors;

    protected final String id;

    protected final Optional<Instant> optCacheMinimalInstant;

    protected final String physicalId;

    protected final String type;

    protected final Optional<Integer> optIteration;

    public RecordDescription(String id, String type)
    {
        this(id, type, null, true);
    }

    public RecordDescription(String id, String type, String physicalId)
    {
        this(id, type, physicalId, true);
    }

    public RecordDescription(String id, String type, String physicalId, boolean hasInvalidOwnershipVectors)
    {
        this(id, type, physicalId, hasInvalidOwnershipVectors, null, null, null);
    }

    public RecordDescription(String id, String type, String physicalId, boolean hasInvalidOwnershipVectors, String name,
                             Instant minimalInstant, Integer iteration)
    {
        super();
        this.id = Strings.requireNotNullOrEmpty(id, "recordId");
        this.type = Strings.requireNotNullOrEmpty(type, "recordType");
        this.physicalId = physicalId;
        this.hasInvalidOwnershipVectors = hasInvalidOwnershipVectors;
        // A null instant or iteration becomes Optional.empty, so the getters never return null.
        optCacheMinimalInstant = Optional.ofNullable(minimalInstant);
        optIteration = Optional.ofNullable(iteration);
    }

    /**
     * Leaves physicalId null and sets hasInvalidOwnershipVectors to true, like the two-argument
     * constructor.
     */
    public RecordDescription(String id, String type, String name, Instant minimalInstant, Integer iteration)
    {
        this(id, type, null, true, name, minimalInstant, iteration);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof RecordDescription))
            return false;
        RecordDescription other = (RecordDescription) obj;
        // Two descriptions that differ only in physicalId or iteration are equal, and hashCode
        // below uses the same four fields.
        return hasInvalidOwnershipVectors == other.hasInvalidOwnershipVectors && Objects.equals(id, other.id)
               && Objects.equals(optCacheMinimalInstant, other.optCacheMinimalInstant) && Objects.equals(type, other.type);
    }

    public Optional<Instant> getCacheMinimalInstant()
    {
        return optCacheMinimalInstant;
    }

    public String getId()
    {
        return id;
    }

    public Optional<Integer> getIteration()
    {
        return optIteration;
    }

    public String getPhysicalId()
    {
        return physicalId;
    }

    public String getType()
    {
        return type;
    }

    public boolean hasInvalidOwnershipVectors()
    {
        return hasInvalidOwnershipVectors;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(hasInvalidOwnershipVectors, id, optCacheMinimalInstant, type);
    }

    @Override
    public String toString()
    {
        // An absent instant or iteration is printed as null.
        return "RecordDescription [id='" + id + "', type='" + type

               + "', physicalId='" + physicalId + "', hasInvalidOwnershipVectors='" + hasInvalidOwnershipVectors
               + "', cacheMinimalInstant='" + optCacheMinimalInstant.orElse(null)
               + ", iteration='" + optIteration.orElse(null) + "']";
    }

}
