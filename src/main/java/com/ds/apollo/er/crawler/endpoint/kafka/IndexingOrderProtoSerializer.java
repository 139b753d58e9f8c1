/*
 * Turns any indexing order into a protobuf Message by dispatching it to one visitor, which is
 * built once per serializer with its own message-id generator and reused on every call.
 */
package com.ds.apollo.er.crawler.endpoint.kafka;

import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.bus.MessageIdGenerator;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Message;

public class IndexingOrderProtoSerializer
{
    private final IndexingOrderProtoSerializerVisitor visitor;

    public IndexingOrderProtoSerializer()
    {
        this.visitor = new IndexingOrderProtoSerializerVisitor(new MessageIdGenerator());
    }

    public final Message serialize(IIndexingOrder order)
    {
        return order.accept(this.visitor);
    }
}
