/*
 * Builds the string keys, string values and CrawlError entries that describe a crawled record in a
 * data set partition. Keys join the kind's data-model package prefix and a type with '#'. Values
 * depend on the record kind: business objects and connections give id, external id and an
 * invalid-IOV/DOV flag, links give id and external id, admin kinds give their queryable identifier
 * and other kinds their plain id. The helpers are static and keep no state.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.data.AdminRecordHelper;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordHelper;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dset.CrawlError;
import com.google.common.base.Throwables;

import java.util.Objects;

public class DataSetHelper {

    /**
     * @param id         BO/CO identifier
     * @param externalId BO/CO formatted ID (see {@link RecordHelper#createExternalId(Record)})
     * @return entry value, formatted as {@code id#externalId#flag} where flag is "1" when the record has an invalid
     *         IOV or DOV and "0" otherwise
     */
    public static final String createDataSetPartitionEntryValueForBOOC(final String id,
                                                                       final String externalId,
                                                                       final boolean hasInvalidIOVOrDOV) {

        // Null arguments throw NullPointerException without a message; for id A1, externalId X and
        // a true flag the result is A1#X#1.
        Objects.requireNonNull(id);
        Objects.requireNonNull(externalId);

        return String.join("#", id, externalId,
                hasInvalidIOVOrDOV ? "1" : "0");
    }

    /**
     * @param id         Link identifier
     * @param externalId Link formatted id (see {@link RecordHelper#createExternalId(Record)})
     * @return entry value, formatted as {@code id#externalId}
     */
    public static final String createDataSetPartitionEntryValueForLink(final String id,
                                                                       final String externalId) {

        Objects.requireNonNull(id);
        Objects.requireNonNull(externalId);

        return String.join("#", id, externalId);
    }

    /**
     * Every kind gets the full stack trace of e as its message; business objects, connections and
     * links also carry their external id, admin kinds use their queryable identifier as id, and
     * other kinds use the record id, both of the latter with a null external id.
     */
    public static final CrawlError createDataSetPartitionEntryCrawlErrorValue(final Record record,
                                                                              final Exception e) {

        final String errMsg = Throwables.getStackTraceAsString(e);

        switch (record.getKind()) {
            case BUSINESS_OBJECT, CONNECTION:
                return new CrawlError(record.getId(), errMsg, RecordHelper.createExternalId(record));

            case LINK:
                return new CrawlError(record.getId(), errMsg, RecordHelper.createExternalId(record));
                
            default:
                if (record.getKind()
                        .isAdmin()) {
                    return new CrawlError(AdminRecordHelper.getQueryableIdentifier(record), errMsg, null);
                }

                return new CrawlError(record.getId(), errMsg, null);
        }
    }

    /**
     * Takes the type from the description, whereas the Record overload reads it from the record
     * itself.
     */
    public static final String createDataSetPartitionEntryStringKey(final RecordDescription recordDescr,
                                                                    final RecordKind kind) {

        return kind.getRecordDataModelPackagePrefix() + '#' + recordDescr.getType();
    }

    public static final String createDataSetPartitionEntryStringKey(final Record record) {

        String type = null;

        // Kinds with types need a non-empty type attribute and throw IllegalStateException
        // otherwise; kinds without types use their ER data-model class name, so every record of
        // such a kind shares one key.
        if (record.getKind()
                .hasTypes()) {
            type = record.getAttributeValue("type");

            if (type == null || type.isEmpty()) {
                throw new IllegalStateException(
                        "Type can't be null or empty for record of kind '" + record.getKind() + "'");
            }
        } else {
            type = record.getKind()
                    .getERDataModelClassName();
        }

        return record.getKind()
                .getRecordDataModelPackagePrefix() + '#' + type;
    }

    public static final String createDataSetPartitionEntryStringValue(final Record record) {

        switch (record.getKind()) {

            case BUSINESS_OBJECT, CONNECTION:
                // The flag starts true and is cleared only when both attributes equal false
                // ignoring case; a missing attribute counts as invalid, so hasinvalidiov=FALSE
                // with no hasinvaliddov still yields flag 1.
                boolean hasInvalidIOVorDOV = true;

                final String hasInvalidIOVAttrValue = record
                        .getAttributeValue("hasinvalidiov");
                final String hasInvalidDOVAttrValue = record
                        .getAttributeValue("hasinvaliddov");

                if (Boolean.FALSE.toString()
                        .equalsIgnoreCase(hasInvalidIOVAttrValue)
                        && Boolean.FALSE.toString()
                                .equalsIgnoreCase(hasInvalidDOVAttrValue)) {
                    hasInvalidIOVorDOV = false;
                }

                return createDataSetPartitionEntryValueForBOOC(record.getId(), RecordHelper.createExternalId(record),
                        hasInvalidIOVorDOV);

            case LINK:
                return createDataSetPartitionEntryValueForLink(record.getId(), RecordHelper.createExternalId(record));

            // Admin kinds are checked before falling back to the record id, the same choice made
            // for CrawlError entries.
            default:
                if (record.getKind()
                        .isAdmin()) {
                    return AdminRecordHelper.getQueryableIdentifier(record);
                }

                return record.getId();
        }
    }

    private DataSetHelper() {
        // Should not be instantiated
    }
}
