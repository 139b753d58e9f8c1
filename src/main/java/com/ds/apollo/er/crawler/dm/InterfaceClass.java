/*
 * Describes the Interface record class as a lazily created singleton that reports
 * RecordKind.INTERFACE and passes RecordClass.FQ_NAME to its superclass constructor. Its three
 * attributes are a single InterfaceTypeClass reference read from type.id, a plain string name, and
 * an _owner reference to RecordClass.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.ArrayList;
import java.util.List;

public class InterfaceClass extends ERCrawlerDataModelClass
{
    public static final String NAME = "Interface";
    
    public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);
    
    private static volatile InterfaceClass INSTANCE = null;

    /**
     * Double-checked locking on the volatile INSTANCE. The unlocked read serves every call after
     * the first, and the re-check under the class lock ensures only one InterfaceClass is ever
     * constructed.
     */
    public static InterfaceClass getInstance()
    {
        InterfaceClass ic = INSTANCE;
        if (ic == null)
        {
            synchronized (InterfaceClass.class)
            {
                ic = INSTANCE;
                if (ic == null)
                {
                    ic = INSTANCE = new InterfaceClass();
                }
            }
        }

        return ic;
    }
    
    private InterfaceClass() {
        super(RecordClass.FQ_NAME);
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
        return RecordKind.INTERFACE;
    }

    /**
     * None of these attributes calls withStructure or sets a value matching pattern. _owner is the
     * only one built with the four-argument build, passing true, and its path _owner_externalid
     * has no dot segment.
     */
    @Override
    protected List<ERCrawlerDataModelAttribute> createAttributes()
    {
        List<ERCrawlerDataModelAttribute> attributes = new ArrayList<>();
        
        {
            ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withTypeParameter(InterfaceTypeClass.FQ_NAME);
            attributes.add(builder.build("type", ERCrawlerDataModelAttribute.Type.REFERENCE, "type.id"));
        }
        
        attributes.add(new ERCrawlerDataModelAttribute.Builder()
                .build("name", ERCrawlerDataModelAttribute.Type.STRING, "name"));

        {
            ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withTypeParameter(RecordClass.FQ_NAME);
            attributes.add(builder.build("_owner", ERCrawlerDataModelAttribute.Type.REFERENCE, "_owner_externalid", true));
        }

        return attributes;
    }
    
}
