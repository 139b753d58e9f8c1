/*
 * Turns indexing orders into lists of DFS events. Each single put or delete order becomes exactly
 * one event, a notification order becomes none, and a transaction order becomes a batch. For a
 * transaction, a nested grouping visitor first walks all sub-orders recursively and collects,
 * keyed by kind, the external ids of records whose kind has dependents. Those ids are split into
 * chunks, and each chunk produces one or more delete-by-predicate events that remove dependent
 * items. Only then are the transaction's direct sub-orders serialized one by one through the
 * shared transformer and appended, so dependent deletes always come first in the returned list.
 */
package com.ds.apollo.er.crawler.endpoint.dfs;

import com.ds.apollo.er.crawler.bus.DeleteDataModelClassOrder;
import com.ds.apollo.er.crawler.bus.DeleteRecordOrder;
import com.ds.apollo.er.crawler.bus.DependentRecordQueryHelper;
import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.bus.IndexingOrderVisitor;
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
import com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model.DeleteItemsWithPredicate;
import com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model.Event;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Serializes the crawled data as {@link Event}s.
 */
class IndexingOrderEventSerializerVisitor implements IndexingOrderVisitor<Void, List<Event>> {
    
    /**
     * Used only to report transaction sub-orders that are skipped because their serialization
     * failed.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(IndexingOrderEventSerializerVisitor.class);
    
    /** The number of records per delete by query event */
    private static final int DELETE_BY_QUERY_PARTITION_SIZE = 100;
    
    /**
     * Serializes the single (non-transaction) orders.
     */
    private final IndexingOrderToEventTransformer indexingOrderToEventTransformer = new IndexingOrderToEventTransformer();
    
    /**
     * The grouping visitor holds no state of its own, so one instance is reused across calls; all
     * collected data lives in the map passed to it.
     */
    private final GroupTransactionRecordWithDepsExtIdByKind groupTransRecordWithDepsExtIdByKind = new GroupTransactionRecordWithDepsExtIdByKind();

    public IndexingOrderEventSerializerVisitor() {
    }

    /**
     * Single orders delegate to the transformer and wrap its event in an immutable one-element
     * list; any exception from the transformer propagates unchanged here, unlike inside a
     * transaction.
     */
    @Override
    public List<Event> visit(DeleteRecordOrder order, Void userContext) {
        return Collections.singletonList(transformIndexingOrderToEventWithSimpleOrder(order));
    }

    @Override
    public List<Event> visit(PutRecordOrder order, Void userContext) {
        return Collections.singletonList(transformIndexingOrderToEventWithSimpleOrder(order));
    }
    
    @Override
    public List<Event> visit(PutDataModelClassOrder order, Void userContext) {
        return Collections.singletonList(transformIndexingOrderToEventWithSimpleOrder(order));
    }
    
    @Override
    public List<Event> visit(DeleteDataModelClassOrder order, Void userContext) {
        return Collections.singletonList(transformIndexingOrderToEventWithSimpleOrder(order));
    }
    
    @Override
    public List<Event> visit(TransactionOrder order, Void userContext) {
        // We return multiple events
        List<Event> events = new ArrayList<>();
        
        // Prepare the delete deps by query events
        Map<RecordKind, List<String>> recordDeleteDepsTarget = new HashMap<>();
        // This dispatches to the grouping visitor's transaction case, which recurses through
        // nested transactions, so ids from every depth are collected, while the serialization loop
        // below sees only the direct sub-orders.
        order.accept(groupTransRecordWithDepsExtIdByKind, recordDeleteDepsTarget);
        if (recordDeleteDepsTarget.size() > 0) {
            List<Event> eventForRecordDeps = new ArrayList<>();
            // HashMap iteration order is unspecified, so the relative order of delete events for
            // different kinds can vary between runs; only their placement before the order events
            // is fixed.
            for (Map.Entry<RecordKind, List<String>> entry : recordDeleteDepsTarget.entrySet()) {
                // Partitioning bundles the records into fewer delete by query events
                for (List<String> recordDeps : Lists.partition(entry.getValue(), DELETE_BY_QUERY_PARTITION_SIZE)) {
                    // Lists.partition yields consecutive views of at most 100 ids, with the last
                    // one shorter: 250 BUSINESS_OBJECT ids give chunks of 100, 100 and 50, and
                    // each chunk adds four events, so twelve delete events in total.
                    createDeleteByQueryEventForRecord(entry.getKey(), recordDeps, eventForRecordDeps);
                }
            }
            // The list stays empty if no collected kind leads to an event in the switch of
            // createDeleteByQueryEventForRecord.
            if (eventForRecordDeps.size() > 0) {
                // The delete events precede the events of the orders
                events.addAll(eventForRecordDeps);
            }
        }
        
        // Prepare the orders to be executed on the client (delete and update)
        for (IIndexingOrder iOrder : order.getOrders()) {
            
            // A failure is swallowed only when the RuntimeException's cause is a
            // SerializationException, as produced when transformRecordToItem wraps an attribute
            // error in an IllegalStateException; that sub-order is logged and left out while the
            // rest of the batch continues. A missing type attribute (IllegalStateException without
            // cause) or a nested transaction or notification order (UnsupportedOperationException)
            // is rethrown and aborts the whole transaction.
            try {
                // Serialize
                Event event = iOrder.accept(indexingOrderToEventTransformer);
                // Append
                events.add(event);
                
            } catch (RuntimeException e) {
                if (e.getCause() instanceof SerializationException) {
                    LOGGER.error("Serialization failed: '" + e.getMessage() + "'", e);
                } else {
                    throw e;
                }
            }
        }
        // Result order is all dependent delete-by-query events first, then one event per
        // successfully serialized direct sub-order in the sub-orders' original order.
        return events;
    }
    
