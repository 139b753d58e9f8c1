/*
 * Describes one record written in a transaction. It holds the record's id, kind, type and external
 * id, all checked at construction, plus a sequence number, an ownership-vector flag and optional
 * iteration details. Visitors handle it through accept. Equality and hashing use only the four
 * identity fields, so events for the same record match whatever their sequence, flag or iteration
 * details.
 */
package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.Objects;

/**
 * Event implementation which hold a record entity fetched. <br>
 * we don't check equality against an instance, when it's deleted, physical id
 * are not usable.
 */
public class PutRecordEvent implements ITransactionEvent {

	/** unique id for this record */
	private final String recordId;
	/** kind of the record */
	private final RecordKind recordKind;
	/** type of record */
	private final String recordType;
	/** external id for the record */
	private final String recordExternalId;
	/** sequence number */
	private final int seqNumber;
	/** whether or not this instance has invalid ownership vectors */
	private final boolean hasInvalidOwnershipVectors;

	/** details of iteration, can be null */
	private IterationDetails iterationDetails = null;

	public PutRecordEvent(final String recordId, final RecordKind recordKind, final String recordType,
			final String recordExternalId) {
		// Defaults to sequence number 1 and marks ownership vectors as invalid.
		this(recordId, recordKind, recordType, recordExternalId, 1, true);
	}

	public PutRecordEvent(final String recordId, final RecordKind recordKind, final String recordType,
			final String recordExternalId, final int seqNumber) {
		// Keeps the given sequence but still marks ownership vectors as invalid.
		this(recordId, recordKind, recordType, recordExternalId, seqNumber, true);
	}

	public PutRecordEvent(final String recordId, final RecordKind recordKind, final String recordType,
			final String recordExternalId, final int seqNumber, final boolean hasInvalidOwnershipVectors) {
		super();

		this.recordId = Strings.requireNotNullOrEmpty(recordId, "recordId");
		this.recordKind = Objects.requireNonNull(recordKind, "recordKind");
		// A missing type is an error only for kinds that have types. Other kinds fall back to
		// their data model class name, so a null type on such a kind stores that name instead.
		if ((recordType == null) || (recordType.length() == 0)) {
			if (recordKind.hasTypes()) {
				throw new IllegalArgumentException("recordType can't be null or empty");
			} else {
				this.recordType = recordKind.getERDataModelClassName();
			}
		} else {
			this.recordType = recordType;
		}
		this.recordExternalId = Strings.requireNotNullOrEmpty(recordExternalId, "recordExternalId");
		// The sequence number is not range-checked, so any int, including zero or negative, is
		// stored.
		this.seqNumber = seqNumber;
		this.hasInvalidOwnershipVectors = hasInvalidOwnershipVectors;
	}

	/**
	 * get the event sequence number
	 * 
	 * @return the sequence number for the event
	 */
	@Override
	public int getSequenceNumber() {
		return this.seqNumber;
	}

	//@formatter:off
	public String getRecordId() { return this.recordId; }

	public RecordKind getRecordKind() { return this.recordKind; }

	public String getRecordType() { return this.recordType; }

	@Override
	public boolean hasDataModelImpact() { return this.recordKind.hasDataModelClassPackage(); }

	public String getRecordExternalId() { return this.recordExternalId; }

	public boolean hasInvalidOwnershipVectors() { return this.hasInvalidOwnershipVectors; }

	/**
	 * This is the only mutable field. It is outside equals and hashCode, so setting it never
	 * changes how the event compares or hashes.
	 */
	public void setIterationDetails(final IterationDetails iterationDetails) { this.iterationDetails = iterationDetails; }
	
	public IterationDetails getIterationDetails() { return this.iterationDetails; }
	//@formatter:on

	@Override
	public <P, R> R accept(final ITransactionEventVisitor<P, R> visitor, final P parameter) {
		// Double dispatch: passing this as its concrete type selects the visitor's overload for
		// put-record events and returns its result.
		return visitor.visit(this, parameter);
	}

	@Override
	public int hashCode() {
		// Built from exactly the fields compared in equals, so equal events always share a hash.
		return Objects.hash(this.recordExternalId, this.recordId, this.recordKind, this.recordType);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PutRecordEvent)) {
			return false;
		}
		final PutRecordEvent other = (PutRecordEvent) obj;
		// The kind is compared by reference with ==, while the three strings use null-tolerant
		// Objects.equals.
		return Objects.equals(this.recordExternalId, other.recordExternalId) && Objects.equals(this.recordId, other.recordId)
				&& (this.recordKind == other.recordKind) && Objects.equals(this.recordType, other.recordType);
	}

	@Override
	public String toString() {
		//@formatter:off
		final StringBuilder builder = new StringBuilder();
		
		// The string includes the sequence, flag and iteration details, so two equal events can
		// still print differently.
		builder.append("PutRecordEvent [")
			.append("recordId='").append(this.recordId)
				.append("', ")
			.append("recordKind='").append(this.recordKind)
				.append("', ")
			.append("recordType='").append(this.recordType)
				.append("', ")
			.append("recordExternalId='").append(this.recordExternalId)
				.append("', ")
			.append("seqNumber='").append(this.seqNumber)
				.append("', ")
			.append("hasInvalidOwnershipVectors='").append(this.hasInvalidOwnershipVectors)
				.append("', ")
			.append("iterationDetails='").append(this.iterationDetails)
				.append("']");

		return builder.toString();
		//@formatter:on
	}
}
