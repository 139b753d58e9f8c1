/*
 * Describes the Attribute admin record kind as a lazily created singleton that reports its names
 * and RecordKind.ATTRIBUTE and passes the AdminRecord class name to its base constructor.
 * createAttributes declares the scalar settings of an attribute definition, such as default, type,
 * format, maxlength and the reset flags. It also declares references to its dimension, its owner
 * and its interfaces, and reads its range values as a list.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines the class for Attribute record of a Matrix data model.
 */
public class AttributeClass extends ERCrawlerDataModelClass {

    /** Symbolic name for Attribute type. */
    public static final String NAME = "Attribute";

    /** Fully qualified name for Attribute type. */
    public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName( PKG, NAME );

    /**
     * Double-checked locking on the volatile INSTANCE; the re-read under the class lock keeps
     * concurrent first callers from creating two instances.
     */
    public static AttributeClass getInstance() {
        AttributeClass local = INSTANCE;
        if (local == null) {
            synchronized (AttributeClass.class) {
                local = INSTANCE;
                if (local == null) {
                    local = INSTANCE = new AttributeClass();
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
        return RecordKind.ATTRIBUTE;
    }

    //
    // Private
    //

    private static volatile AttributeClass INSTANCE = null;


    private AttributeClass() {
        super( AdminRecordClass.FQ_NAME );
    }

     /** {@inheritDoc} */
    @Override
    protected List<ERCrawlerDataModelAttribute> createAttributes() {

        // A new list on each call; attributes come back in the order they are added.
        final List<ERCrawlerDataModelAttribute> attributes = new ArrayList<>();

        attributes.add( new ERCrawlerDataModelAttribute.Builder()
                        .build( "default",
                                ERCrawlerDataModelAttribute.Type.STRING, "default" ) );
        attributes.add( new ERCrawlerDataModelAttribute.Builder()
                        .build( "multiline", ERCrawlerDataModelAttribute.Type.BOOLEAN, "multiline" ) );
        attributes.add( new ERCrawlerDataModelAttribute.Builder()
                        .build( "type", ERCrawlerDataModelAttribute.Type.STRING, "type" ) );
        {   // dimension
            final ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            // A single reference to a DimensionClass record, read from dimension.id.
            builder.withTypeParameter( DimensionClass.FQ_NAME );
            attributes.add( builder.build( "dimension", ERCrawlerDataModelAttribute.Type.REFERENCE, "dimension.id" ) );
        }
        attributes.add( new ERCrawlerDataModelAttribute.Builder()
                        .build( "format", ERCrawlerDataModelAttribute.Type.STRING, "format" ) );
        attributes.add( new ERCrawlerDataModelAttribute.Builder()
                        .build( "keepformat", ERCrawlerDataModelAttribute.Type.BOOLEAN, "keepformat" ) );
        // maxlength is the only INTEGER attribute here; the other scalars are strings or booleans.
        attributes.add( new ERCrawlerDataModelAttribute.Builder()
                        .build( "maxlength", ERCrawlerDataModelAttribute.Type.INTEGER, "maxlength" ) );
        attributes.add( new ERCrawlerDataModelAttribute.Builder()
                        .build( "valuetype", ERCrawlerDataModelAttribute.Type.STRING, "valuetype" ) );
        attributes.add( new ERCrawlerDataModelAttribute.Builder()
                        .build( "resetonclone", ERCrawlerDataModelAttribute.Type.BOOLEAN, "resetonclone" ) );
        attributes.add( new ERCrawlerDataModelAttribute.Builder()
                        .build( "resetonrevision", ERCrawlerDataModelAttribute.Type.BOOLEAN, "resetonrevision" ) );
        {   // owner
            final ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            // The owner reference is typed with the AdminRecord class name rather than one
            // specific kind.
            builder.withTypeParameter( AdminRecordClass.FQ_NAME );
            attributes.add( builder.build( "owner", ERCrawlerDataModelAttribute.Type.REFERENCE, "owner.id" ) );
        }
        {   // Array of refs.
            final ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            // Interfaces are kept as a MAP of InterfaceTypeClass references read from
            // interface[].id and matched with the interface id pattern.
            builder.withStructure( ERCrawlerDataModelAttribute.Structure.MAP );
            builder.withTypeParameter( InterfaceTypeClass.FQ_NAME );
            builder.withValueMatchingPattern(
                    "interface",
                    ERCrawlerConstants.SelectablePattern.INTERFACE_ARRAY_DOT_ID_PATTERN );
            attributes.add( builder.build( "interface", ERCrawlerDataModelAttribute.Type.REFERENCE, "interface[].id" ) );
        }
        {
            final ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            // range[] is read as a LIST of strings.
            builder.withStructure( ERCrawlerDataModelAttribute.Structure.LIST );
            attributes.add( builder.build( "range", ERCrawlerDataModelAttribute.Type.STRING, "range[]" ) );
        }
        // access is a plain string here, unlike the list and map access attributes declared for
        // AccessList.
        attributes.add(
                new ERCrawlerDataModelAttribute.Builder()
                        .build( "access", ERCrawlerDataModelAttribute.Type.STRING, "access" ) );

        return attributes;
    }

}
