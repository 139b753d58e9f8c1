/*
 * Describes the LinkType administrative record class as a lazily created singleton that reports
 * RecordKind.LINK_TYPE and passes AdminRecordClass.FQ_NAME to its superclass constructor. Its
 * seven attributes share names and order with the first seven of InterfaceTypeClass: attribute,
 * immediateattribute, derived, derivative, immediatederivative, sparse and abstract. It has none
 * of the type, relationship, pathtype, parent, child, kindof or reset entries.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.ArrayList;
import java.util.List;

public class LinkTypeClass extends ERCrawlerDataModelClass
{
    public static final String NAME = "LinkType";
    
    public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);
    
    /**
     * Volatile so that a thread taking the unlocked path in getInstance sees a fully built
     * LinkTypeClass.
     */
    private static volatile LinkTypeClass INSTANCE = null;

    /**
     * Double-checked locking. After the first call no lock is taken, and the re-check under the
     * class lock keeps racing first callers from building two instances.
     */
    public static LinkTypeClass getInstance()
    {
        LinkTypeClass ltc = INSTANCE;
        if (ltc == null)
        {
            synchronized (LinkTypeClass.class)
            {
                ltc = INSTANCE;
                if (ltc == null)
                {
                    ltc = INSTANCE = new LinkTypeClass();
                }
            }
        }

        return ltc;
    }
    
    private LinkTypeClass() {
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
        return RecordKind.LINK_TYPE;
    }

    /**
     * A new Builder per block keeps each attribute's structure, type parameter and pattern
     * separate. Map references use the attribute name as the pattern key and a path ending in
     * [].id.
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
            // withStructure is not called for derived here, whereas InterfaceTypeClass sets LIST
            // for the attribute of the same name. The path derived.id has no [] segment.
            ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            // getFullyQualifiedName returns FQ_NAME, so derived, derivative and
            // immediatederivative all reference LinkType itself.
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
        
        // sparse and abstract are plain BOOLEAN attributes whose path equals their name, with no
        // structure or type parameter.
        attributes.add(new ERCrawlerDataModelAttribute.Builder()
                .build("sparse", ERCrawlerDataModelAttribute.Type.BOOLEAN, "sparse"));
        
        attributes.add(new ERCrawlerDataModelAttribute.Builder()
                .build("abstract", ERCrawlerDataModelAttribute.Type.BOOLEAN, "abstract"));

        return attributes;
    }
    
}
