package com.ds.apollo.er.crawler.endpoint.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.ds.apollo.er.crawler.bus.PutRecordOrder;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Item;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Message;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Order;
import com.ds.apollo.er.crawler.messaging.indexing.IndexingProto.Value;

class IndexingOrderProtoSerializerTest
{
    /**
     * A business object's put order becomes a PUT of an item typed by the object's type, carrying the attributes that
     * the BusinessObject data model class declares: plain, list (from[]), map-keyed (format2[] by its mapKey, prefixed
     * with the physical id), the type's own attributes, and not the values that fail their type.
     */
    @Test
    void putRecordOrderBecomesAnItemWithTheDataModelAttributes() throws Exception
    {
        // The key and value lists are parallel: value i belongs to key i.
        final Record part = new Record.Builder()
            .withKeyValues(List.of("id", "physicalid", "type", "name", "current", "majororder",
                                   "from[EBOM].physicalid", "format2[generic].file[spec.pdf].fileid",
                                   "type.attribute[Weight].name", "attribute[Weight].type", "attribute[Weight].size",
                                   "attribute[Weight].value"),
                           List.of("1.1", "PID-P1", "Part", "P1", "In Work", "not-a-number",
                                   "PID-C1", "F.1",
                                   "Weight", "real", "1",
                                   "12.5"))
            .build(RecordKind.BUSINESS_OBJECT, "tx-1");

        // Parsing the serialized bytes back checks the wire form, not only the built message.
        final Message message = Message.parseFrom(
            new IndexingOrderProtoSerializer().serialize(new PutRecordOrder(part, "T1", "tx-1")).toByteArray());

        final Order order = message.getSimpleOrder();
        assertEquals(Order.Operation.PUT, order.getOperation());
        final Item item = order.getItem();
        assertEquals("PID-P1", item.getIdentifier());
        // A business object item is typed er.bo. followed by the backquoted object type.
        assertEquals("er.bo.`Part`", item.getType());
        final Map<String, Value> attributes = item.getAttributesMap();
        assertEquals("P1", attributes.get("`name`").getString());
        // The transaction id of the order is carried as an attribute.
        assertEquals("tx-1", attributes.get("`_crawl_transaction_id`").getString());
        // from[EBOM].physicalid values are gathered into one list attribute, from.
        assertEquals(List.of("PID-C1"), strings(attributes.get("`from`")));
        // The key format2[generic] becomes the map key generic, and the value is prefixed with the
        // physical id: PID-P1 and F.1 give PID-P1:F.1.
        assertEquals(List.of("PID-P1:F.1"), strings(attributes.get("`format`.generic")));
        // The type's own attribute is named after the attribute and carries its value string.
        assertEquals("12.5", attributes.get("`Weight`").getString());
        // majororder holds not-a-number, which fails its type, so the attribute is left out.
        assertFalse(attributes.containsKey("`majororder`"));
    }

    /**
     * An admin record's item is typed by its data model class, and a MAP attribute (attribute[].id) gets one scalar
     * value per key that its pattern's mapKey captures.
     */
    @Test
    void mapAttributeOfATypeRecordIsKeyedByThePatternMapKey() throws Exception
    {
        final Record type = new Record.Builder()
            .withKeyValues(List.of("id", "name", "attribute[Weight].id", "attribute[Color].id"),
                           List.of("T.Part", "Part", "A.Weight", "A.Color"))
            .build(RecordKind.BUSINESS_OBJECT_TYPE, (String) null);

        final Item item = Message.parseFrom(
            new IndexingOrderProtoSerializer().serialize(new PutRecordOrder(type, "T1")).toByteArray())
            .getSimpleOrder().getItem();

        assertEquals("T.Part", item.getIdentifier());
        // An admin item is typed by its data model class, without the bo. segment.
        assertEquals("er.`BusinessObjectType`", item.getType());
        // Each attribute[X].id key becomes its own scalar value under `attribute`.X.
        assertEquals("A.Weight", item.getAttributesMap().get("`attribute`.Weight").getString());
        assertEquals("A.Color", item.getAttributesMap().get("`attribute`.Color").getString());
    }

    private static List<String> strings(Value list)
    {
        return list.getList().getValuesList().stream().map(Value::getString).collect(Collectors.toList());
    }
}