    /**
     * Returns an immutable empty list, so callers add nothing for a notification.
     */
    @Override
    public List<Event> visit(NotificationOrder order, Void userContext) {
        // These orders can be ignored for the marshalling
        return Collections.emptyList();
    }
    
    /**
     * Transforms the given order into an event with the {@link #indexingOrderToEventTransformer}.
     */
    private Event transformIndexingOrderToEventWithSimpleOrder(IIndexingOrder order) {
        return order.accept(indexingOrderToEventTransformer);
    }
    
    /**
     * The {@link GroupTransactionRecordWithDepsExtIdByKind} class groups the external identifiers of the
     * records with dependents, put or deleted in a transaction, by their {@link RecordKind}.
     */
    private static final class GroupTransactionRecordWithDepsExtIdByKind implements IndexingOrderVisitor<Map<RecordKind, List<String>>, Void> {

        /**
         * The id is derived from the record through RecordHelper, whereas delete orders carry it
         * ready-made; duplicates are not removed, so a record put twice contributes its id twice.
         */
        @Override
        public Void visit(PutRecordOrder order, Map<RecordKind, List<String>> target) {
            if (order.getRecord().getKind().hasDependents()) {
                target.computeIfAbsent(order.getRecord().getKind(), recordKind -> new ArrayList<>())
                .add(RecordHelper.createExternalId(order.getRecord()));
            }
            return null;
        }

        @Override
        public Void visit(DeleteRecordOrder order, Map<RecordKind, List<String>> target) {
            if (order.getRecordKind().hasDependents()) {
                target.computeIfAbsent(order.getRecordKind(), recordKind -> new ArrayList<>())
                .add(order.getRecordExternalId());
            }
            return null;
        }

        /**
         * Class-level orders and notifications contribute no ids.
         */
        @Override
        public Void visit(PutDataModelClassOrder order, Map<RecordKind, List<String>> target) {
            return null;
        }

        @Override
        public Void visit(DeleteDataModelClassOrder order, Map<RecordKind, List<String>> target) {
            return null;
        }

        @Override
        public Void visit(TransactionOrder order, Map<RecordKind, List<String>> target) {
            for (IIndexingOrder subOrder : order.getOrders()) {
                subOrder.accept(this, target);
            }
            return null;
        }

        @Override
        public Void visit(NotificationOrder order, Map<RecordKind, List<String>> target) {
            return null;
        }
    }
    
    /**
     * Adds the delete by query events for the dependents of the given records to the events.
     */
    private static final void createDeleteByQueryEventForRecord(RecordKind recordKind, List<String> recordExternalIds, List<Event> events) {
        // Asserts are checked only when assertions are enabled; otherwise a null kind fails at the
        // switch with a NullPointerException.
        assert recordKind != null;
        assert recordExternalIds != null;
        
        // Each case emits one event per dependent item class in a fixed sequence, for example a
        // CONNECTION chunk yields paths, interfaces, then links; the same parent ids feed every
        // predicate.
        switch (recordKind) {
            case BUSINESS_OBJECT: 
                events.add(createDeletePathsByQueryEventForRecord(recordExternalIds));
                events.add(createDeleteInterfacesByQueryEventForRecord(recordExternalIds));
                events.add(createDeleteFilesByQueryEventForRecord(recordExternalIds));
                events.add(createDeleteLinksByQueryEventForRecord(recordExternalIds));
                break;
            case CONNECTION: 
                events.add(createDeletePathsByQueryEventForRecord(recordExternalIds));
                events.add(createDeleteInterfacesByQueryEventForRecord(recordExternalIds));
                events.add(createDeleteLinksByQueryEventForRecord(recordExternalIds));
                break;
            case PATH: 
                events.add(createDeleteInterfacesByQueryEventForRecord(recordExternalIds));
                break;
            case DIMENSION: 
                events.add(createDeleteUnitsByQueryEventForRecord(recordExternalIds));
                break;
            case POLICY: 
                events.add(createDeletePolicyStatesByQueryEventForRecord(recordExternalIds));
                events.add(createDeletePolicyStateUserAccessesByQueryEventForRecord(recordExternalIds));
                break;
            case BRANCH: 
                events.add(createDeleteBranchIterationsByQueryEventForRecord(recordExternalIds));
                break;
            default:
                // Kinds not named above get a properties delete only when they are admin kinds
                // that are not themselves dependents; any other kind adds nothing.
                if (recordKind.isAdmin() && !recordKind.isDependent()) {
                    events.add(createDeletePropertiesByQueryEventForRecord(recordExternalIds));
                }
        }
    }
    
