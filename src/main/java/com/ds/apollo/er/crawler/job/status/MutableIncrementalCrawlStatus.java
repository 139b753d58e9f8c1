package com.ds.apollo.er.crawler.job.status;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Defines the status of an incremental crawl job.
 *
 */
@ThreadSafe
public class MutableIncrementalCrawlStatus extends MutableCrawlStatus implements IIncrementalCrawlStatus {

    /**
     * The in-flight event count is overwritten by startTransactionProcessing and cleared by
     * endTransactionProcessing. The other two counters only grow through the add methods.
     */
    protected final AtomicInteger nbEventsBeingProcessedTransaction = new AtomicInteger(0);
    protected final AtomicInteger nbProcessedTransactions = new AtomicInteger(0);
    protected final AtomicInteger nbTransactions = new AtomicInteger(0);

    /**
     * Creates a new instance of {@link MutableIncrementalCrawlStatus}
     */
    public MutableIncrementalCrawlStatus(final String tenant) {
        super(tenant);
    }

    @Override
    public <P, R> R accept(final ICrawlStatusVisitor<P, R> visitor, final P p) {
        // This override is needed so the visitor receives the incremental overload rather than the
        // base one.
        return visitor.visit(this, p);
    }

    /**
     * Accumulates the given status to this one.
     *
     * @see com.ds.apollo.er.crawler.job.status.MutableCrawlStatus#accumulate(com.ds.apollo.er.crawler.job.status.ICrawlStatus)
     * @see #addNbTransactionsAndGet(int)
     */
    public final void accumulate(final IIncrementalCrawlStatus status) {
        // This overloads accumulate and does not override it. The argument's static type picks the
        // version, so a status typed as ICrawlStatus goes to the base method and its transaction
        // counters are dropped. In-flight event counts are summed as well.
        super.accumulate(status);
        nbProcessedTransactions.addAndGet(status.getNbProcessedTransactions());
        nbEventsBeingProcessedTransaction.addAndGet(status.getNbEventsBeingProcessedTransaction());
        nbTransactions.addAndGet(status.getNbTransactions());
    }

    /**
     * The number of received transactions.
     *
     * @return the number of received transactions.
     */
    public int addNbTransactionsAndGet(final int nbTransactions) {
        return this.nbTransactions.addAndGet(nbTransactions);
    }

    /**
     * Finalizes the current transaction process by setting the number of events being processed to 0,
     * and incrementing the number of processed transactions.
     */
    public void endTransactionProcessing() {
        // The two steps are not atomic. Between them a reader can see the transaction as processed
        // while its events are still shown as in flight.
        this.nbProcessedTransactions.addAndGet(1);
        this.nbEventsBeingProcessedTransaction.set(0);
    }

    @Override
    public int getNbEventsBeingProcessedTransaction() {
        return this.nbEventsBeingProcessedTransaction.get();
    }

    @Override
    public int getNbProcessedTransactions() {
        return this.nbProcessedTransactions.get();
    }

    @Override
    public int getNbTransactions() {
        return this.nbTransactions.get();
    }

    /**
     * Starts a new transaction process.
     *
     * @param nbEvents the number of events of the transaction to process.
     */
    public void startTransactionProcessing(final int nbEvents) {
        // Uses set rather than add, so any in-flight count from an unfinished transaction is
        // replaced. The processed-transaction count only moves in endTransactionProcessing.
        nbEventsBeingProcessedTransaction.set(nbEvents);
    }
    @Override
    public String toString() {
        return "MutableIncrementalCrawlStatus [tenant=" + tenant + ", crawlCreationTimeInEpochMilli=" + crawlCreationTimeInEpochMilli
                + ", crawlStartTimeInEpochMilli=" + crawlStartTimeInEpochMilli + ", crawlEndTimeInEpochMilli=" + crawlEndTimeInEpochMilli
                + ", nbEventsBeingProcessedTransaction=" + nbEventsBeingProcessedTransaction.get() + ", nbProcessedTransactions=" + nbProcessedTransactions.get()
                + ", nbTransactions=" + nbTransactions.get() + ", nbLoadedRecords=" + nbLoadedRecords.get()
                + ", nbLoadedDependentRecords=" + nbLoadedDependentRecords.get() + ", nbLoadFailures=" + nbLoadFailures.get()
                + "]";
    }

}
