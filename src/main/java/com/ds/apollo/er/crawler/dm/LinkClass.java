/*
 * Describes the Link record class as a lazily created singleton that reports RecordKind.LINK and
 * passes RecordClass.FQ_NAME to its superclass constructor. Its attributes are a single BOOCClass
 * owner reference, a single LinkTypeClass type reference, and three plain strings.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.ArrayList;
import java.util.List;

public class LinkClass extends ERCrawlerDataModelClass
{
    public static final String NAME = "Link";
    
    public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);
    
    
    /**
     * Volatile so that the unlocked read in getInstance never sees a partly constructed LinkClass.
     */
    private static volatile LinkClass INSTANCE = null;

    /**
     * Double-checked locking: the class lock is taken only while INSTANCE is still null, and the
     * re-check inside it ensures a single instance.
     */
    public static LinkClass getInstance()
    {
        LinkClass lc = INSTANCE;
        if (lc == null)
        {
            synchronized (LinkClass.class)
            {
                lc = INSTANCE;
                if (lc == null)
                {
                    lc = INSTANCE = new LinkClass();
                }
            }
        }

        return lc;
    }
    
    private LinkClass() {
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
        return RecordKind.LINK;
    }

    @Override
    protected List<ERCrawlerDataModelAttribute> createAttributes()
    {
        List<ERCrawlerDataModelAttribute> attributes = new ArrayList<>();
        
        {
            // owner resolves through owner.physicalid, while type below uses type.id. Neither
            // reference sets a structure or a matching pattern.
            ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withTypeParameter(BOOCClass.FQ_NAME);
            attributes.add(builder.build("owner", ERCrawlerDataModelAttribute.Type.REFERENCE, "owner.physicalid"));
        }
        
        {
            ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withTypeParameter(LinkTypeClass.FQ_NAME);
            attributes.add(builder.build("type", ERCrawlerDataModelAttribute.Type.REFERENCE, "type.id"));
        }

        attributes.add(new ERCrawlerDataModelAttribute.Builder()
                .build("service", ERCrawlerDataModelAttribute.Type.STRING, "service"));
        
        // The attribute name to_uri differs from its path uri, whereas service and appdata use
        // their own names as paths.
        attributes.add(new ERCrawlerDataModelAttribute.Builder()
               .build("to_uri", ERCrawlerDataModelAttribute.Type.STRING, "uri"));

        attributes.add(new ERCrawlerDataModelAttribute.Builder()
                .build("appdata", ERCrawlerDataModelAttribute.Type.STRING, "appdata"));
        
        return attributes;
    }
    
}
