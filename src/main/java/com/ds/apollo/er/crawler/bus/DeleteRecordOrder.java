/*
 * Carries a request to remove one stored record, described by its external id, its kind and its
 * object id, for a tenant and an optional transaction. Visitors reach it through accept. Two
 * orders are equal only when the base tenant and transaction match and all three record fields
 * match as well; hashCode folds in the same fields, so equal orders hash alike.
 */
package com.ds.apollo.er.crawler.bus;

import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.Objects;

/**
 * Instances of this class represent order to remove a stored record from Apollo 
 */
public class DeleteRecordOrder extends IndexingOrder {

	protected final RecordKind recordKind;
	private final String recordExternalId;
	private final String recordObjectId;

	public DeleteRecordOrder(String recordExternalId, RecordKind recordKind, String tenant, String recordObjectId,
			String transactionId) {

		super(tenant, transactionId);
		this.recordExternalId = Strings.requireNotNullOrEmpty(recordExternalId, "recordExternalId");
		this.recordKind = Objects.requireNonNull(recordKind, "recordType");
		this.recordObjectId = Strings.requireNotNullOrEmpty(recordObjectId, "recordObjectId");
	}

	@Override
	public <P, R> R accept(IndexingOrderVisitor<P, R> visitor, P param) {
		return visitor.visit(this, param);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof DeleteRecordOrder))
			return false;
		DeleteRecordOrder other = (DeleteRecordOrder) obj;
		if (!recordExternalId.equals(other.recordExternalId))
			return false;
		if (recordKind != other.recordKind)
			return false;
		if (!recordObjectId.equals(other.recordObjectId))
			return false;

		return true;
	}

	/**
	 * Only the external id serves as identifier, so two orders for the same external id but
	 * different kinds or object ids share an identifier while still being unequal.
	 */
	@Override
	public String getIdentifier() {
		return recordExternalId;
	}

	public String getRecordExternalId() {
		return recordExternalId;
	}

	public RecordKind getRecordKind() {
		return recordKind;
	}

	public String getRecordObjectId() {
		return recordObjectId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Each field is mixed in as 31 times the running result plus its hash, starting from the
		// base class hash.
		result = prime * result + recordExternalId.hashCode();
		result = prime * result + recordKind.hashCode();
		result = prime * result + recordObjectId.hashCode();

		return result;
	}

	@Override
	public String toString() {
		return "DeleteRecordOrder [recordKind=" + recordKind + ", recordExternalId=" + recordExternalId + ", tenant="
				+ tenant + "', recordObjectId='" + recordObjectId + ", transactionId=" + transactionId + "]";
	}
}
