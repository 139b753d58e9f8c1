/*
 * Derives the identifier used to query an admin record. It rejects any record whose kind is not
 * both admin and queryable, then picks the uuid for BRANCH, or the name prefixed by the owner when
 * one applies.
 */
package com.ds.apollo.er.crawler.data;

public class AdminRecordHelper
{

    private AdminRecordHelper()
    {
        // Do not instantiate
    }

    /**
     * Null or empty uuid or name counts as missing and raises a RuntimeException naming the record
     * id.
     */
    public static final String getQueryableIdentifier(Record record)
    {
        if (!record.getKind().isAdmin()) {
            throw new UnsupportedOperationException(record.getKind() + " is not admin");

        }
        if (!record.getKind().isQueryable()) {
            throw new UnsupportedOperationException(record.getKind() + " is not queryable");
        }
        switch (record.getKind()) {
            case BRANCH:
                String uuid = record.getAttributeValue("uuid");
                if (uuid != null && !uuid.isEmpty()) {
                    return uuid;
                }
                throw new RuntimeException("Missing uuid on record '" + record.getId() + "'");

            default:
                String name = record.getAttributeValue("name");
                if (name != null && !name.isEmpty()) {
                    // Owner 'A' and name 'B' give 'A.B'; a missing or empty owner falls back to
                    // 'B' alone.
                    if (record.getKind().hasOwner()) {
                        String owner = record.getAttributeValue("owner");
                        if (owner != null && !owner.isEmpty()) {
                            return owner + "." + name;
                        }
                    }
                    return name;
                }
                throw new RuntimeException("Missing name on record '" + record.getId() + "'");
        }
    }

}
