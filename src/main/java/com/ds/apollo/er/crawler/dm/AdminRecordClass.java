/*
 * Describes the attributes shared by admin records: a lazily created singleton whose class name
 * AccessListClass and AttributeClass pass to their base constructors, while it passes the Record
 * class name to its own. It stands for several record kinds, so getRecordKind has no single answer
 * and throws. createAttributes lists the common name, description, date, flag and package
 * attributes. It ends with a property map whose values carry the owning record's id.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines the class for AdminRecord record of a Matrix data model.
 */
public class AdminRecordClass extends ERCrawlerDataModelClass {

    /** Symbolic name for AdminRecord type. */
    public static final String NAME = "AdminRecord";

    /** Fully qualified name for AdminRecord type. */
    public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName( PKG, NAME );

    /**
     * Same double-checked locking as the other data model classes: the lock is taken only while
     * INSTANCE is still null.
     */
    public static AdminRecordClass getInstance() {
        AdminRecordClass local = INSTANCE;
        if (local == null) {
            synchronized (AdminRecordClass.class) {
                local = INSTANCE;
                if (local == null) {
                    local = INSTANCE = new AdminRecordClass();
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
        // This class represents a number of record types.
        throw new UnsupportedOperationException();
    }

    //
    // Private
    //

    private static volatile AdminRecordClass INSTANCE = null;


    private AdminRecordClass() {
        // Passes the Record class name to the base constructor.
        super( RecordClass.FQ_NAME );
    }

    /** {@inheritDoc} */
    @Override
    protected List<ERCrawlerDataModelAttribute> createAttributes() {

        // The order of the adds is the order of the attributes returned, with the property
        // attribute last.
        final List<ERCrawlerDataModelAttribute> attributes = new ArrayList<>();

        // Common object-related selectables:
        attributes.add( new ERCrawlerDataModelAttribute.Builder()
                        .build( "name", ERCrawlerDataModelAttribute.Type.STRING, "name" ) );
        attributes.add( new ERCrawlerDataModelAttribute.Builder()
                        .build( "description", ERCrawlerDataModelAttribute.Type.STRING, "description" ) );
        attributes.add( new ERCrawlerDataModelAttribute.Builder()
                        .build( "originated", ERCrawlerDataModelAttribute.Type.DATETIME, "originated" ) );
        attributes.add( new ERCrawlerDataModelAttribute.Builder()
                        .build( "modified", ERCrawlerDataModelAttribute.Type.DATETIME, "modified" ) );

        attributes.add( new ERCrawlerDataModelAttribute.Builder()
                        .build( "hidden", ERCrawlerDataModelAttribute.Type.BOOLEAN, "hidden" ) );
        attributes.add( new ERCrawlerDataModelAttribute.Builder()
                        .build( "istenantscope", ERCrawlerDataModelAttribute.Type.BOOLEAN, "istenantscope" ) );

        // A single reference to a PackageClass record, read from package.id.
        attributes.add( new ERCrawlerDataModelAttribute.Builder()
                        .withTypeParameter( PackageClass.FQ_NAME )
                        .build( "package", ERCrawlerDataModelAttribute.Type.REFERENCE, "package.id" ) );

        attributes.add( createPropertyAttribute() );

        return attributes;
    }

    private final ERCrawlerDataModelAttribute createPropertyAttribute() {

        // Arrays of refs
        final ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
        // A MAP of PropertyClass references read from property[].name and matched with the
        // property name pattern.
        builder.withStructure( ERCrawlerDataModelAttribute.Structure.MAP );
        builder.withTypeParameter( PropertyClass.FQ_NAME );
        builder.withValueMatchingPattern(
                "property",
                ERCrawlerConstants.SelectablePattern.PROPERTY_ARRAY_DOT_NAME_PATTERN );
        // Each value is prefixed with the record id:
        builder.withValuePrefixBuilder( record -> {
            // The prefix is rebuilt for each record from its id attribute; for a record whose id
            // is 42, each value starts with 42:.
            return record.getAttributeValue( "id" ) + ":";
        }
        );
        return builder.build( "property", ERCrawlerDataModelAttribute.Type.REFERENCE, "property[].name" );
    }
}
