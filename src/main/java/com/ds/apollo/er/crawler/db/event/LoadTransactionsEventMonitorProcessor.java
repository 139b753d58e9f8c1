/*
 * Loads several transactions in one pass over the event monitor by giving each distinct
 * transaction id its own single-transaction processor and forwarding every event to the processors
 * still active. A processor that reports it is done is dropped from the active list but stays in
 * the lookup map, so its Transaction can still be fetched by id and it still receives onDone.
 */
package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.annotation.concurrent.NotThreadSafe;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.ObjectEvent;

@NotThreadSafe
class LoadTransactionsEventMonitorProcessor extends AbstractEventMonitorProcessor {

    /**
     * Unmodifiable after construction; looked up by getLoadedTransaction and walked by onDone.
     */
    private final Map<String, LoadTransactionEventMonitorProcessor> processorsByTransactionId;

    /**
     * Shrinks as processors finish; it starts with one entry per distinct id, because duplicates
     * were collapsed in the map first.
     */
    private final List<LoadTransactionEventMonitorProcessor> activeProcessors;

    public LoadTransactionsEventMonitorProcessor(
            final String tenant,
            final String eventMonitorName,
            final Collection<String> transactionsIds,
            final DateTimeFormatter inputDateTimeFormatter) {

        super(tenant, eventMonitorName, false);

        final Map<String, LoadTransactionEventMonitorProcessor> processorsByTransactionId = new HashMap<>();

        for (final String transactionId : transactionsIds) {
            // With a duplicate id the new processor replaces the earlier one in the map, so only
            // one processor per id ever runs.
            if (processorsByTransactionId.put(transactionId,
                    new LoadTransactionEventMonitorProcessor(tenant, eventMonitorName, transactionId,
                            inputDateTimeFormatter)) != null) {
                logger.warn(
                        "Transaction '{}' already seen: there's probably a problem in the event monitor with the same transaction identifier used multiple times",
                        transactionId);
            }
        }
        this.processorsByTransactionId = Collections.unmodifiableMap(processorsByTransactionId);
        this.activeProcessors = new ArrayList<>(this.processorsByTransactionId.values());
    }

    public Transaction getLoadedTransaction(final String transactionId) {

        final LoadTransactionEventMonitorProcessor processor = processorsByTransactionId.get(transactionId);

        if (processor == null) {
            // Ids not given to the constructor throw RuntimeException rather than returning null.
            throw new RuntimeException("Unknown transaction '" + transactionId + "'");
        }
        return processor.getLoadedTransaction();
    }

    @Override
    protected void onDone(final Context context) {
        for (final LoadTransactionEventMonitorProcessor processor : processorsByTransactionId.values()) {
            processor.onDone(context);
        }
    }

    @Override
    protected boolean onObjectEvent(final ObjectEvent objectEvent) {

        // Returns true whenever any processor was active when the event arrived, even if all of
        // them finish on it. It returns false only when the list is already empty, which is from
        // the first event onward if no ids were given.
        boolean keepLoading = activeProcessors.size() > 0;

        if (keepLoading) {

            Iterator<LoadTransactionEventMonitorProcessor> e = activeProcessors.iterator();
            while (e.hasNext()) {

                final boolean keepLoadingProcessor = e.next().onObjectEvent(objectEvent);

                if (!keepLoadingProcessor) {
                    // Remove from future iterations
                    e.remove();
                }
                keepLoading |= keepLoadingProcessor;
            }
        }
        return keepLoading;
    }
}
