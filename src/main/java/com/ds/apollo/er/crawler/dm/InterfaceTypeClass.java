/*
 * Describes the InterfaceType administrative record class as a lazily created singleton that
 * reports RecordKind.INTERFACE_TYPE and passes AdminRecordClass.FQ_NAME to its superclass
 * constructor. createAttributes returns fifteen attribute descriptors. These are map-structured
 * references to attributes, derivatives, business object types, connection types, path types, and
 * all parents and children, plus a list-structured derived reference, four boolean flags and a
 * list of kindof strings.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.ArrayList;
import java.util.List;

public class InterfaceTypeClass extends ERCrawlerDataModelClass
{
    public static final String NAME = "InterfaceType";
    
    public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);
    
    /**
     * Volatile, so a non-null value read without the lock is always a fully constructed instance.
     */
    private static volatile InterfaceTypeClass INSTANCE = null;

    /**
     * Double-checked locking: one volatile read on the fast path, and a second check under the
     * class lock so concurrent first callers share one instance.
     */
    public static InterfaceTypeClass getInstance()
    {
        InterfaceTypeClass itc = INSTANCE;
        if (itc == null)
        {
            synchronized (InterfaceTypeClass.class)
            {
                itc = INSTANCE;
                if (itc == null)
                {
                    itc = INSTANCE = new InterfaceTypeClass();
                }
            }
        }

        return itc;
    }
    
    private InterfaceTypeClass() {
        super(AdminRecordClass.FQ_NAME);
    }
    
    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getFullyQualifiedName()
    {
        return FQ_NAME;
    }
    
    @Override
    public RecordKind getRecordKind()
    {
        return RecordKind.INTERFACE_TYPE;
    }

    /**
     * Every block starts from a new Builder. Map-structured references pair the attribute name
     * with a matching pattern of the same key, and use a path ending in [].id, such as
     * attribute[].id for AttributeClass targets.
     */
    @Override
    protected List<ERCrawlerDataModelAttribute> createAttributes()
    {
        List<ERCrawlerDataModelAttribute> attributes = new ArrayList<>();
        
        {
            ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withStructure(ERCrawlerDataModelAttribute.Structure.MAP);
            builder.withTypeParameter(AttributeClass.FQ_NAME);
            builder.withValueMatchingPattern("attribute", ERCrawlerConstants.SelectablePattern.ATTRIBUTE_ARRAY_DOT_ID_PATTERN);
            attributes.add(builder.build("attribute", ERCrawlerDataModelAttribute.Type.REFERENCE, "attribute[].id"));
        }
        
        {
            ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withStructure(ERCrawlerDataModelAttribute.Structure.MAP);
            builder.withTypeParameter(AttributeClass.FQ_NAME);
            builder.withValueMatchingPattern("immediateattribute", ERCrawlerConstants.SelectablePattern.IMMEDIATEATTRIBUTE_ARRAY_DOT_ID_PATTERN);
            attributes.add(builder.build("immediateattribute", ERCrawlerDataModelAttribute.Type.REFERENCE, "immediateattribute[].id"));
        }
  
        {
            // derived is the only self-reference here built as a LIST with no value matching
            // pattern. Its path, derived.id, has no [] segment, unlike the map references around
            // it.
            ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withStructure(ERCrawlerDataModelAttribute.Structure.LIST);
            // getFullyQualifiedName returns FQ_NAME in this class. So these self-references and
            // the later allparents and allchildren blocks, which write FQ_NAME directly, all
            // target InterfaceType.
            builder.withTypeParameter(getFullyQualifiedName());
            attributes.add(builder.build("derived", ERCrawlerDataModelAttribute.Type.REFERENCE, "derived.id"));
        }
        
        {
            ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withStructure(ERCrawlerDataModelAttribute.Structure.MAP);
            builder.withTypeParameter(getFullyQualifiedName());
            builder.withValueMatchingPattern("derivative", ERCrawlerConstants.SelectablePattern.DERIVATIVE_ARRAY_DOT_ID_PATTERN);
            attributes.add(builder.build("derivative", ERCrawlerDataModelAttribute.Type.REFERENCE, "derivative[].id"));
        }
        
        {
            ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withStructure(ERCrawlerDataModelAttribute.Structure.MAP);
            builder.withTypeParameter(getFullyQualifiedName());
            builder.withValueMatchingPattern("immediatederivative", ERCrawlerConstants.SelectablePattern.IMMEDIATE_DERIVATIVE_ARRAY_DOT_ID_PATTERN);
            attributes.add(builder.build("immediatederivative", ERCrawlerDataModelAttribute.Type.REFERENCE, "immediatederivative[].id"));
        }
        
        // Plain flags take only a name, the BOOLEAN type and a path equal to the name. No
        // structure, type parameter or pattern is set.
        attributes.add(new ERCrawlerDataModelAttribute.Builder()
                .build("sparse", ERCrawlerDataModelAttribute.Type.BOOLEAN, "sparse"));
        
        attributes.add(new ERCrawlerDataModelAttribute.Builder()
                .build("abstract", ERCrawlerDataModelAttribute.Type.BOOLEAN, "abstract"));
        
        {
            ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withStructure(ERCrawlerDataModelAttribute.Structure.MAP);
            // InterfaceClass also uses the attribute name type, but here it is a map of
            // BusinessObjectTypeClass references read from type[].id, not a single reference.
            builder.withTypeParameter(BusinessObjectTypeClass.FQ_NAME);
            builder.withValueMatchingPattern("type", ERCrawlerConstants.SelectablePattern.TYPE_ARRAY_DOT_ID_PATTERN);
            attributes.add(builder.build("type", ERCrawlerDataModelAttribute.Type.REFERENCE, "type[].id"));
        }        
        
        {
            ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withStructure(ERCrawlerDataModelAttribute.Structure.MAP);
            builder.withTypeParameter(ConnectionTypeClass.FQ_NAME);
            builder.withValueMatchingPattern("relationship", ERCrawlerConstants.SelectablePattern.RELATIONSHIP_ARRAY_DOT_ID_PATTERN);
            attributes.add(builder.build("relationship", ERCrawlerDataModelAttribute.Type.REFERENCE, "relationship[].id"));
        }
        
        {
            ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withStructure(ERCrawlerDataModelAttribute.Structure.MAP);
            builder.withTypeParameter(PathTypeClass.FQ_NAME);
            builder.withValueMatchingPattern("pathtype", ERCrawlerConstants.SelectablePattern.PATHTYPE_ARRAY_DOT_ID_PATTERN);
            attributes.add(builder.build("pathtype", ERCrawlerDataModelAttribute.Type.REFERENCE, "pathtype[].id"));
        }
        
        {
            ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withStructure(ERCrawlerDataModelAttribute.Structure.MAP);
            builder.withTypeParameter(FQ_NAME);
            builder.withValueMatchingPattern("allparents", ERCrawlerConstants.SelectablePattern.ALLPARENTS_ARRAY_DOT_ID_PATTERN);
            attributes.add(builder.build("allparents", ERCrawlerDataModelAttribute.Type.REFERENCE, "allparents[].id"));
        }

        {
            ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withStructure(ERCrawlerDataModelAttribute.Structure.MAP);
            builder.withTypeParameter(FQ_NAME);
            builder.withValueMatchingPattern("allchildren", ERCrawlerConstants.SelectablePattern.ALLCHILDREN_ARRAY_DOT_ID_PATTERN);
            attributes.add(builder.build("allchildren", ERCrawlerDataModelAttribute.Type.REFERENCE, "allchildren[].id"));
        }
        
        {
            // kindof is the only list here with STRING values, so it supplies no type parameter
            // and no matching pattern.
            ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withStructure(ERCrawlerDataModelAttribute.Structure.LIST);
            attributes.add(builder.build("kindof", ERCrawlerDataModelAttribute.Type.STRING, "kindof"));
        }
        
        // resetonclone and resetonrevision follow the same shape as sparse and abstract: a boolean
        // whose path equals its name.
        attributes.add(new ERCrawlerDataModelAttribute.Builder()
                .build("resetonclone", ERCrawlerDataModelAttribute.Type.BOOLEAN, "resetonclone"));
        
        attributes.add(new ERCrawlerDataModelAttribute.Builder()
                .build("resetonrevision", ERCrawlerDataModelAttribute.Type.BOOLEAN, "resetonrevision"));

        return attributes;
    }
    
}
