/*
 * Carries a request to delete one data model class, named by its external id, for a tenant and an
 * optional transaction. Visitors reach it through accept, and equality and hashing extend the base
 * tenant and transaction comparison with the class id.
 */
package com.ds.apollo.er.crawler.bus;

import com.ds.apollo.er.crawler.util.Strings;

public class DeleteDataModelClassOrder extends IndexingOrder {

	private final String classExternalId;

	public DeleteDataModelClassOrder(String classExternalId, String tenant, String transactionId) {
		super(tenant, transactionId);
		// The id goes through Strings.requireNotNullOrEmpty before it is stored; equals and
		// hashCode below call methods on this field without a null check, so they rely on this
		// check keeping it non-null.
		this.classExternalId = Strings.requireNotNullOrEmpty(classExternalId, "classExternalId");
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
		if (!(obj instanceof DeleteDataModelClassOrder))
			return false;
		DeleteDataModelClassOrder other = (DeleteDataModelClassOrder) obj;
		if (!classExternalId.equals(other.classExternalId))
			return false;
		return true;
	}

	@Override
	public String getIdentifier() {
		return classExternalId;
	}

	public String getClassExternalId() {
		return classExternalId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + classExternalId.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "DeleteDataModelClassOrder [classExternalIId=" + classExternalId + ", tenant=" + tenant
				+ ", transactionId=" + transactionId + "]";
	}
}
