/*
 * Holds the tenant and the optional transaction id shared by every order, and defines equality and
 * hashing over just those two. Subclasses call super.equals and super.hashCode first and then add
 * their own fields.
 */
package com.ds.apollo.er.crawler.bus;

import java.util.Objects;

abstract class IndexingOrder implements IIndexingOrder {

    protected final String tenant;
    protected final String transactionId;

	public IndexingOrder(String tenant) {
		this(tenant, null);
	}

    public IndexingOrder(String tenant, String transactionId) {
        this.tenant = Objects.requireNonNull(tenant, "tenant");
        // Left unchecked on purpose of the contract: null means the order is outside any
        // transaction, and equals and hashCode handle null explicitly.
        this.transactionId = transactionId;
    }

    @Override
    public String getTenant() {
        return tenant;
    }

	@Override
	public String getTransactionId() {
		return transactionId;
	}

	@Override
 public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The test accepts any IndexingOrder subclass, so subclasses must add their own type test,
        // as the two delete orders do after calling super.equals.
        if (obj == null || !(obj instanceof IndexingOrder))
            return false;
        IndexingOrder other = (IndexingOrder) obj;
        if (!tenant.equals(other.tenant))
            return false;
        if (transactionId == null) {
            if (other.transactionId != null)
                return false;
        }
        else if (!transactionId.equals(other.transactionId))
            return false;
		return true;
	}

	@Override
 public int hashCode() {
		final int prime = 31;
        int result = 1;
        result = prime * result + tenant.hashCode();
        result = prime * result + ((transactionId == null) ? 0 : transactionId.hashCode());
		return result;
	}

	@Override
	public String toString() {
        return "IndexingOrder [tenant=" + tenant + ", transactionId=" + transactionId +"]";
	}
}
