/*
 * Runs one query described by a QueryContext and writes an identifier for each result into data
 * set partitions, then logs how many entries were found. The constructor wraps the context in a
 * QueryTask whose result handler is the nested IdQueryResultHandler; _call runs that task, which
 * passes result pages to the handler's callbacks. Each callback takes a PartitionWriter from the
 * PartitionWriterTLCache at the start of a page and writes one value per result under a key of the
 * form prefix + "#" + type or data model class. Business objects and connections also carry an
 * invalid-vector flag, and when ENABLE_CSL is set their links go to the links package too.
 */
package com.ds.apollo.er.crawler.db;

import static java.util.Objects.requireNonNull;

import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.DataSetHelper;
import com.ds.apollo.er.crawler.data.AdminRecordHelper;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordHelper;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.query.IQueryTaskResultHandler;
import com.ds.apollo.er.crawler.db.query.QueryContext;
import com.ds.apollo.er.crawler.db.query.QueryTask;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModel.Package;
import com.ds.apollo.er.crawler.dset.PartitionWriter;
import com.ds.apollo.er.crawler.dset.PartitionWriterTLCache;
import com.ds.apollo.er.crawler.util.MDCAwareCallable;
import com.ds.apollo.er.crawler.util.Strings;

import java.io.IOException;
import java.util.List;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.ContentID;
import matrix.db.PathWithSelect;
import matrix.db.RelationshipWithSelect;

import org.slf4j.Logger;

public class BuildDataSetFromQueryTask extends MDCAwareCallable<Long> {

    /**
     * ==========================================================================
     * INNER TYPES
     * ==========================================================================
     */

    private static final class IdQueryResultHandler implements IQueryTaskResultHandler {

        /**
         * Shared by every callback of this handler; each page fetches its writer from here instead
         * of holding one in a field.
         */
        private final PartitionWriterTLCache<String> partitionWritersCache;

        public IdQueryResultHandler(PartitionWriterTLCache<String> partitionWritersCache) {
            this.partitionWritersCache = requireNonNull(partitionWritersCache, "partitionWritersCache");
        }

        /**
         * The total is not used here; _call logs the value returned by queryTask.call() instead.
         */
        @Override
        public void onEnd(long queryResultCount) {
        }