    /**
     * Each of these builders pairs one dependent data model class's fully qualified name with the
     * predicate that DependentRecordQueryHelper builds from the parent ids.
     */
    private static final Event createDeletePolicyStatesByQueryEventForRecord(List<String> recordExternalIds) {
        String itemClassName = PolicyStateClass.getInstance().getFullyQualifiedName();
        String expression = DependentRecordQueryHelper.createDependentPolicyStatesPredicate(recordExternalIds);
        return createDeleteByQueryEvent(itemClassName, expression);
    }
    
    private static final Event createDeletePolicyStateUserAccessesByQueryEventForRecord(List<String> recordExternalIds) {
        String itemClassName = PolicyStateUserAccessClass.getInstance().getFullyQualifiedName();
        String expression = DependentRecordQueryHelper.createDependentPolicyStateUserAccessesPredicate(recordExternalIds);
        return createDeleteByQueryEvent(itemClassName, expression);
    }
    
    private static final Event createDeletePropertiesByQueryEventForRecord(List<String> recordExternalIds) {
        String itemClassName = PropertyClass.getInstance().getFullyQualifiedName();
        String expression = DependentRecordQueryHelper.createDependentPropertiesPredicate(recordExternalIds);
        return createDeleteByQueryEvent(itemClassName, expression);
    }
    
    private static final Event createDeleteUnitsByQueryEventForRecord(List<String> recordExternalIds) {
        String itemClassName = UnitClass.getInstance().getFullyQualifiedName();
        String expression = DependentRecordQueryHelper.createDependentUnitsPredicate(recordExternalIds);
        return createDeleteByQueryEvent(itemClassName, expression);
    }
    
    private static final Event createDeleteFilesByQueryEventForRecord(List<String> recordExternalIds) {
        String itemClassName = FileClass.getInstance().getFullyQualifiedName();
        String expression = DependentRecordQueryHelper.createDependentFilesPredicate(recordExternalIds);
        return createDeleteByQueryEvent(itemClassName, expression);
    }
    
    private static final Event createDeleteInterfacesByQueryEventForRecord(List<String> recordExternalIds) {
        String itemClassName = InterfaceClass.getInstance().getFullyQualifiedName();
        String expression = DependentRecordQueryHelper.createDependentInterfacesPredicate(recordExternalIds);
        return createDeleteByQueryEvent(itemClassName, expression);
    }
    
    private static final Event createDeletePathsByQueryEventForRecord(List<String> recordExternalIds) {
        String itemClassName = PathClass.getInstance().getFullyQualifiedName();
        String expression = DependentRecordQueryHelper.createDependentPathsPredicate(recordExternalIds);
        return createDeleteByQueryEvent(itemClassName, expression);
    }
    
    private static final Event createDeleteLinksByQueryEventForRecord(List<String> recordExternalIds) {
        String itemClassName = LinkClass.getInstance().getFullyQualifiedName();
        String expression = DependentRecordQueryHelper.createDependentLinksPredicate(recordExternalIds);
        return createDeleteByQueryEvent(itemClassName, expression);
    }
    
    private static final Event createDeleteBranchIterationsByQueryEventForRecord(List<String> recordExternalIds) {
        String itemClassName = BranchIterationClass.getInstance().getFullyQualifiedName();
        String expression = DependentRecordQueryHelper.createDependentBranchIterationsPredicate(recordExternalIds);
        return createDeleteByQueryEvent(itemClassName, expression);
    }
    
    /**
     * @param dataModelClassName - The fully qualified name of the DFS data model class.
     */
    private static final Event createDeleteByQueryEvent(String dataModelClassName, String expression) {
        // The action is the simple class name of DeleteItemsWithPredicate, the same convention the
        // transformer uses for its events.
        DeleteItemsWithPredicate orderItem = new DeleteItemsWithPredicate();
        orderItem.setItemClassName(dataModelClassName);
        orderItem.setExpression(expression);
        orderItem.setAction(DeleteItemsWithPredicate.class.getSimpleName());
        return orderItem;
    }
}
