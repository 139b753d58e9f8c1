/*
 * Wraps one TenantDatabaseContext together with selectable definitions, and lazily creates native
 * select data loaders that fetch business-object and connection data in bulk. Up to three loaders
 * are kept: business objects with history, business objects without history, and connections. Each
 * is allocated on the first load that needs it and reused afterwards. Loading flattens the record
 * descriptions into an id/type array handed to the loader. close releases whichever loaders exist
 * and then closes the wrapped tenant context, so this object owns that context's lifetime and must
 * not be used after closing.
 */
package com.ds.apollo.er.crawler.db.tenant;

import com.ds.apollo.er.crawler.annotation.concurrent.NotThreadSafe;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.SelectableSet;
import com.ds.apollo.er.crawler.db.SelectableSets;
import com.matrixone.jdl.bosSelectDataLoader;
import com.matrixone.jdl.bosSelectObjectsDataSt;
import com.matrixone.jdl.bosSelectableMapSt;

import java.io.Closeable;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Objects;

@NotThreadSafe
public class TenantDatabaseLoadContext implements Closeable
{
    private final TenantDatabaseContext tenantDbContext;
    /**
     * Selectables per record kind; they decide which fields each loader is initialised with.
     */
    private final SelectableSets selectableSets;

    /**
     * Each loader stays null until the first load of its kind needs it, and close frees it and
     * sets it back to null.
     */
    private bosSelectDataLoader businessObjectsDataLoader = null;
    private bosSelectDataLoader businessObjectsWithoutHistoryDataLoader = null;
    private bosSelectDataLoader connectionsDataLoader = null;

    /**
     *
     * @param tenantDbContext to be used to instantiate the loaders
     * @param selectableSets loader selectables data
     * @throws NullPointerException if <code>tenantDbContext == null</code>
     * @throws NullPointerException if <code>selectableSets == null</code>
     */
    public TenantDatabaseLoadContext(TenantDatabaseContext tenantDbContext, SelectableSets selectableSets)
    {
        this.tenantDbContext = Objects.requireNonNull(tenantDbContext, "tenantDbContext");
        this.selectableSets = Objects.requireNonNull(selectableSets, "selectableSets");
    }

    @Override
    public void close() throws IOException
    {
        // Each loader is freed in two steps on the same session: first its iterator, then the
        // loader itself through the interface.
        try
        {
            if (this.businessObjectsDataLoader != null)
            {
                this.tenantDbContext.getDatabaseContext().getSession().freeIterator(this.businessObjectsDataLoader);
                this.tenantDbContext.getDatabaseContext()
                                    .getInterface()
                                    .freeSelectDataLoader(this.tenantDbContext.getDatabaseContext().getSession(),
                                                          this.businessObjectsDataLoader);
                // Nulling the field makes a repeated close skip this loader.
                this.businessObjectsDataLoader = null;
            }

            if (this.businessObjectsWithoutHistoryDataLoader != null)
            {
                this.tenantDbContext.getDatabaseContext()
                                    .getSession()
                                    .freeIterator(this.businessObjectsWithoutHistoryDataLoader);
                this.tenantDbContext.getDatabaseContext()
                                    .getInterface()
                                    .freeSelectDataLoader(this.tenantDbContext.getDatabaseContext().getSession(),
                                                          this.businessObjectsWithoutHistoryDataLoader);
                this.businessObjectsWithoutHistoryDataLoader = null;
            }

            if (this.connectionsDataLoader != null)
            {
                this.tenantDbContext.getDatabaseContext().getSession().freeIterator(this.connectionsDataLoader);
                this.tenantDbContext.getDatabaseContext()
                                    .getInterface()
                                    .freeSelectDataLoader(this.tenantDbContext.getDatabaseContext().getSession(),
                                                          this.connectionsDataLoader);
                this.connectionsDataLoader = null;
            }
        }
        catch (Exception e)
        {
            // A failure while freeing is rethrown as RuntimeException and leaves the method before
            // the tenant context is closed.
            throw new RuntimeException(e.getMessage(), e);
        }

        // Closing the tenant context pops user-agent privileges if they were pushed and closes the
        // underlying Context, so the context passed in must not be closed or reused elsewhere.
        this.tenantDbContext.close();
    }

    public TenantDatabaseContext getTenantDatabaseContext()
    {
        return this.tenantDbContext;
    }

    public SimpleDateFormat getDatabaseDateFormat()
    {
        return this.tenantDbContext.getDatabaseDateFormat();
    }

    public SelectableSet getSelectableSet(RecordKind recordKind)
    {
        return this.selectableSets.getSelectableSet(recordKind);
    }