        @Override
        public void onNewBusinessObjectResultPage(List<BusinessObjectWithSelect> bows) {
            // Fetched once per page and reused for every row and link in it.
            final PartitionWriter partitionWriter = partitionWritersCache.get();

            for (BusinessObjectWithSelect bow : bows) {
                final String uuid = bow.getSelectData("id");
                final String idPhysical = bow.getSelectData("physicalid");
                final String type = bow.getSelectData("type");

                final String hasInvalidIov = bow.getSelectData("hasinvalidiov");
                final String hasInvalidDov = bow.getSelectData("hasinvaliddov");
                // The flag is false only when both selects read exactly "false", ignoring case;
                // null or any other text counts as invalid, for example iov "FALSE" with dov null
                // gives true.
                final boolean hasInvalidObjectVectors = !(Boolean.FALSE.toString().equalsIgnoreCase(hasInvalidIov)
                        && Boolean.FALSE.toString().equalsIgnoreCase(hasInvalidDov));

                // This is the BO/C:
                try {
                    partitionWriter.write(Package.ER_BUSINESS_OBJECTS.getPrefix() + "#" + type,
                            DataSetHelper.createDataSetPartitionEntryValueForBOOC(uuid, idPhysical, hasInvalidObjectVectors));
                } catch (IOException e) {
                    // These overrides declare no checked exceptions, so a write failure becomes a
                    // RuntimeException and stops processing of the rest of the page.
                    throw new RuntimeException(e);
                }

                // Let's save also links
                if (CrawlerVariable.BooleanVariable.ENABLE_CSL.getValue()) {
                    List<String> linkIDs = bow.getSelectDataList("links.link.id");
                    List<String> linkTypes = bow.getSelectDataList("links.link.type");
                    // Links are written only when both lists exist, are non-empty and have equal
                    // length, paired by index; for example ids [L1, L2] with types [T1, T2] give
                    // two writes, while lists of lengths 2 and 1 give none.
                    if ((linkIDs != null) && (linkTypes != null) && (linkIDs.size() > 0) && (linkTypes.size() == linkIDs.size())) {
                        String linkID;
                        String linkType;

                        for (int i = 0; i < linkIDs.size(); i++) {
                            linkID = linkIDs.get(i);
                            linkType = linkTypes.get(i);

                            try {
                                // The partition key uses the link's type, and the external id
                                // combines the owner's physical id with the link id.
                                partitionWriter.write(Package.ER_LINKS.getPrefix() + "#" + linkType,
                                        DataSetHelper.createDataSetPartitionEntryValueForLink(linkID, RecordHelper.createLinkExternalId(idPhysical, linkID)));
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onNewConnectionResultPage(List<RelationshipWithSelect> rws) {
            // Follows the business-object handler row for row, but writes under the connections
            // package and uses the connection's own physical id for its links.
            final PartitionWriter partitionWriter = partitionWritersCache.get();

            for (RelationshipWithSelect rw : rws) {
                final String id = rw.getSelectData("id");
                final String type = rw.getSelectData("type");
                final String physicalID = rw.getSelectData("physicalid");
                final String hasInvalidIov = rw.getSelectData("hasinvalidiov");
                final String hasInvalidDov = rw.getSelectData("hasinvaliddov");
                final boolean hasInvalidObjectVectors = !(Boolean.FALSE.toString().equalsIgnoreCase(hasInvalidIov)
                        && Boolean.FALSE.toString().equalsIgnoreCase(hasInvalidDov));

                try {
                    partitionWriter.write(Package.ER_CONNECTIONS.getPrefix() + "#" + type,
                            DataSetHelper.createDataSetPartitionEntryValueForBOOC(id, physicalID, hasInvalidObjectVectors));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

                // Let's save also links
                if (CrawlerVariable.BooleanVariable.ENABLE_CSL.getValue()) {
                    List<String> linkIDs = rw.getSelectDataList("links.link.id");
                    List<String> linkTypes = rw.getSelectDataList("links.link.type");
                    if ((linkIDs != null) && (linkTypes != null) && (linkIDs.size() > 0) && (linkTypes.size() == linkIDs.size())) {
                        String linkID;
                        String linkType;

                        for (int i = 0; i < linkIDs.size(); i++) {
                            linkID = linkIDs.get(i);
                            linkType = linkTypes.get(i);

                            try {
                                partitionWriter.write(Package.ER_LINKS.getPrefix() + "#" + linkType,
                                        DataSetHelper.createDataSetPartitionEntryValueForLink(linkID, RecordHelper.createLinkExternalId(physicalID, linkID)));
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onNewPathResultPage(List<PathWithSelect> paws) {
            final PartitionWriter partitionWriter = partitionWritersCache.get();

            for (PathWithSelect paw : paws) {
                final String uuid = paw.getSelectData("id");
                final String type = paw.getSelectData("type");

                try {
                    // Paths store only their id under their type, with no vector flag and no
                    // links.
                    partitionWriter.write(Package.ER_PATHS.getPrefix() + "#" + type, uuid);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public void onNewAdminResultPage(RecordKind erAdminKind, List<Record> adminRecords) {
            final PartitionWriter partitionWriter = partitionWritersCache.get();

            for (Record record : adminRecords) {
                // The key uses the data model class of each record's own kind, not the erAdminKind
                // argument.
                final String erDataModelClass = record.getKind().getERDataModelClassName();
                final String value = AdminRecordHelper.getQueryableIdentifier(record);

                try {
                    partitionWriter.write(Package.ER.getPrefix() + "#" + erDataModelClass, value);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public void onNewSearchIndexConfigResultPage(List<Record> searchIndexRecords) {
            final PartitionWriter partitionWriter = partitionWritersCache.get();

            for (Record record : searchIndexRecords) {
                // Every search index record goes under the SEARCHINDEX_CONFIG class, with its "id"
                // attribute as the value.
                final String erDataModelClass = RecordKind.SEARCHINDEX_CONFIG.getERDataModelClassName();
                final String value = record.getAttributeValue("id");

                try {
                    partitionWriter.write(Package.ER.getPrefix() + "#" + erDataModelClass, value);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public void onNewBusinessObjectContentIdResultPage(List<ContentID> contentIDs) {
            // The three content-ID callbacks share one helper and differ only in the kind that
            // picks the data model class.
            onNewContentIdResultPage(contentIDs, RecordKind.BUSINESS_OBJECT_CONTENT);
        }

        @Override
        public void onNewConnectionContentIdResultPage(List<ContentID> contentIDs) {
            onNewContentIdResultPage(contentIDs, RecordKind.CONNECTION_CONTENT);
        }

        @Override
        public void onNewPathContentIdResultPage(List<ContentID> contentIDs) {
            onNewContentIdResultPage(contentIDs, RecordKind.PATH_CONTENT);
        }

        private void onNewContentIdResultPage(List<ContentID> contentIDs, RecordKind kind) {
            final PartitionWriter partitionWriter = partitionWritersCache.get();

            for (ContentID contentID : contentIDs) {
                final String erDataModelClass = kind.getERDataModelClassName();
                // Only the content ID string is stored, under the ER package key for that kind.
                final String value = contentID.getContentID();

                try {
                    partitionWriter.write(Package.ER.getPrefix() + "#" + erDataModelClass, value);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

    }

    /**
     * ==========================================================================
     * INSTANCE VARIABLES
     * ==========================================================================
     */

    private final Logger logger;
    /**
     * Kept only to build the log label in _call; the query itself runs from the QueryTask.
     */
    private final QueryContext queryContext;

    private final QueryTask queryTask;

    /**
     * ==========================================================================
     * CONSTRUCTORS
     * ==========================================================================
     */

    public BuildDataSetFromQueryTask(Logger logger, ITenantDatabaseContextsProvider tenantDbContextsProvider, QueryContext queryContext,
            PartitionWriterTLCache<String> partitionWritersCache) {
        this.logger = requireNonNull(logger, "logger");
        this.queryContext = requireNonNull(queryContext, "queryContext");
        requireNonNull(tenantDbContextsProvider, "tenantDbContextsProvider");

        final IdQueryResultHandler handler = new IdQueryResultHandler(partitionWritersCache);
        // The handler is bound to the task here, so each instance runs exactly one query and
        // writes through one cache.
        this.queryTask = new QueryTask(logger, tenantDbContextsProvider, queryContext, handler);
    }

    /**
     * ==========================================================================
     * METHODS
     * ==========================================================================
     */

    @Override
    public Long _call() throws Exception {
        // The elapsed time covers the whole query, including every partition write done by the
        // callbacks.
        long start = System.nanoTime();

        final Long count = queryTask.call();

        final StringBuilder sb = new StringBuilder();
        sb.append(queryContext.getRecordKind().toString());

        // The label is the kind's text, followed by "<pattern>" when a type pattern is set.
        if (queryContext.getTypePattern() != null) {
            sb.append("<").append(queryContext.getTypePattern()).append(">");
        }

        // A positive count is logged at info with the elapsed time; a null or zero count is logged
        // at info for admin kinds and only at debug for all others.
        if ((count != null) && (count.longValue() > 0)) {
            logger.info("Discovered '{}' entries of kind '{}' in '{}'", count.longValue(), sb.toString(), Strings.nanosecondsToString(System.nanoTime() - start));
        } else if (queryContext.getRecordKind().isAdmin()) {
            logger.info("No entries of kind '{}'", sb.toString());
        } else if (logger.isDebugEnabled()) {
            logger.debug("No entries of kind '{}'", sb.toString());
        }

        // Returned as QueryTask produced it, so it may be null.
        return count;
    }

}
