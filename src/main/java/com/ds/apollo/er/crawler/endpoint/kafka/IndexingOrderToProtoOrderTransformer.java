/*
 * Converts single record and data-model-class orders into protobuf Orders, and rejects
 * transactions and notifications with UnsupportedOperationException. Each conversion starts from
 * createProtoOrderBuilder, which sets the identifier, the operation and the SOURCE and ITEM_TYPE
 * parameters, and then attaches an Item. The item always carries the order identifier, plus either
 * a typed attribute set for records or serialized content for class definitions.
 * SerializationException raised while building an item is wrapped in a RuntimeException, because
 * visitor methods cannot throw it, and callers detect it through the cause.
 */
package com.ds.apollo.er.crawler.endpoint.kafka;

import com.ds.apollo.er.crawler.ERCrawlerBusConstants;
import com.ds.apollo.er.crawler.bus.DeleteDataModelClassOrder;
import com.ds.apollo.er.crawler.bus.DeleteRecordOrder;
import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.bus.IndexingOrderHelper;
import com.ds.apollo.er.crawler.bus.IndexingOrderVisitor;
import com.ds.apollo.er.crawler.bus.NotificationOrder;
import com.ds.apollo.er.crawler.bus.PutDataModelClassOrder;
import com.ds.apollo.er.crawler.bus.PutRecordOrder;
import com.ds.apollo.er.crawler.bus.SerializationException;
import com.ds.apollo.er.crawler.bus.TransactionOrder;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelHelper;
import com.ds.apollo.er.crawler.eco.ObjectMapper;
import com.ds.apollo.er.crawler.ext.datamodel.api.ClassDefinition;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Item;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Order;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Value;

import java.io.IOException;

class IndexingOrderToProtoOrderTransformer implements IndexingOrderVisitor<Void, Order>
{
    /**
     * One mapper shared by all instances and all calls, used for class-definition type names and
     * content.
     */
    private final static ObjectMapper OBJECT_MAPPER = new ObjectMapper(false);

    public IndexingOrderToProtoOrderTransformer()
    {
    }

    @Override
    public Order visit(DeleteRecordOrder order, Void v)
    {
        return transformToProtoOrder(order);
    }

    @Override
    public Order visit(PutRecordOrder order, Void v)
    {
        return transformToProtoOrder(order);
    }

    /**
     * Transactions must be expanded by the caller, which converts their sub-orders one at a time.
     */
    @Override
    public Order visit(TransactionOrder order, Void v)
    {
        throw new UnsupportedOperationException(order.getClass().getName());
    }

    @Override
    public Order visit(PutDataModelClassOrder order, Void v)
    {
        return transformToProtoOrder(order);
    }

    @Override
    public Order visit(DeleteDataModelClassOrder order, Void v)
    {
        return transformToProtoOrder(order);
    }

    @Override
    public Order visit(NotificationOrder order, Void v)
    {
        throw new UnsupportedOperationException(order.getClass().getName());
    }

    /**
     * The common start of every order built here. SOURCE is always the fixed constant, and the
     * item type is sent through its toString form.
     */
    public static final Order.Builder createProtoOrderBuilder(
        IIndexingOrder order, Order.Operation operation, ERCrawlerBusConstants.ItemType itemType)
    {
        final Order.Builder orderBuilder = Order.newBuilder();

        orderBuilder.setIdentifier(order.getIdentifier());

        orderBuilder.setOperation(operation);

        final Value.Builder sourceValueBuilder = Value.newBuilder();
        sourceValueBuilder.setString(ERCrawlerBusConstants.Order.SOURCE);
        orderBuilder.putParameters(ERCrawlerBusConstants.Order.ParameterName.SOURCE.getId(), sourceValueBuilder.build());

        final Value.Builder itemTypeValueBuilder = Value.newBuilder();
        itemTypeValueBuilder.setString(itemType.toString());
        orderBuilder.putParameters(ERCrawlerBusConstants.Order.ParameterName.ITEM_TYPE.getId(), itemTypeValueBuilder.build());

        return orderBuilder;
    }

    /**
     * A class delete carries an item with only the identifier, and no type or attributes.
     */
    public static final Order transformToProtoOrder(DeleteDataModelClassOrder order)
    {
        try
        {
            final Order.Builder orderBuilder = createProtoOrderBuilder(order, Order.Operation.DELETE, ERCrawlerBusConstants.ItemType.ER_DATA_MODEL_CLASS);
            orderBuilder.setItem(createProtoItemBuilder(order.getIdentifier()).build());
            return orderBuilder.build();
        }
        catch (SerializationException e)
        {
            // Wrapped so that the checked exception can leave a visitor method;
            // IndexingOrderProtoSerializerVisitor logs these instead of rethrowing them.
            throw new RuntimeException(e);
        }
    }

