/*
 * Presents a partition header for display by pairing it with a date formatter, and computes the
 * key count and total value count once at construction. Getters otherwise read straight through to
 * the header. Equality and hashing depend only on the header. Ordering uses the formatted creation
 * date first and the partition id second.
 */
package com.ds.apollo.er.crawler.dset;

import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;

public class PartitionDetails implements Comparable<PartitionDetails>
{

    private final PartitionHeader partitionHeader;

    private final DateTimeFormatter dateTimeFormatter;

    private final int nbKeys;

    private final int nbValues;

    public PartitionDetails(PartitionHeader partitionHeader, DateTimeFormatter dateTimeFormatter)
    {
        this.partitionHeader = Objects.requireNonNull(partitionHeader, "partitionHeader");
        this.dateTimeFormatter = Objects.requireNonNull(dateTimeFormatter, "dateTimeFormatter");
        // Both counts come from the header's per-key counts, not from loaded data: for {a=2, b=3}
        // nbKeys is 2 and nbValues is 5.
        this.nbKeys = this.partitionHeader.getNbDataValuesPerKey().keySet().size();
        this.nbValues = this.partitionHeader.getNbDataValuesPerKey().values()
                .stream()
                .mapToInt(v -> v)
                .sum();
    }

    public String getDataSetId()
    {
        return partitionHeader.getDataSetId();
    }

    public String getId()
    {
        return partitionHeader.getId();
    }

    public CrawlDataSet.PartitionType getType()
    {
        // Scans every known partition type for one whose id equals the header's type string; an
        // unrecognised type throws with that string as the message.
        for (CrawlDataSet.PartitionType partitionType : CrawlDataSet.PartitionType.values())
        {
            if (partitionType.getId().equals(partitionHeader.getType()))
            {
                return partitionType;
            }
        }
        throw new UnsupportedOperationException(partitionHeader.getType());
    }

    public String getCreationDate()
    {
        return partitionHeader.getCreationDateTimeAsString(dateTimeFormatter);
    }

    public SortedMap<String, Integer> getNbDataValuesPerKey()
    {
        return partitionHeader.getNbDataValuesPerKey();
    }

    public String getDataChecksum()
    {
        return partitionHeader.getDataChecksum();
    }

    public Map<String, String> getMetas()
    {
        return partitionHeader.getMetas();
    }

    public int getNbKeys()
    {
        return nbKeys;
    }

    public int getNbValues()
    {
        return nbValues;
    }

    @Override
    public int hashCode()
    {
        // Hashes only the header, matching equals, so two details wrapping headers with the same
        // partition id collide and compare equal even with different formatters.
        return Objects.hash(partitionHeader);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (!(obj instanceof PartitionDetails))
        {
            return false;
        }
        PartitionDetails other = (PartitionDetails) obj;
        if (partitionHeader == null)
        {
            if (other.partitionHeader != null)
            {
                return false;
            }
        } else if (!partitionHeader.equals(other.partitionHeader))
        {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(PartitionDetails other)
    {
        // Compares the formatted text, so the order is chronological only when the formatter's
        // output sorts like time (for example an ISO-style pattern); equal dates fall back to id
        // order.
        int result = getCreationDate().compareTo(other.getCreationDate());
        if (result == 0)
        {
            result = getId().compareTo(other.getId());
        }
        return result;
    }

}
