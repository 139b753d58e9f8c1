/*
 * Describes the Package record kind, built on AdminRecordClass like Module, as a lazily created
 * singleton reporting RecordKind.PACKAGE. Its createAttributes yields three attributes in order: a
 * plain string custom, then two list references, usespackage and member. Both references target
 * AdminRecordClass and read the id of each array entry through their own matching pattern.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.ERCrawlerConstants.SelectablePattern;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Builder;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Structure;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Type;

import java.util.ArrayList;
import java.util.List;

public class PackageClass extends ERCrawlerDataModelClass {
    public static final String NAME = "Package";
    public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);

    /**
     * Singleton pattern
     */
    private static volatile PackageClass INSTANCE = null;

    /**
     * Same double-checked locking as the other model classes: a single volatile read when the
     * instance is already set, and a second read under the class lock before constructing.
     */
    public static PackageClass getInstance() {
        PackageClass pc = INSTANCE;

        if(null == pc) {
            synchronized(PackageClass.class) {
                pc = INSTANCE;

                if(null == pc) {
                    INSTANCE = pc = new PackageClass();
                }
            }
        }

        return pc;
    }

    private PackageClass() {
        super(AdminRecordClass.FQ_NAME);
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
        return RecordKind.PACKAGE;
    }

    @Override
    protected List<ERCrawlerDataModelAttribute> createAttributes() {
        List<ERCrawlerDataModelAttribute> list = new ArrayList<ERCrawlerDataModelAttribute>();

        // 'custom' attribute
        list.add(new ERCrawlerDataModelAttribute.Builder().build("custom", Type.STRING, "custom"));

        // 'usespackage' attribute
        Builder usespackageAttBuilder = new Builder();
        usespackageAttBuilder.withStructure(Structure.LIST);
        // Targets are typed as AdminRecordClass, the same class name this class passes to its own
        // constructor, not as PackageClass itself.
        usespackageAttBuilder.withTypeParameter(AdminRecordClass.FQ_NAME);
        usespackageAttBuilder.withValueMatchingPattern("usespackage", SelectablePattern.USESPACKAGE_ARRAY_DOT_ID_PATTERN);
        list.add(usespackageAttBuilder.build("usespackage", Type.REFERENCE, "usespackage[].id"));

        // 'member' attribute
        Builder memberAttBuilder = new Builder();
        memberAttBuilder.withStructure(Structure.LIST);
        memberAttBuilder.withTypeParameter(AdminRecordClass.FQ_NAME);
        memberAttBuilder.withValueMatchingPattern("member", SelectablePattern.MEMBER_ARRAY_DOT_ID_PATTERN);
        list.add(memberAttBuilder.build("member", Type.REFERENCE, "member[].id"));

        return list;
    }

}