    public static final Order transformToProtoOrder(PutDataModelClassOrder order)
    {
        try
        {
            final Order.Builder orderBuilder = createProtoOrderBuilder(order, Order.Operation.PUT, ERCrawlerBusConstants.ItemType.ER_DATA_MODEL_CLASS);
            orderBuilder.setItem(transformToProtoItem(order.getIdentifier(), order.getClassDefinition()));
            return orderBuilder.build();
        }
        catch (SerializationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * The item gets the identifier, an optional "id" attribute and a "type" attribute naming the
     * ER data model class of the record's kind.
     */
    public static final Order transformToProtoOrder(DeleteRecordOrder order)
    {
        try
        {
            final Order.Builder orderBuilder =
                createProtoOrderBuilder(order, Order.Operation.DELETE, ERCrawlerBusConstants.ItemType.ER_DOCUMENT);

            final Item.Builder itemBuilder = createProtoItemBuilder(order.getIdentifier());

            // When the object id is null, the "id" attribute is left out and only the identifier
            // and type are sent.
            if (order.getRecordObjectId() != null)
            {
                final Value.Builder idBuilder = Value.newBuilder();
                idBuilder.setString(order.getRecordObjectId());
                itemBuilder.putAttributes("id", idBuilder.build());
            }

            final Value.Builder typeBuilder = Value.newBuilder();
            typeBuilder.setString(order.getRecordKind().getERDataModelClass().getFullyQualifiedName());
            itemBuilder.putAttributes("type", typeBuilder.build());

            orderBuilder.setItem(itemBuilder.build());

            return orderBuilder.build();
        }
        catch (SerializationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * The item is typed from the record's kind and filled with all of the record's attributes.
     */
    public static final Order transformToProtoOrder(PutRecordOrder order)
    {
        try
        {
            final Order.Builder orderBuilder = createProtoOrderBuilder(order, Order.Operation.PUT, ERCrawlerBusConstants.ItemType.ER_DOCUMENT);
            orderBuilder.setItem(transformToProtoItem(order.getIdentifier(), order.getRecord()));
            return orderBuilder.build();
        }
        catch (SerializationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * The type is package id + "." + sanitized class name. Kinds with types take the class name
     * from the record's "type" attribute, and other kinds use the kind's ER class name. For
     * example, package "p" with type "X" gives "p." followed by the sanitized "X".
     */
    private final static Item.Builder createProtoItemBuilder(String identifier, Record record)
        throws SerializationException
    {
        final Item.Builder itemBuilder = createProtoItemBuilder(identifier);

        final RecordKind recordKind = record.getKind();

        String packageId, className;

        if (recordKind.hasTypes())
        {
            className = record.getAttributeValue("type");
            // A missing or empty type fails serialization instead of producing a type with no
            // class part.
            if (className == null || className.isEmpty())
            {
                throw new SerializationException(
                    "Failed to serialize a record because no type is available [recordId='" + identifier + "']");
            }

            packageId = recordKind.getRecordDataModelPackage().getId();
        }
        else
        {
            className = recordKind.getERDataModelClassName();
            packageId = recordKind.getRecordDataModelPackage().getId();
        }

        final StringBuilder sb = new StringBuilder();
        sb.append(packageId).append(".").append(ERCrawlerDataModelHelper.sanitizeClassName(className));
        itemBuilder.setType(sb.toString());

        return itemBuilder;
    }

    private final static Item.Builder createProtoItemBuilder(String identifier)
        throws SerializationException
    {
        final Item.Builder itemBuilder = Item.newBuilder();

        // Checked for every item, so every order converted here needs a non-empty identifier, or
        // it fails with a SerializationException.
        if (identifier == null || identifier.isEmpty())
        {
            throw new SerializationException("Failed to serialize record without a valid identifier");
        }

        itemBuilder.setIdentifier(identifier);

        return itemBuilder;
    }

    private final static Item transformToProtoItem(String identifier, Record record)
        throws SerializationException
    {
        final Item.Builder itemBuilder = createProtoItemBuilder(identifier, record);

        // Attributes are copied through a ProtoValueSetter that writes into this builder, after
        // the type has already been set.
        IndexingOrderHelper.addAttributesToTarget(record, new ProtoValueSetter(itemBuilder));

        return itemBuilder.build();
    }

    private final static Item transformToProtoItem(String identifier, ClassDefinition classDefinition)
        throws SerializationException
    {
        final Item.Builder itemBuilder = createProtoItemBuilder(identifier);

        // The type is the mapper's serialized name for the definition's runtime class, not a
        // package-qualified name.
        itemBuilder.setType(OBJECT_MAPPER.getSerializedClassName(classDefinition.getClass()));

        final Value.Builder contentValueBuilder = Value.newBuilder();
        try
        {
            contentValueBuilder.setString(OBJECT_MAPPER.serialize(classDefinition));
        }
        catch (IOException e)
        {
            // The IOException is turned into a SerializationException so that it follows the same
            // wrap-and-log path as other item failures.
            throw new SerializationException(
                "Failed to serialize class definition '" + classDefinition.getName() + "': " + e.getMessage(), e);
        }
        itemBuilder.putAttributes(ERCrawlerBusConstants.Item.AttributeName.CONTENT.getId(), contentValueBuilder.build());

        return itemBuilder.build();
    }
}
