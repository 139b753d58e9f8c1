package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.Objects;

/**
 * POJO transaction event that represents a Matrix Delete Record operation
 * <p>
 * This POJO is immutable (all instance fields are final) and not thread-safe (only a single thread can call the methods).
 */
public class DeleteRecordEvent implements ITransactionEvent {

	// Record details
	protected final String recordExternalId;
	protected final RecordKind recordKind;
	protected final String recordType;
	protected final String recordObjectId;

	// Sequence number of the event
	private final int seqNumber;

	/**
	 * Constructor
	 * 
	 * @param recordExternalId
	 *            see {@link #getRecordExternalId()}
	 * @param recordKind
	 *            see {@link #getRecordKind()}
	 * @param recordType
	 *            see {@link #getRecordType()}
	 * @param recordObjectId
	 *            see {@link #getRecordObjectId()}
	 */
	protected DeleteRecordEvent(String recordExternalId, RecordKind recordKind, String recordType, String recordObjectId) {
		// Defaults the sequence number to 1, the lowest value the interface allows.
		this(recordExternalId, recordKind, recordType, recordObjectId, 1);
	}

	/**
	 * Constructor
	 * 
	 * @param recordExternalId
	 *            see {@link #getRecordExternalId()}
	 * @param recordKind
	 *            see {@link #getRecordKind()}
	 * @param recordType
	 *            see {@link #getRecordType()}
	 * @param recordObjectId
	 *            see {@link #getRecordObjectId()}
	 * @param sequenceNumber
	 *            see {@link #getSequenceNumber()}, must be equals or greater than 1
	 */
	protected DeleteRecordEvent(String recordExternalId, RecordKind recordKind, String recordType, String recordObjectId,
			int sequenceNumber) {
		super();

		// Every reference argument is checked before the object is usable. Null or empty strings
		// are rejected, and a null kind throws NullPointerException.
		this.recordExternalId = Strings.requireNotNullOrEmpty(recordExternalId, "recordExternalId");
		this.recordKind = Objects.requireNonNull(recordKind, "recordKind");
		this.recordType = Strings.requireNotNullOrEmpty(recordType, "recordType");
		this.recordObjectId = Strings.requireNotNullOrEmpty(recordObjectId, "recordObjectId");

		// Stored as given with no range check. Callers keep it at 1 or above.
		this.seqNumber = sequenceNumber;
	}

	@Override
	public <P, R> R accept(ITransactionEventVisitor<P, R> visitor, P param) {
		// Double dispatch: this resolves to visit(DeleteRecordEvent, P). A subclass that does not
		// override accept reaches the same visitor method.
		return visitor.visit(this, param);
	}

	@Override
	public int getSequenceNumber() {
		return this.seqNumber;
	}

	/**
	 * @return the ID of the deleted record as managed in the Enterprise Repository
	 */
	public String getRecordExternalId() {
		return this.recordExternalId;
	}

	/**
	 * @return the kind of the deleted record
	 */
	public RecordKind getRecordKind() {
		return this.recordKind;
	}

	/**
	 * @return the type of the deleted record
	 */
	public String getRecordType() {
		return this.recordType;
	}

	/**
	 * @return the ID of the deleted record as managed in the Matrix database
	 */
	public String getRecordObjectId() {
		return this.recordObjectId;
	}

	@Override
	public boolean hasDataModelImpact() {
		// Delegates to the record kind: only deleting a record whose kind has a data model class
		// package affects the tenant DataModel.
		return this.recordKind.hasDataModelClassPackage();
	}

	@Override
	public int hashCode() {
		// The sequence number is left out of hashCode and equals. The same deletion seen at
		// different sequence numbers therefore compares equal. Keep both methods on the same four
		// fields.
		return Objects.hash(this.recordExternalId, this.recordKind, this.recordObjectId, this.recordType);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		// instanceof admits subclasses, so a subclass instance with the same four fields equals
		// this one.
		if (!(obj instanceof DeleteRecordEvent))
			return false;

		DeleteRecordEvent other = (DeleteRecordEvent) obj;

		// Kinds are compared by identity, which relies on RecordKind values being unique
		// instances.
		return Objects.equals(this.recordExternalId, other.recordExternalId) && (this.recordKind == other.recordKind)
				&& Objects.equals(this.recordObjectId, other.recordObjectId) && Objects.equals(this.recordType, other.recordType);
	}

	@Override
	public String toString() {
		return "DeleteRecordEvent [recordExternalId='" + this.recordExternalId + "', recordKind='" + this.recordKind + "', recordType='"
				+ this.recordType + "', recordObjectId='" + this.recordObjectId + "', seqNumber='" + this.seqNumber + "']";
	}
}
