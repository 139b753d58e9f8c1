/*
 * Counts indexing orders by type as a visitor, with one counter per order type raised by one on
 * each visit. A TransactionOrder only raises its own counter; its sub-orders are not visited, so
 * orders inside a transaction are counted only if they are visited separately.
 */
package com.ds.apollo.er.crawler.bus;

/**
 * Counters start at zero and are never reset, so one instance totals every order it has visited.
 */
public class IndexingOrderCounter implements IndexingOrderVisitor<Void, Void> {

    private int putRecordOrderCount = 0;

    private int deleteRecordOrderCount = 0;

    private int putDMClassOrderCount = 0;

    private int deleteDMClassOrderCount = 0;

    private int transactionOrderCount = 0;

    private int notificationOrderCount = 0;

    /**
     * Counts only record deletes; data model class deletes are reported by
     * getDeleteDataModelClassOrderCount.
     */
    public int getDeleteOrderCount() {
        return this.deleteRecordOrderCount;
    }

	/**
	 * Likewise counts only record puts.
	 */
	public int getPutOrderCount() {
		return this.putRecordOrderCount;
	}

	public int getPutDataModelClassOrderCount() {
		return this.putDMClassOrderCount;
	}

	public int getDeleteDataModelClassOrderCount() {
		return this.deleteDMClassOrderCount;
	}

	public int getNotificationOrderCount() {
		return this.notificationOrderCount;
	}

	public int getTransactionOrderCount() {
		return this.transactionOrderCount;
	}

	@Override
	public Void visit(DeleteRecordOrder item, Void param) {
		this.deleteRecordOrderCount++;
		return null;
	}

	@Override
	public Void visit(PutRecordOrder item, Void param) {
		this.putRecordOrderCount++;
		return null;
	}

	@Override
	public Void visit(TransactionOrder item, Void param) {
		this.transactionOrderCount++;
		return null;
	}

    @Override
	public Void visit(PutDataModelClassOrder item, Void param) {
		this.putDMClassOrderCount++;
		return null;
	}

	@Override
	public Void visit(DeleteDataModelClassOrder item, Void param) {
		this.deleteDMClassOrderCount++;
		return null;
	}

	@Override
	public Void visit(NotificationOrder item, Void param) {
		this.notificationOrderCount++;
		return null;
	}
}
