/*
 * Converts indexing orders into protobuf Messages, and stamps each one with an identifier from the
 * generator held by the visitor. Record and data-model-class orders become a message holding one
 * simple order, built by IndexingOrderToProtoOrderTransformer. Notifications are mapped field by
 * field into a Notification with its context and task. For a transaction, a nested visitor first
 * walks the sub-orders and collects, by record kind, the external ids of records whose kind has
 * dependents. Those ids become delete-by-query orders, which are placed ahead of the sub-orders'
 * own converted orders. A conversion failure whose cause is a SerializationException is logged and
 * the item dropped, while any other runtime failure propagates.
 */
package com.ds.apollo.er.crawler.endpoint.kafka;

import com.ds.apollo.er.crawler.ERCrawlerBusConstants;
import com.ds.apollo.er.crawler.bus.DeleteDataModelClassOrder;
import com.ds.apollo.er.crawler.bus.DeleteRecordOrder;
import com.ds.apollo.er.crawler.bus.DependentRecordQueryHelper;
import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.bus.IndexingOrderVisitor;
import com.ds.apollo.er.crawler.bus.MessageIdGenerator;
import com.ds.apollo.er.crawler.bus.NotificationOrder;
import com.ds.apollo.er.crawler.bus.PutDataModelClassOrder;
import com.ds.apollo.er.crawler.bus.PutRecordOrder;
import com.ds.apollo.er.crawler.bus.SerializationException;
import com.ds.apollo.er.crawler.bus.TransactionOrder;
import com.ds.apollo.er.crawler.data.RecordHelper;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.BranchIterationClass;
import com.ds.apollo.er.crawler.dm.FileClass;
import com.ds.apollo.er.crawler.dm.InterfaceClass;
import com.ds.apollo.er.crawler.dm.LinkClass;
import com.ds.apollo.er.crawler.dm.PathClass;
import com.ds.apollo.er.crawler.dm.PolicyStateClass;
import com.ds.apollo.er.crawler.dm.PolicyStateUserAccessClass;
import com.ds.apollo.er.crawler.dm.PropertyClass;
import com.ds.apollo.er.crawler.dm.UnitClass;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Context;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Kind;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Message;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Notification;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Order;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Task;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Transaction;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Value;
import com.google.common.collect.Lists;
import com.google.protobuf.Timestamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class IndexingOrderProtoSerializerVisitor implements IndexingOrderVisitor<Void, Message>
{
    /**
     * Used only to report conversion failures that are swallowed instead of rethrown.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(IndexingOrderProtoSerializerVisitor.class);

    /**
     * Maximum number of ids in one delete-by-query predicate. For example, 250 ids of one kind are
     * cut into 100, 100 and 50, and each slice produces its own full set of dependent deletes. For
     * BUSINESS_OBJECT that is 3 slices times 4 classes, so 12 orders.
     */
    private final static int DELETE_BY_QUERY_PARTITION_SIZE = 100;

    /**
     * The transformer instance has no fields, so one is shared by every visit, both for simple
     * orders and for each sub-order of a transaction.
     */
    private final IndexingOrderToProtoOrderTransformer indexingOrderToProtoOrderTransformer;

    private final MessageIdGenerator msgIdGenerator;

    /**
     * Holds no fields. The map it fills is created fresh in each transaction visit, so ids never
     * leak from one transaction into the next.
     */
    private final GroupTransactionRecordWithDepsExtIdByKind groupTransRecordWithDepsExtIdByKind;

    /**
     * A null generator fails here with a NullPointerException naming "msgIdGenerator", not later
     * at the first visit.
     */
    public IndexingOrderProtoSerializerVisitor(MessageIdGenerator msgIdGenerator)
    {
        this.indexingOrderToProtoOrderTransformer = new IndexingOrderToProtoOrderTransformer();

        this.msgIdGenerator = Objects.requireNonNull(msgIdGenerator, "msgIdGenerator");

        this.groupTransRecordWithDepsExtIdByKind = new GroupTransactionRecordWithDepsExtIdByKind();
    }

    /**
     * The four record and data-model-class orders all share one path. The transformer's overloads
     * decide the operation and the item type for each.
     */
    @Override
    public Message visit(DeleteRecordOrder order, Void v)
    {
        return transformIndexingOrderToProtoMessageWithSimpleOrder(order);
    }

    @Override
    public Message visit(PutRecordOrder order, Void v)
    {
        return transformIndexingOrderToProtoMessageWithSimpleOrder(order);
    }

    @Override
    public Message visit(PutDataModelClassOrder order, Void v)
    {
        return transformIndexingOrderToProtoMessageWithSimpleOrder(order);
    }

    @Override
    public Message visit(DeleteDataModelClassOrder order, Void v)
    {
        return transformIndexingOrderToProtoMessageWithSimpleOrder(order);
    }

    /**
     * Produces a transaction message whose orders list holds, first, the delete-by-query orders
     * for dependents of affected records, then one converted order for each sub-order that
     * serialized. The transaction keeps the order's own identifier.
     */
    @Override
    public Message visit(TransactionOrder order, Void v)
    {
        final Transaction.Builder transactionBuilder = Transaction.newBuilder();

        transactionBuilder.setIdentifier(order.getTransactionId());

        // A HashMap, so the order in which kinds are visited, and therefore the order of the
        // groups of delete orders, is unspecified.
        final Map<RecordKind, List<String>> idsByKind = new HashMap<RecordKind, List<String>>();
        // The grouping visitor recurses into nested transactions, so records inside them
        // contribute ids as well. Ids are not deduplicated: a record that is both put and deleted
        // contributes its id twice.
        order.accept(groupTransRecordWithDepsExtIdByKind, idsByKind);
        if (idsByKind.size() > 0)
        {
            final List<Order> deleteOrders = new ArrayList<Order>();
            for (Map.Entry<RecordKind, List<String>> entry : idsByKind.entrySet())
            {
                // To avoid having a (too) big query to delete dependents of a record's set, we partition it
                for (List<String> recordIds : Lists.partition(entry.getValue(), DELETE_BY_QUERY_PARTITION_SIZE))
                {
                    createDeleteByQueryProtoMessageForRecord(entry.getKey(), recordIds, deleteOrders);
                }
            }

            // This can still be empty when every collected kind falls into the default case
            // without being admin and non-dependent.
            if (deleteOrders.size() > 0)
            {
                transactionBuilder.addAllOrders(deleteOrders);
            }
        }

        // Each sub-order is converted on its own, in the order given. A nested TransactionOrder
        // here makes the transformer throw UnsupportedOperationException, which has no
        // SerializationException cause and so is rethrown.
        for (IIndexingOrder subOrder : order.getOrders())
        {
            try
            {
                transactionBuilder.addOrders(subOrder.accept(this.indexingOrderToProtoOrderTransformer));
            }
            catch (RuntimeException e)
            {
                // The failing sub-order is dropped and the rest of the transaction is still sent.
                // Its dependents' delete-by-query orders were already added above, because ids are
                // collected before any conversion.
                if (e.getCause() instanceof SerializationException)
                {
                    LOGGER.error("Serialization failed: '" + e.getMessage() + "'", e);
                    continue;
                }
                // Any other failure aborts the whole transaction, and no partially built message
                // is returned.
                throw e;
            }
        }

        final Message.Builder messageBuilder = Message.newBuilder();

        // The generator is only called after every sub-order has been handled, so a rethrown
        // failure never requests an id.
        messageBuilder.setIdentifier(this.msgIdGenerator.generate());
        messageBuilder.setTransactionOrder(transactionBuilder.build());
        return messageBuilder.build();
    }

    /**
     * Copies the notification into protobuf, leaving optional fields unset when the source value
     * is null.
     */
    @Override
    public Message visit(NotificationOrder order, Void v)
    {
        final Notification.Builder notificationBuilder = Notification.newBuilder();

        notificationBuilder.setMessage(order.getMessage());
        // The type is sent as its enum constant name, not as an ordinal.
        notificationBuilder.setType(order.getType().name());

        // An explicit mapping from the order's kind to the protobuf Kind. Any kind without a case
        // reaches the default and fails with IllegalStateException, which carries the kind's
        // string form.
        switch (order.getKind())
        {
        case ERROR:
            notificationBuilder.setKind(Kind.ERROR);
            break;
        case SUCCESS:
            notificationBuilder.setKind(Kind.SUCCESS);
            break;
        case WARNING:
            notificationBuilder.setKind(Kind.WARNING);
            break;
        default:
            throw new IllegalStateException(String.valueOf(order.getKind()));
        }

        // The Instant is split into whole epoch seconds and a nano adjustment in the range 0 to
        // 999,999,999, the two fields of a protobuf Timestamp.
        notificationBuilder
            .setTimestamp(Timestamp.newBuilder().setSeconds(order.getInstant().getEpochSecond()).setNanos(order.getInstant().getNano()).build());

        final Context.Builder contextBuilder = Context.newBuilder();
        contextBuilder.setTenant(order.getTenant());
        // Generated protobuf setters throw NullPointerException on null, so the user is set only
        // when present. The tenant, crawl job id and message are set unchecked.
        if (order.getUser() != null)
        {
            contextBuilder.setUser(order.getUser());
        }

        notificationBuilder.setContext(contextBuilder.build());

        final Task.Builder taskBuilder = Task.newBuilder();
        // With no activity, the task's activity field stays at its protobuf default.
        if (order.getActivity() != null)
        {
            taskBuilder.setActivity(order.getActivity().name());
        }

        taskBuilder.setProcessor(order.getCrawlJobId());

        notificationBuilder.setTask(taskBuilder.build());

        final Message.Builder messageBuilder = Message.newBuilder();

        messageBuilder.setIdentifier(this.msgIdGenerator.generate());
        messageBuilder.setNotification(notificationBuilder.build());

        return messageBuilder.build();
    }

    /**
     * The identifier is generated before conversion, so a message with an id is returned even when
     * conversion fails. After a serialization failure, no simple order is set on it.
     */
    private Message transformIndexingOrderToProtoMessageWithSimpleOrder(IIndexingOrder order)
    {
        final Message.Builder messageBuilder = Message.newBuilder();

        messageBuilder.setIdentifier(this.msgIdGenerator.generate());

        try
        {
            messageBuilder.setSimpleOrder(order.accept(this.indexingOrderToProtoOrderTransformer));
        }
        catch (RuntimeException e)
        {
            // The transformer wraps the checked SerializationException in a RuntimeException to
            // get it through the visitor signature. That is why the cause is examined to tell
            // those failures apart from others.
            if (e.getCause() instanceof SerializationException)
            {
                LOGGER.error("Serialization failed: '" + e.getMessage() + "'", e);
            }
            else
            {
                throw e;
            }
        }

        return messageBuilder.build();
    }

    /**
     * An accumulating visitor: the map passed as the visitor argument is filled in place and null
     * is returned. Only record put and delete orders add ids. Transactions recurse into their
     * sub-orders, and class and notification orders are ignored.
     */
    private static final class GroupTransactionRecordWithDepsExtIdByKind implements IndexingOrderVisitor<Map<RecordKind, List<String>>, Void>
    {
        public GroupTransactionRecordWithDepsExtIdByKind()
        {
        }

        @Override
        public Void visit(PutRecordOrder order, Map<RecordKind, List<String>> idsByKind)
        {
            // Whether a record counts is decided by its kind. Its external id is derived from the
            // record by RecordHelper.
            if (order.getRecord().getKind().hasDependents())
            {
                idsByKind
                    .computeIfAbsent(order.getRecord().getKind(), kind -> new ArrayList<String>())
                    .add(RecordHelper.createExternalId(order.getRecord()));
            }

            return null;
        }

        @Override
        public Void visit(DeleteRecordOrder order, Map<RecordKind, List<String>> idsByKind)
        {
            // Delete orders already carry the external id, so it is used directly without building
            // it from a record.
            if (order.getRecordKind().hasDependents())
            {
                idsByKind
                    .computeIfAbsent(order.getRecordKind(), kind -> new ArrayList<String>())
                    .add(order.getRecordExternalId());
            }

            return null;
        }

        @Override
        public Void visit(PutDataModelClassOrder order, Map<RecordKind, List<String>> idsByKind)
        {
            return null;
        }

        @Override
        public Void visit(DeleteDataModelClassOrder order, Map<RecordKind, List<String>> idsByKind)
        {
            return null;
        }

        @Override
        public Void visit(TransactionOrder order, Map<RecordKind, List<String>> idsByKind)
        {
            for (IIndexingOrder subOrder : order.getOrders())
            {
                subOrder.accept(this, idsByKind);
            }

            return null;
        }

        @Override
        public Void visit(NotificationOrder order, Map<RecordKind, List<String>> idsByKind)
        {
            return null;
        }
    }

    /**
     * Appends one delete-by-query order per dependent class of the kind, each covering the given
     * ids. BUSINESS_OBJECT adds 4 (paths, interfaces, files, links), CONNECTION adds 3, POLICY
     * adds 2, and PATH, DIMENSION and BRANCH add 1 each. The asserts only run when assertions are
     * enabled.
     */
    private final static void createDeleteByQueryProtoMessageForRecord(
        RecordKind recordKind, List<String> recordIds, List<Order> orders)
    {
        assert recordKind != null;
        assert recordIds != null;

        switch (recordKind)
        {
        case BUSINESS_OBJECT:
            orders.add(createDeletePathsByQueryProtoMessageForRecord(recordIds));
            orders.add(createDeleteInterfacesByQueryProtoMessageForRecord(recordIds));
            orders.add(createDeleteFilesByQueryProtoMessageForRecord(recordIds));
            orders.add(createDeleteLinksByQueryProtoMessageForRecord(recordIds));
            break;
        case CONNECTION:
            orders.add(createDeletePathsByQueryProtoMessageForRecord(recordIds));
            orders.add(createDeleteInterfacesByQueryProtoMessageForRecord(recordIds));
            orders.add(createDeleteLinksByQueryProtoMessageForRecord(recordIds));
            break;
        case PATH:
            orders.add(createDeleteInterfacesByQueryProtoMessageForRecord(recordIds));
            break;
        case DIMENSION:
            orders.add(createDeleteUnitsByQueryProtoMessageForRecord(recordIds));
            break;
        case POLICY:
            orders.add(createDeletePolicyStatesByQueryProtoMessageForRecord(recordIds));
            orders.add(createDeletePolicyStateUserAccessesByQueryProtoMessageForRecord(recordIds));
            break;
        case BRANCH:
            orders.add(createDeleteBranchIterationsByQueryProtoMessageForRecord(recordIds));
            break;
        default:
            // Any other kind deletes only its properties, and only when it is admin and not itself
            // dependent. Every remaining kind adds nothing.
            if (recordKind.isAdmin() && !recordKind.isDependent())
            {
                orders.add(createDeletePropertiesByQueryProtoMessageForRecord(recordIds));
            }
            break;
        }
    }

    /**
     * Each helper below pairs a fixed order identifier with a dependent class's fully qualified
     * name and a predicate over the ids from DependentRecordQueryHelper. The identifier is
     * constant, so all slices and transactions reuse the same one for a given class.
     */
    private final static Order createDeletePolicyStatesByQueryProtoMessageForRecord(List<String> recordIds)
    {
        return createDeleteByQueryProtoMessage(
            "__ER_CRAWLER_DELETE_DEPS_POLICY_STATE__",
            PolicyStateClass.getInstance().getFullyQualifiedName(),
            DependentRecordQueryHelper.createDependentPolicyStatesPredicate(recordIds));
    }

    private final static Order createDeletePolicyStateUserAccessesByQueryProtoMessageForRecord(List<String> recordIds)
    {
        return createDeleteByQueryProtoMessage(
            "__ER_CRAWLER_DELETE_DEPS_POLICY_STATE_USER_ACCESS__",
            PolicyStateUserAccessClass.getInstance().getFullyQualifiedName(),
            DependentRecordQueryHelper.createDependentPolicyStateUserAccessesPredicate(recordIds));
    }

    private final static Order createDeletePropertiesByQueryProtoMessageForRecord(List<String> recordIds)
    {
        return createDeleteByQueryProtoMessage(
            "__ER_CRAWLER_DELETE_DEPS_PROPERTY__",
            PropertyClass.getInstance().getFullyQualifiedName(),
            DependentRecordQueryHelper.createDependentPropertiesPredicate(recordIds));
    }

    private final static Order createDeleteUnitsByQueryProtoMessageForRecord(List<String> recordIds)
    {
        return createDeleteByQueryProtoMessage(
            "__ER_CRAWLER_DELETE_DEPS_UNIT__",
            UnitClass.getInstance().getFullyQualifiedName(),
            DependentRecordQueryHelper.createDependentUnitsPredicate(recordIds));
    }

    private final static Order createDeleteFilesByQueryProtoMessageForRecord(List<String> recordIds)
    {
        return createDeleteByQueryProtoMessage(
            "__ER_CRAWLER_DELETE_DEPS_FILE__",
            FileClass.getInstance().getFullyQualifiedName(),
            DependentRecordQueryHelper.createDependentFilesPredicate(recordIds));
    }

    private final static Order createDeleteInterfacesByQueryProtoMessageForRecord(List<String> recordIds)
    {
        return createDeleteByQueryProtoMessage(
            "__ER_CRAWLER_DELETE_DEPS_INTERFACE__",
            InterfaceClass.getInstance().getFullyQualifiedName(),
            DependentRecordQueryHelper.createDependentInterfacesPredicate(recordIds));
    }

    private final static Order createDeletePathsByQueryProtoMessageForRecord(List<String> recordIds)
    {
        return createDeleteByQueryProtoMessage(
            "__ER_CRAWLER_DELETE_DEPS_PATH__",
            PathClass.getInstance().getFullyQualifiedName(),
            DependentRecordQueryHelper.createDependentPathsPredicate(recordIds));
    }

    private final static Order createDeleteLinksByQueryProtoMessageForRecord(List<String> recordIds)
    {
        return createDeleteByQueryProtoMessage(
            "__ER_CRAWLER_DELETE_DEPS_LINK__",
            LinkClass.getInstance().getFullyQualifiedName(),
            DependentRecordQueryHelper.createDependentLinksPredicate(recordIds));
    }

    private final static Order createDeleteBranchIterationsByQueryProtoMessageForRecord(List<String> recordIds)
    {
        return createDeleteByQueryProtoMessage(
            "__ER_CRAWLER_DELETE_DEPS_BRANCH_ITERATION__",
            BranchIterationClass.getInstance().getFullyQualifiedName(),
            DependentRecordQueryHelper.createDependentBranchIterationsPredicate(recordIds));
    }

    /**
     * Builds a DELETE_BY_QUERY order with three string parameters: the predicate, the target class
     * name, and item type ER_DOCUMENT. Unlike orders from createProtoOrderBuilder, it carries no
     * SOURCE parameter and no item.
     */
    private final static Order createDeleteByQueryProtoMessage(String identifier, String dataModelClassName, String expression)
    {
        final Order.Builder builder = Order.newBuilder();
        builder.setIdentifier(identifier);

        builder.setOperation(Order.Operation.DELETE_BY_QUERY);

        builder.putParameters(
            ERCrawlerBusConstants.Order.ParameterName.EXPRESSION.getId(),
            Value.newBuilder().setString(expression).build());

        builder.putParameters(
            ERCrawlerBusConstants.Order.ParameterName.ITEM_CLASS_NAME.getId(),
            Value.newBuilder().setString(dataModelClassName).build());

        builder.putParameters(
            ERCrawlerBusConstants.Order.ParameterName.ITEM_TYPE.getId(),
            Value.newBuilder().setString(ERCrawlerBusConstants.ItemType.ER_DOCUMENT.toString()).build());

        return builder.build();
    }
}
