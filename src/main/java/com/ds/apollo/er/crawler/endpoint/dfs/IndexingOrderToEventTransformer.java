/*
 * Converts one non-transactional indexing order into one DFS event, with each event's action field
 * set to its own simple class name. Record puts become an AddOrReplaceItem carrying an Item built
 * by transformRecordToItem, and record deletes become a DeleteItem addressed by external id. Data
 * model class puts and deletes become AddOrReplaceClass and DeleteClass. Transaction and
 * notification orders are rejected, so callers must unpack or skip them first, as the event
 * serializer visitor does.
 */
package com.ds.apollo.er.crawler.endpoint.dfs;

import com.ds.apollo.er.crawler.bus.DeleteDataModelClassOrder;
import com.ds.apollo.er.crawler.bus.DeleteRecordOrder;
import com.ds.apollo.er.crawler.bus.IndexingOrderHelper;
import com.ds.apollo.er.crawler.bus.IndexingOrderVisitor;
import com.ds.apollo.er.crawler.bus.NotificationOrder;
import com.ds.apollo.er.crawler.bus.PutDataModelClassOrder;
import com.ds.apollo.er.crawler.bus.PutRecordOrder;
import com.ds.apollo.er.crawler.bus.SerializationException;
import com.ds.apollo.er.crawler.bus.TransactionOrder;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dfs.DataModelConverter;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelHelper;
import com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model.AddOrReplaceClass;
import com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model.AddOrReplaceItem;
import com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model.DeleteClass;
import com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model.DeleteItem;
import com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model.Event;
import com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model.Item;

class IndexingOrderToEventTransformer implements IndexingOrderVisitor<Void, Event> {
    
    /**
     * Transforms the given {@link PutRecordOrder} to a DFS {@link AddOrReplaceItem}.
     */
    @Override
    public Event visit(PutRecordOrder order, Void userContext) {
        AddOrReplaceItem orderItem = new AddOrReplaceItem();
        orderItem.setAction(AddOrReplaceItem.class.getSimpleName());
        // The Item's uri is the order identifier, not an id derived from the record.
        orderItem.setItem(transformRecordToItem(order.getIdentifier(), order.getRecord()));
        return orderItem;
    }
    
    /**
     * Transforms the given {@link DeleteRecordOrder} to a DFS {@link DeleteItem}.
     */
    @Override
    public Event visit(DeleteRecordOrder order, Void userContext) {
        DeleteItem orderItem = new DeleteItem();
        orderItem.setAction(DeleteItem.class.getSimpleName());
        // Only the external id is sent; the record kind is not part of the event.
        orderItem.setUri(order.getRecordExternalId());
        return orderItem;
    }

    /**
     * Transforms the given {@link PutDataModelClassOrder} to a DFS {@link AddOrReplaceClass}.
     */
    @Override
    public Event visit(PutDataModelClassOrder order, Void userContext) {
        AddOrReplaceClass orderItem = new AddOrReplaceClass();
        
        // DataModelConverter builds the DFS class definition from the class external id and the
        // crawler's class definition.
        orderItem.setClassDefinition(DataModelConverter.transformClassDefinitionToDataModelClassDefinition(
                order.getClassExternalId(), order.getClassDefinition()
                ));
        orderItem.setAction(AddOrReplaceClass.class.getSimpleName());
        return orderItem;
    }
    
    /**
     * Transforms the given {@link DeleteDataModelClassOrder} to a DFS {@link DeleteClass}.
     */
    @Override
    public Event visit(DeleteDataModelClassOrder order, Void userContext) {
        DeleteClass dmClassDeletion = new DeleteClass();
        dmClassDeletion.setAction(DeleteClass.class.getSimpleName());
        
        // The class external id goes into the propertyClass field, the same field Item uses for
        // its class name.
        dmClassDeletion.setPropertyClass(order.getClassExternalId());
        return dmClassDeletion;
    }
    
    /**
     * @throws UnsupportedOperationException The {@link TransactionOrder} is not supported.
     */
    @Override
    public Event visit(TransactionOrder order, Void userContext) {
        // A transaction has to be expanded by the caller; nothing here recurses into its
        // sub-orders.
        throw new UnsupportedOperationException(order.getClass().getName());
    }
    
    /**
     * @throws UnsupportedOperationException The {@link NotificationOrder} is not supported.
     */
    @Override
    public Event visit(NotificationOrder order, Void userContext) {
        throw new UnsupportedOperationException(order.getClass().getName());
    }
    

    /**
     * Builds an Item whose uri is localId and whose class name is the record kind's data model
     * package id, a dot, and a sanitized class name. The record's attributes become the Item's
     * additional properties.
     */
    protected static final Item transformRecordToItem(String localId, Record record) {
        Item orderObject = new Item();
        orderObject.setUri(localId);
        
        String objectClassName;
        String packageId;
        RecordKind recordKind = record.getKind();
        // Kinds with types take the class from the record's type attribute, so two records of one
        // kind can map to different classes; all other records of a kind share that kind's ER data
        // model class name.
        if (recordKind.hasTypes()) {
            // The type is read from the type attribute of the record
            objectClassName = record.getAttributeValue("type");
            if (objectClassName == null || objectClassName.isEmpty()) {
                // A null or empty type cannot form a class name; this exception has no cause, so
                // the transaction serializer rethrows it instead of skipping the record.
                throw new IllegalStateException("Failed to serialize a record because no type is available [" +
                        "uri='" + localId + "']"
                        );
            }
            packageId = recordKind.getRecordDataModelPackage().getId();
        } else {
            // The type equals the name of DM class
            objectClassName = recordKind.getERDataModelClassName();
            packageId = recordKind.getRecordDataModelPackage().getId();
        }
        // For package id P and class name N, the result is P, a dot, then N after sanitizing; only
        // the class part is sanitized.
        orderObject.setPropertyClass(packageId + "." + ERCrawlerDataModelHelper.sanitizeClassName(objectClassName));
        
        // Add content to the object order item
        try {
            // Attributes are written through ItemValueSetter into the Item's additional
            // properties.
            IndexingOrderHelper.addAttributesToTarget(record, new ItemValueSetter(orderObject));
        } catch (SerializationException e) {
            // Wrapping keeps the SerializationException as the cause, which is how the transaction
            // serializer recognizes and skips a failed record.
            throw new IllegalStateException(e);
        }
        return orderObject;
    }
    
}
