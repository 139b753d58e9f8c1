/*
 * Describes the Association record kind as a lazily created singleton. It reports its names and
 * RecordKind.ASSOCIATION, passes the User class name to its base constructor, and declares no
 * attributes of its own.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines the class for Association record of a Matrix data model.
 */
public class AssociationClass extends ERCrawlerDataModelClass {

    /** Symbolic name for Association type. */
    public static final String NAME = "Association";

    /** Fully qualified name for Association type. */
    public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName( PKG, NAME );

    /**
     * Double-checked locking on the volatile INSTANCE, so concurrent first callers share one
     * instance.
     */
    public static AssociationClass getInstance() {
        AssociationClass local = INSTANCE;
        if (local == null) {
            synchronized (AssociationClass.class) {
                local = INSTANCE;
                if (local == null) {
                    local = INSTANCE = new AssociationClass();
                }
            }
        }
        return local;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getFullyQualifiedName() {
        return FQ_NAME;
    }

    @Override
    public RecordKind getRecordKind() {
        return RecordKind.ASSOCIATION;
    }

    //
    // Private
    //

    private static volatile AssociationClass INSTANCE = null;


    private AssociationClass() {
        // The User class name goes to the base constructor, rather than the AdminRecord name used
        // by AccessList and Attribute.
        super( UserClass.FQ_NAME );
    }

    /** {@inheritDoc} */
    @Override
    protected List<ERCrawlerDataModelAttribute> createAttributes() {
        // A fresh, empty, mutable list: Association adds no attributes here.
        return new ArrayList<>();
    }
}
