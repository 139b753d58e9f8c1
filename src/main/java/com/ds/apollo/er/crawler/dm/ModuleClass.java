/*
 * Describes the Module record kind for the crawler's data model as a lazily created singleton
 * whose overrides report its name, its fully qualified name and RecordKind.MODULE.
 * createAttributes builds one ERCrawlerDataModelAttribute per field, each through a fresh Builder.
 * The fields are a plain string uuid, three list references to BranchClass read from array
 * selectables, and single references to another module, a branch and a branch iteration.
 * sourcebranchiter is the only attribute here whose value is made to depend on another field of
 * the same record.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.ERCrawlerConstants.SelectablePattern;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Builder;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Structure;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Type;

import java.util.ArrayList;
import java.util.List;

public class ModuleClass extends ERCrawlerDataModelClass {
    public static final String NAME = "Module";
    /**
     * Computed once during class initialization from the shared PKG value and NAME.
     * getFullyQualifiedName and the sourcemodule self-reference both read this field.
     */
    public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);

    /**
     * Singleton pattern
     */
    private static volatile ModuleClass INSTANCE = null;

    /**
     * Double-checked locking: the volatile field is read once into a local on the fast path, then
     * reread under the class lock, so two threads that both see null still create only one
     * instance.
     */
    public static ModuleClass getInstance() {
        ModuleClass mc = INSTANCE;

        if(null == mc) {
            synchronized(ModuleClass.class) {
                mc = INSTANCE;

                if(null == mc) {
                    INSTANCE = mc = new ModuleClass();
                }
            }
        }

        return mc;
    }

    private ModuleClass() {
        // Hands AdminRecordClass's fully qualified name to the base constructor, as PackageClass
        // and PathTypeClass also do.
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
        return RecordKind.MODULE;
    }

    @Override
    protected List<ERCrawlerDataModelAttribute> createAttributes() {
        List<ERCrawlerDataModelAttribute> list = new ArrayList<ERCrawlerDataModelAttribute>();

        // 'uuid' attribute
        list.add(new ERCrawlerDataModelAttribute.Builder().build("uuid", Type.STRING, "uuid"));

        // 'branch' attribute
        Builder branchAttBuilder = new Builder();
        // The three branch lists share one shape: LIST structure, BranchClass as target, and a
        // pattern keyed by the attribute's own name. Only the key, the pattern constant and the
        // selectable differ between them.
        branchAttBuilder.withStructure(Structure.LIST);
        branchAttBuilder.withValueMatchingPattern("branch", SelectablePattern.BRANCH_ARRAY_DOT_UUID_PATTERN);
        branchAttBuilder.withTypeParameter(BranchClass.FQ_NAME);
        list.add(branchAttBuilder.build("branch", Type.REFERENCE, "branch[].uuid"));

        // 'allbranch' attribute
        Builder allbranchAttBuilder = new Builder();
        allbranchAttBuilder.withStructure(Structure.LIST);
        allbranchAttBuilder.withTypeParameter(BranchClass.FQ_NAME);
        allbranchAttBuilder.withValueMatchingPattern("allbranch", SelectablePattern.ALLBRANCH_ARRAY_DOT_UUID_PATTERN);
        list.add(allbranchAttBuilder.build("allbranch", Type.REFERENCE, "allbranch[].uuid"));

        // 'deactivatedbranch' attribute
        Builder deactivatedbranchAttBuilder = new Builder();
        deactivatedbranchAttBuilder.withStructure(Structure.LIST);
        deactivatedbranchAttBuilder.withTypeParameter(BranchClass.FQ_NAME);
        deactivatedbranchAttBuilder.withValueMatchingPattern("deactivatedbranch", SelectablePattern.DEACTIVATEDBRANCH_ARRAY_DOT_UUID_PATTERN);
        list.add(deactivatedbranchAttBuilder.build("deactivatedbranch", Type.REFERENCE, "deactivatedbranch[].uuid"));

        // 'sourcemodule' attribute
        Builder sourcemoduleAttBuilder = new Builder();
        sourcemoduleAttBuilder.withTypeParameter(ModuleClass.FQ_NAME); // self reference
        list.add(sourcemoduleAttBuilder.build("sourcemodule",  Type.REFERENCE, "sourcemoduleuuid"));

        // 'sourcebranch' attribute
        Builder sourcebranchAttBuilder = new Builder();
        sourcebranchAttBuilder.withTypeParameter(BranchClass.FQ_NAME);
        list.add(sourcebranchAttBuilder.build("sourcebranch",  Type.REFERENCE, "sourcebranchuuid"));

        // 'sourcebranchiter' attribute
        Builder sourcebranchiterAttBuilder = new Builder();
        sourcebranchiterAttBuilder.withTypeParameter(BranchIterationClass.FQ_NAME);
        // The string "-1" is registered as this attribute's ignored value; no other attribute in
        // this class sets one.
        sourcebranchiterAttBuilder.withIgnoredValue("-1");
        // The prefix is computed from the record being crawled: a record whose sourcebranchuuid is
        // "b1" gives the prefix "b1:" to go with its own sourcebranchiter value.
        sourcebranchiterAttBuilder.withValuePrefixBuilder(record -> { return record.getAttributeValue("sourcebranchuuid") + ":"; });
        list.add(sourcebranchiterAttBuilder.build("sourcebranchiter", Type.REFERENCE, "sourcebranchiter"));

        // A new list with new attribute objects is built on each call, in the order the fields
        // were added.
        return list;
    }

}
