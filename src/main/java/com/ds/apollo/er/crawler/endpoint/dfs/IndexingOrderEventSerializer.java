package com.ds.apollo.er.crawler.endpoint.dfs;

import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model.Event;

import java.util.List;

/**
 * Serializes indexgin orders as DFS events.
 *
 */
public class IndexingOrderEventSerializer {

    /**
     * Indexing order visitor producing DFS events.
     */
    private final IndexingOrderEventSerializerVisitor visitor;

    /**
     * Constructs a indexing order event serializer.
     */
    public IndexingOrderEventSerializer() {
        // One visitor is created per serializer and reused for every order; DFSCrawlEndPoint keeps
        // one serializer per thread.
        this.visitor = new IndexingOrderEventSerializerVisitor();
    }

    /**
     * Serializes an indexing order into DFS event objects.
     * @param indexingOrder indexing order
     * @return a list of DFS events serialized from indexing order
     */
    public final List<Event> serialize(final IIndexingOrder indexingOrder) {
        // An empty list means the order has nothing to ingest; the end point then registers it as
        // sent directly.
        return indexingOrder.accept(visitor);
    }

}
