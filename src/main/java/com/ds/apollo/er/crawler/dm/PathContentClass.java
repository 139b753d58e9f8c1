/*
 * Describes the PathContent record kind, built on ContentClass, as a lazily created singleton
 * reporting RecordKind.PATH_CONTENT. It adds a single owner reference to BOOCContentClass, read
 * from "pathcontent.owner". It also overrides getIgnoredSelectables to return a fixed set holding
 * only "id".
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Builder;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PathContentClass extends ERCrawlerDataModelClass {
    public static final String NAME = "PathContent";
    public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);

    /**
     * Filled once in the static block and wrapped as unmodifiable. The set returned by
     * getIgnoredSelectables is therefore one shared instance that callers cannot alter through
     * that reference.
     */
    private static final Set<String> IGNORED_SELECTABLES;

    static {
        Set<String> set = new HashSet<String>();
        set.add("id");
        IGNORED_SELECTABLES = Collections.unmodifiableSet(set);
    }

    /**
     * Singleton pattern
     */
    private static volatile PathContentClass INSTANCE = null;

    public static PathContentClass getInstance() {
        PathContentClass pcc = INSTANCE;

        if(null == pcc) {
            synchronized(PathContentClass.class) {
                pcc = INSTANCE;

                if(null == pcc) {
                    INSTANCE = pcc = new PathContentClass();
                }
            }
        }

        return pcc;
    }

    private PathContentClass() {
        super(ContentClass.FQ_NAME);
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
        return RecordKind.PATH_CONTENT;
    }

    @Override
    protected List<ERCrawlerDataModelAttribute> createAttributes() {
        List<ERCrawlerDataModelAttribute> list = new ArrayList<ERCrawlerDataModelAttribute>();

        // 'owner' attribute
        final Builder ownerBuilder = new Builder();
        ownerBuilder.withTypeParameter(BOOCContentClass.FQ_NAME);
        // The selectable is the nested "pathcontent.owner" path, and no structure is set, so this
        // is a single reference.
        list.add(ownerBuilder.build("owner", Type.REFERENCE, "pathcontent.owner"));

        return list;
    }

    @Override
    public Set<String> getIgnoredSelectables() {
        return IGNORED_SELECTABLES;
    }

}
