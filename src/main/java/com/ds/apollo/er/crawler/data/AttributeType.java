/*
 * Holds an immutable, serializable attribute description keyed by tenant, name and optional owner,
 * with a value type and a multivalued flag. Instances come only from the nested Builder, which
 * keeps its multivalued flag across build calls until recycle resets it. Equality and hashing look
 * only at tenant, name and owner, while ordering uses the owner-qualified name alone.
 */
package com.ds.apollo.er.crawler.data;

import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute;

import java.io.Serializable;
import java.util.Objects;

/**
 * An attribute type.
 *
 * Immutable.
 *
 */
@SuppressWarnings("boxing")
public class AttributeType implements Comparable<AttributeType>, Serializable
{
    /**
     * Reusable, but build does not reset multivalued, so call recycle before building an unrelated
     * type.
     */
    public static final class Builder {

        private boolean multivalued = false;

        public AttributeType build(String tenant, String name, String owner, ERCrawlerDataModelAttribute.Type type)
        {
            return new AttributeType(tenant, name, owner, type, multivalued);
        }

        public void recycle()
        {
            multivalued = false;
        }

        public Builder withMultivalued(boolean multivalued)
        {
            this.multivalued = multivalued;
            return this;
        }

    }

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String owner;

    private final String tenant;

    private final boolean multivalued;

    private final ERCrawlerDataModelAttribute.Type valueType;

    /**
     * Tenant, name and type must be non-null; an empty owner is stored as null, so owner '' and no
     * owner give equal instances.
     */
    private AttributeType(String tenant, String name, String owner, ERCrawlerDataModelAttribute.Type type, boolean multivalued)
    {
        this.tenant = Objects.requireNonNull(tenant, "tenant");
        this.name = Objects.requireNonNull(name, "name");
        this.owner = owner == null || owner.isEmpty() ? null : owner;
        this.valueType = Objects.requireNonNull(type, "type");
        this.multivalued = multivalued;
    }

    @Override
    public int compareTo(AttributeType o)
    {
        // Tenant plays no part in the ordering, so two types with the same qualified name but
        // different tenants compare as 0.
        return getFullyQualifiedName().compareTo(o.getFullyQualifiedName());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof AttributeType))
            return false;
        AttributeType other = (AttributeType) obj;
        // Value type and multivalued are not compared, and hashCode below leaves them out too.
        if (!name.equals(other.name))
            return false;
        if (owner == null) {
            if (other.owner != null)
                return false;
        } else if (!owner.equals(other.owner))
            return false;
        if (!tenant.equals(other.tenant))
            return false;
        return true;
    }

    public String getName()
    {
        return name;
    }

    public String getFullyQualifiedName()
    {
        // Owner 'sys' and name 'desc' give 'sys.desc'; with no owner the name is returned as is.
        return owner != null && !owner.isEmpty() ? owner + "." + name : name;
    }

    public String getOwner()
    {
        return owner;
    }

    public String getTenant()
    {
        return tenant;
    }

    public ERCrawlerDataModelAttribute.Type getValueType()
    {
        return valueType;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + name.hashCode();
        // A null owner hashes as 0, in step with equals treating null owners as equal to each
        // other.
        result = prime * result + (owner == null ? 0 : owner.hashCode());
        result = prime * result + tenant.hashCode();
        return result;
    }

    public boolean isMultivalued()
    {
        return multivalued;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("AttributeType [name='");
        sb.append(name);
        sb.append("', owner='");
        sb.append(owner);
        sb.append("', tenant='");
        sb.append(tenant);
        sb.append("', multivalued='");
        sb.append(multivalued);
        sb.append("']");
        return sb.toString();
    }

}
