/*
 * Describes the Group record class of the crawler data model as a lazily created singleton. It
 * reports its name, its fully qualified name and RecordKind.GROUP, and builds its attribute list.
 * All four attributes are list-structured references: child, parent and ancestor point back to
 * Group itself, while person points to PersonClass.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.ArrayList;
import java.util.List;

public class GroupClass extends ERCrawlerDataModelClass
{
    public static final String NAME = "Group";

    /**
     * Computed from the package constant and NAME when the class initializes. createAttributes
     * uses it, through getFullyQualifiedName, as the target of the self-references.
     */
    public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);

    /**
     * Volatile, so a thread that reads a non-null value also sees the object fully constructed
     * under the lock in getInstance.
     */
    private static volatile GroupClass INSTANCE = null;

    /**
     * Double-checked locking. After the first call the unsynchronized read returns at once, and
     * the re-read inside the lock stops two racing threads from each building an instance. Copying
     * into gc keeps the fast path to one volatile read.
     */
    public static GroupClass getInstance()
    {
        GroupClass gc = INSTANCE;
        if (gc == null)
        {
            synchronized (GroupClass.class)
            {
                gc = INSTANCE;
                if (gc == null)
                {
                    gc = INSTANCE = new GroupClass();
                }
            }
        }

        return gc;
    }

    /**
     * Private, so getInstance is the only way to obtain a GroupClass. It passes RPGClass.FQ_NAME
     * to the superclass constructor.
     */
    private GroupClass()
    {
        super(RPGClass.FQ_NAME);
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
        return RecordKind.GROUP;
    }

    /**
     * Each attribute gets its own Builder in its own block, so settings never carry over from one
     * attribute to the next. The key given to withValueMatchingPattern matches the attribute name,
     * and the path ends in [].id, for example child[].id.
     */
    @Override
    protected List<ERCrawlerDataModelAttribute> createAttributes()
    {
        List<ERCrawlerDataModelAttribute> attributes = new ArrayList<>();

        {
            ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withStructure(ERCrawlerDataModelAttribute.Structure.LIST);
            builder.withTypeParameter(getFullyQualifiedName());
            builder.withValueMatchingPattern("child", ERCrawlerConstants.SelectablePattern.CHILD_ARRAY_DOT_ID_PATTERN);
            attributes.add(builder.build("child", ERCrawlerDataModelAttribute.Type.REFERENCE, "child[].id"));
        }

        {
            ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withStructure(ERCrawlerDataModelAttribute.Structure.LIST);
            builder.withTypeParameter(getFullyQualifiedName());
            builder.withValueMatchingPattern("parent", ERCrawlerConstants.SelectablePattern.PARENT_ARRAY_DOT_ID_PATTERN);
            attributes.add(builder.build("parent", ERCrawlerDataModelAttribute.Type.REFERENCE, "parent[].id"));
        }

        {
            ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withStructure(ERCrawlerDataModelAttribute.Structure.LIST);
            builder.withTypeParameter(getFullyQualifiedName());
            builder.withValueMatchingPattern("ancestor", ERCrawlerConstants.SelectablePattern.ANCESTOR_ARRAY_DOT_ID_PATTERN);
            attributes.add(builder.build("ancestor", ERCrawlerDataModelAttribute.Type.REFERENCE, "ancestor[].id"));
        }
        {
            ERCrawlerDataModelAttribute.Builder builder = new ERCrawlerDataModelAttribute.Builder();
            builder.withStructure(ERCrawlerDataModelAttribute.Structure.LIST);
            builder.withTypeParameter(PersonClass.FQ_NAME);
            builder.withValueMatchingPattern("person", ERCrawlerConstants.SelectablePattern.PERSON_ARRAY_DOT_ID_PATTERN);
            attributes.add(builder.build("person", ERCrawlerDataModelAttribute.Type.REFERENCE, "person[].id"));
        }
        return attributes;
    }
}