    // @formatter:off
    /**
     * @param businessObjectsDescs the descriptions of the business objects to be loaded
     * @param lookAtHistory @see bosSelectDataLoader#init(boolean, bosSelectableMapSt[], boolean)
     *
     * @return a <code>bosSelectObjectsDataSt</code> instance holding the data loaded
     *
     * @throws Exception if an un-expected error occurs
     */
    // @formatter:on
    public bosSelectObjectsDataSt loadBusinessObjects(List<RecordDescription> businessObjectsDescs,
                                                      boolean lookAtHistory) throws Exception
    {
        // lookAtHistory chooses between the two business-object loaders and is also used, negated,
        // when building a new loader's selectables.
        return loadBusinessObjectsOrConnections(RecordKind.BUSINESS_OBJECT, businessObjectsDescs, lookAtHistory);
    }

    /**
     * The same that call <code>loadBusinessObjects(businessObjectsDescs,true)</code>.
     */
    public bosSelectObjectsDataSt loadBusinessObjects(List<RecordDescription> businessObjectsDescs) throws Exception
    {
        return loadBusinessObjects(businessObjectsDescs, true);
    }

    public bosSelectObjectsDataSt loadConnections(List<RecordDescription> connectionsDescs) throws Exception
    {
        // Connections always use a single loader, built with the history flag set to true.
        return loadBusinessObjectsOrConnections(RecordKind.CONNECTION, connectionsDescs, true);
    }

    // @formatter:off
    private bosSelectObjectsDataSt loadBusinessObjectsOrConnections(RecordKind recordKind,
                                                                    List<RecordDescription> descs,
                                                                    boolean lookAtHistory) throws Exception
    {
        /** @formatter:off */
        Objects.requireNonNull(recordKind, "kind");
        Objects.requireNonNull(descs, "descs");
        /** @formatter:on */

        bosSelectDataLoader dataLoader;
        // Picks the cached loader for the kind and history flag; a kind other than the two handled
        // is rejected before anything is allocated.
        switch (recordKind)
        {
            case BUSINESS_OBJECT:
                dataLoader = lookAtHistory ? this.businessObjectsDataLoader : this.businessObjectsWithoutHistoryDataLoader;
                break;

            case CONNECTION:
                dataLoader = this.connectionsDataLoader;
                break;

            default:
                throw new UnsupportedOperationException(recordKind.toString());
        }

        // First use of this slot: allocate a loader on the context's session and initialise it
        // with the kind's selectables.
        if (dataLoader == null)
        {
            SelectableSet selectables = this.selectableSets.getSelectableSet(recordKind);
            // A kind with no registered selectable set cannot build a loader, so loading fails
            // with RuntimeException.
            if (selectables == null)
            {
                throw new RuntimeException("No selectables available to load connections");
            }

            try
            {
                // @formatter:off
                dataLoader = this.tenantDbContext.getDatabaseContext()
                                                 .getInterface()
                                                 .allocSelectDataLoader(this.tenantDbContext.getDatabaseContext()
                                                                                            .getSession());
                // @formatter:on

                List<bosSelectableMapSt> selectableStructs = selectables.asBosSelectableMapStList(!lookAtHistory);
                // Passes true as the first argument only for business objects, and the selectables
                // as an array in list order.
                dataLoader.init(recordKind == RecordKind.BUSINESS_OBJECT,
                                selectableStructs.toArray(new bosSelectableMapSt[selectableStructs.size()]),
                                true);
            }
            catch (Exception e)
            {
                // Allocation and init failures are wrapped together; the loader is not stored, so
                // the next call for this slot tries again.
                throw new RuntimeException("Failed to initialize data loader: " + e.getMessage(), e);
            }

            // Stores the new loader in the slot chosen by the first switch, so later loads with
            // the same kind and history flag reuse it.
            switch (recordKind)
            {
                case BUSINESS_OBJECT:
                    if (lookAtHistory)
                    {
                        this.businessObjectsDataLoader = dataLoader;
                    }
                    else
                    {
                        this.businessObjectsWithoutHistoryDataLoader = dataLoader;
                    }
                    break;

                case CONNECTION:
                    this.connectionsDataLoader = dataLoader;
                    break;

                default:
                    throw new UnsupportedOperationException(recordKind.toString());
            }
        }

        // @formatter:off
        return dataLoader.load(convertDescs2DataLoaderInput(descs));
        // @formatter:on
    }
    // @formatter:on

    private static String[] convertDescs2DataLoaderInput(List<RecordDescription> descs)
    {
        // Two entries per description, id then type: descriptions A and B give [A.id, A.type,
        // B.id, B.type], and an empty list yields an empty array.
        String[] recordIdAndTypes = new String[descs.size() * 2];

        int index = 0;
        for (RecordDescription desc : descs)
        {
            recordIdAndTypes[index++] = desc.getId();
            recordIdAndTypes[index++] = desc.getType();
        }

        return recordIdAndTypes;
    }
}
