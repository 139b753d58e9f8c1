/*
 * Describes the BusinessObjectContent record, which has no attributes of its own. Its only schema
 * detail is one ignored selectable, "id". Like the other record classes, it is a lazily created
 * singleton that reports its name, its fully qualified name and its RecordKind.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BusinessObjectContentClass extends ERCrawlerDataModelClass {
    public static final String NAME = "BusinessObjectContent";
    public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);
    /**
     * Holds "id". It is wrapped as unmodifiable because the same set is returned to every caller.
     */
    private static final Set<String> IGNORED_SELECTABLES;
    static {
        final Set<String> ignoredSelectables = new HashSet<>();
        ignoredSelectables.add("id");
        IGNORED_SELECTABLES = Collections.unmodifiableSet(ignoredSelectables);
    }
    private static volatile BusinessObjectContentClass INSTANCE = null;

    public static BusinessObjectContentClass getInstance() {
        BusinessObjectContentClass lcINSTANCE = INSTANCE;
        if (null == lcINSTANCE) {
            synchronized (BusinessObjectContentClass.class) {
                lcINSTANCE = INSTANCE;
                if (null == lcINSTANCE) {
                    INSTANCE = lcINSTANCE = new BusinessObjectContentClass();
                }
            }
        }
        return lcINSTANCE;
    }

    private BusinessObjectContentClass() {
        // Passes BOOCContentClass's fully qualified name to the base constructor.
        super(BOOCContentClass.FQ_NAME);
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
        return RecordKind.BUSINESS_OBJECT_CONTENT;
    }

    @Override
    protected List<ERCrawlerDataModelAttribute> createAttributes() {
        //The content record is kept to its logical representation, without attributes.
        return new ArrayList<>();
    }

    @Override
    public Set<String> getIgnoredSelectables() {
        // Returns the same shared set on every call.
        return IGNORED_SELECTABLES;
    }

}
