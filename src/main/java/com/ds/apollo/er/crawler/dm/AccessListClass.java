/*
 * Describes the AccessList record kind for the crawler's data model: a lazily created singleton
 * that reports its names and RecordKind and lists the attributes to read for each access list. Its
 * constructor hands the AdminRecord class name to the base class. createAttributes declares
 * scalar, list, map and reference attributes, each built from a name, a value type and a
 * selectable. The accessbyname.pass selectable is declared twice, once as a map and once as an
 * inverted map.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines the class for AccessList record of a Matrix data model.
 */
public class AccessListClass extends ERCrawlerDataModelClass {

    /** Symbolic name for AccessList type. */
    public static final String NAME = "AccessList";

    /** Fully qualified name for AccessList type. */
    public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName( PKG, NAME );

    /**
     * Double-checked locking on the volatile INSTANCE: the unsynchronized read serves later calls,
     * and the re-read under the class lock keeps two first callers from building two instances.
     */
    public static AccessListClass getInstance() {
        AccessListClass local = INSTANCE;
        if (local == null) {
            synchronized (AccessListClass.class) {
                local = INSTANCE;
                if (local == null) {
                    local = INSTANCE = new AccessListClass();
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
        return RecordKind.ACCESS_LIST;
    }

    //
    // Private
    //

    private static volatile AccessListClass INSTANCE = null;


    private AccessListClass() {
        // Passes the AdminRecord class name, not this class's own, to the base constructor.
        super( AdminRecordClass.FQ_NAME );
    }

     /** {@inheritDoc} */
    @Override
    protected List<ERCrawlerDataModelAttribute> createAttributes() {

        // A new list on each call; the order of the adds is the order of the attributes returned.
        final List<ERCrawlerDataModelAttribute> attributes = new ArrayList<>();

        attributes.add(
                new ERCrawlerDataModelAttribute.Builder()
                        .build( "oid", ERCrawlerDataModelAttribute.Type.STRING, "oid" ) );

        {   // owner
            final ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withStructure( ERCrawlerDataModelAttribute.Structure.LIST );
            // The owner[] selectable is read as a list of strings.
            attributes.add( builder.build( "owner", ERCrawlerDataModelAttribute.Type.STRING, "owner[]" ) );
        }
        attributes.add(
                new ERCrawlerDataModelAttribute.Builder()
                        .build( "kind",
                                ERCrawlerDataModelAttribute.Type.STRING, "kind" ) );

        attributes.add( new ERCrawlerDataModelAttribute.Builder()
                        .build( "valid", ERCrawlerDataModelAttribute.Type.BOOLEAN, "valid" ) );

        attributes.add( new ERCrawlerDataModelAttribute.Builder()
                        .build( "obsolete", ERCrawlerDataModelAttribute.Type.BOOLEAN, "obsolete" ) );
        {   // Parent
            final ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            // The reference target is AccessListClass itself, so parent.id points to another
            // access list.
            builder.withTypeParameter( getFullyQualifiedName() ); // Self reference
            attributes.add(
                    builder.build(
                            "parent", ERCrawlerDataModelAttribute.Type.REFERENCE, "parent.id" ) );
        }

        {   // policy
            final ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withStructure( ERCrawlerDataModelAttribute.Structure.LIST );
            // Policies are a list of references to PolicyClass records read from policy[].id, with
            // the policy array id pattern registered under the name policy.
            builder.withTypeParameter( PolicyClass.FQ_NAME );
            builder.withValueMatchingPattern(
                    "policy",
                    ERCrawlerConstants.SelectablePattern.POLICY_ARRAY_DOT_ID_PATTERN );
            attributes.add( builder.build( "policy", ERCrawlerDataModelAttribute.Type.REFERENCE, "policy[].id" ) );
        }
        {   // state
            final ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withStructure( ERCrawlerDataModelAttribute.Structure.LIST );
            attributes.add( builder.build( "state", ERCrawlerDataModelAttribute.Type.STRING, "state[]" ) );
        }

        {   // "access.pass"
            final ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            // access.pass[] is kept as a MAP of strings rather than a list, with its own matching
            // pattern.
            builder.withStructure( ERCrawlerDataModelAttribute.Structure.MAP );
            builder.withValueMatchingPattern(
                    "access.pass",
                    ERCrawlerConstants.SelectablePattern.ACCESS_DOT_PASS_ARRAY_PATTERN );
            attributes.add( builder.build( "access.pass", ERCrawlerDataModelAttribute.Type.STRING, "access.pass[]" ) );
        }
        {   // "accessbyname.pass"
            final ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withStructure( ERCrawlerDataModelAttribute.Structure.MAP );
            builder.withValueMatchingPattern(
                    "accessbyname.pass",
                    ERCrawlerConstants.SelectablePattern.ACCESSBYNAME_DOT_PASS_ARRAY_PATTERN );
            attributes.add( builder.build( "accessbyname.pass", ERCrawlerDataModelAttribute.Type.STRING, "accessbyname.pass[]" ) );
        } {
            // Same selectable and pattern as the map above but with INVERTED_MAP structure; the
            // _inverted_ prefix makes the name _inverted_accessbyname.pass, so it does not clash
            // with the plain accessbyname.pass attribute.
            final ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withStructure( ERCrawlerDataModelAttribute.Structure.INVERTED_MAP );
            builder.withValueMatchingPattern(
                    "accessbyname.pass",
                    ERCrawlerConstants.SelectablePattern.ACCESSBYNAME_DOT_PASS_ARRAY_PATTERN );
            attributes.add( builder.build( "_inverted_" + "accessbyname.pass", ERCrawlerDataModelAttribute.Type.STRING,
                                           "accessbyname.pass[]" ) );
        }
        return attributes;
    }
}
