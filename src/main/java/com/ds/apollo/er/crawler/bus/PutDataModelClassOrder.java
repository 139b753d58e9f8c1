package com.ds.apollo.er.crawler.bus;

import com.ds.apollo.er.crawler.ext.datamodel.api.ClassDefinition;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.Objects;

/**
 * PutDataModelClassOrder indexing command definition.
 * This can basically be translated as "register a data model".
 *
 */

public class PutDataModelClassOrder extends IndexingOrder {

    private final String classExternalId;
    private final ClassDefinition classDef;

    /**
     * A unique identifier will be assigned to this new PutDataModelClassOrder instance.
     *
     * @param classExternalId the external id of the data model class
     * @param classDef the class definition
     * @param tenant the tenant id
     */
    public PutDataModelClassOrder(final String classExternalId, ClassDefinition classDef, final String tenant) {
        // Delegates with a null transaction id. What the superclass does with it decides the
        // order's id.
        this(classExternalId, classDef, tenant, null);
    }

    /**
     * @param classExternalId
     *            the external id of the data model class
     * @param classDef
     *            the class definition
     * @param tenant
     *            the tenant id
     * @param transactionId
     *            assigned to this transactional order
     */
    public PutDataModelClassOrder(final String classExternalId, ClassDefinition classDef, final String tenant, final String transactionId) {

        super(tenant, transactionId);

        // The external id must be non-null and non-empty. It is also what getIdentifier returns.
        this.classExternalId = Strings.requireNotNullOrEmpty(classExternalId, "classExternalId");
        this.classDef = Objects.requireNonNull(classDef, "classDef");
    }

    @Override
    public <C, R> R accept(IndexingOrderVisitor<C, R> visitor, C context) {

        return visitor.visit(this, context);
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        // Equal orders need equal superclass state plus the same external id and class definition.
        if (!super.equals(o) || !(o instanceof PutDataModelClassOrder)) {
            return false;
        }

        final PutDataModelClassOrder order = (PutDataModelClassOrder) o;

        if (!(classExternalId.equals(order.classExternalId)
                && classDef.equals(order.classDef))
                ) {

            return false;
        }

        return true;
    }

    @Override
    public String getIdentifier() {
        return classExternalId;
    }

    public String getClassExternalId() {
        return classExternalId;
    }

    public ClassDefinition getClassDefinition() {
        return classDef;
    }

    @Override
    public int hashCode() {

        // Only the external id is hashed. Equal orders share it, so equals and hashCode stay
        // consistent while classDef is left out of the hash.
        int result = super.hashCode();
        result = 31 * result
                + classExternalId.hashCode();

        return result;
    }

    @Override
    public String toString() {

        return "PutDataModelClassOrder ["
                + "classExternalId=" + classExternalId
                + ", classDef=" + classDef
                + ", tenant=" + tenant
                + ", transactionId=" + transactionId
                + "]";
    }
}
