/*
 * Describes the PathType record kind, built on AdminRecordClass, as a lazily created singleton
 * reporting RecordKind.PATH_TYPE. createAttributes lists its fields in a fixed order. First come
 * MAP-structured references to attributes, derived path types, connection types and business
 * object types, each read from the id of an array entry through its own pattern. A single derived
 * reference points back to this class. The booleans sparse, abstract and allowservice and the
 * strings kindof and fromcardinality follow, and a single owner reference to AdminRecordClass ends
 * the list.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.ERCrawlerConstants.SelectablePattern;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Builder;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Structure;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Type;

import java.util.ArrayList;
import java.util.List;

public class PathTypeClass extends ERCrawlerDataModelClass {
    public static final String NAME = "PathType";
    public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);

    /**
     * Singleton pattern
     */
    private static volatile PathTypeClass INSTANCE = null;

    public static PathTypeClass getInstance() {
        PathTypeClass ptc = INSTANCE;

        if(null == ptc) {
            synchronized(PathTypeClass.class) {
                ptc = INSTANCE;

                if(null == ptc) {
                    INSTANCE = ptc = new PathTypeClass();
                }
            }
        }

        return ptc;
    }

    private PathTypeClass() {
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
        return RecordKind.PATH_TYPE;
    }

    @Override
    protected List<ERCrawlerDataModelAttribute> createAttributes() {
        List<ERCrawlerDataModelAttribute> list = new ArrayList<ERCrawlerDataModelAttribute>();

        // 'attribute' attribute
        final Builder attributeBuilder = new Builder();
        // Every array reference in this class uses Structure.MAP, where Module, Package and Path
        // use Structure.LIST for theirs.
        attributeBuilder.withStructure(Structure.MAP);
        attributeBuilder.withTypeParameter(AttributeClass.FQ_NAME);
        attributeBuilder.withValueMatchingPattern("attribute", SelectablePattern.ATTRIBUTE_ARRAY_DOT_ID_PATTERN);
        list.add(attributeBuilder.build("attribute", Type.REFERENCE, "attribute[].id"));

        // 'immediateattribute' attribute
        final Builder immediateAttributeBuilder = new Builder();
        immediateAttributeBuilder.withStructure(Structure.MAP);
        immediateAttributeBuilder.withTypeParameter(AttributeClass.FQ_NAME);
        immediateAttributeBuilder.withValueMatchingPattern("immediateattribute", SelectablePattern.IMMEDIATEATTRIBUTE_ARRAY_DOT_ID_PATTERN);
        list.add(immediateAttributeBuilder.build("immediateattribute", Type.REFERENCE, "immediateattribute[].id"));

        // 'derived' attribute
        final Builder derivedBuilder = new Builder();
        // getFullyQualifiedName() returns FQ_NAME, so this is the same kind of self-reference that
        // ModuleClass writes as ModuleClass.FQ_NAME. derived is single-valued ("derived.id", no
        // structure), while derivative and immediatederivative below are maps over arrays. All
        // three point at PathTypeClass.
        derivedBuilder.withTypeParameter(getFullyQualifiedName());
        list.add(derivedBuilder.build("derived", Type.REFERENCE, "derived.id"));

        // 'derivative' attribute
        final Builder derivativeBuilder = new Builder();
        derivativeBuilder.withStructure(Structure.MAP);
        derivativeBuilder.withTypeParameter(getFullyQualifiedName());
        derivativeBuilder.withValueMatchingPattern("derivative", SelectablePattern.DERIVATIVE_ARRAY_DOT_ID_PATTERN);
        list.add(derivativeBuilder.build("derivative", Type.REFERENCE, "derivative[].id"));

        // 'immediatederivative' attribute
        final Builder immediateDerivativeBuilder = new Builder();
        immediateDerivativeBuilder.withStructure(Structure.MAP);
        immediateDerivativeBuilder.withTypeParameter(getFullyQualifiedName());
        immediateDerivativeBuilder.withValueMatchingPattern("immediatederivative", SelectablePattern.IMMEDIATE_DERIVATIVE_ARRAY_DOT_ID_PATTERN);
        list.add(immediateDerivativeBuilder.build("immediatederivative", Type.REFERENCE, "immediatederivative[].id"));

        // 'sparse' attribute
        list.add(new Builder().build("sparse", Type.BOOLEAN, "sparse"));

        // 'abstract' attribute
        list.add(new Builder().build("abstract", Type.BOOLEAN, "abstract"));

        // 'allowservice' attribute
        list.add(new Builder().build("allowservice", Type.BOOLEAN, "allowservice"));

        // 'kindof' attribute
        list.add(new Builder().build("kindof", Type.STRING, "kindof"));

        // 'fromcardinality' attribute
        list.add(new Builder().build("fromcardinality", Type.STRING, "fromcardinality"));

        // 'fromrel' attribute
        final Builder fromRelBuilder = new Builder();
        // The boolean and string fields above take no builder options. fromrel and torel target
        // ConnectionTypeClass, and fromtype and totype target BusinessObjectTypeClass. Each pair
        // differs only in its key, its pattern constant and its selectable.
        fromRelBuilder.withStructure(Structure.MAP);
        fromRelBuilder.withTypeParameter(ConnectionTypeClass.FQ_NAME);
        fromRelBuilder.withValueMatchingPattern("fromrel", SelectablePattern.FROMREL_ARRAY_DOT_ID_PATTERN);
        list.add(fromRelBuilder.build("fromrel", Type.REFERENCE, "fromrel[].id"));

        // 'torel' attribute
        final Builder toRelBuilder = new Builder();
        toRelBuilder.withStructure(Structure.MAP);
        toRelBuilder.withTypeParameter(ConnectionTypeClass.FQ_NAME);
        toRelBuilder.withValueMatchingPattern("torel", SelectablePattern.TOREL_ARRAY_DOT_ID_PATTERN);
        list.add(toRelBuilder.build("torel", Type.REFERENCE, "torel[].id"));

        // 'fromtype' attribute
        final Builder fromTypeBuilder = new Builder();
        fromTypeBuilder.withStructure(Structure.MAP);
        fromTypeBuilder.withTypeParameter(BusinessObjectTypeClass.FQ_NAME);
        fromTypeBuilder.withValueMatchingPattern("fromtype", SelectablePattern.FROMTYPE_ARRAY_DOT_ID_PATTERN);
        list.add(fromTypeBuilder.build("fromtype", Type.REFERENCE, "fromtype[].id"));

        // 'totype' attribute
        final Builder toTypeBuilder = new Builder();
        toTypeBuilder.withStructure(Structure.MAP);
        toTypeBuilder.withTypeParameter(BusinessObjectTypeClass.FQ_NAME);
        toTypeBuilder.withValueMatchingPattern("totype", SelectablePattern.TOTYPE_ARRAY_DOT_ID_PATTERN);
        list.add(toTypeBuilder.build("totype", Type.REFERENCE, "totype[].id"));

        // 'owner' attribute
        final Builder ownerBuilder = new Builder();
        // owner here is a single AdminRecordClass reference read from "owner.id", unlike Path's
        // BOOCClass owner, which reads "owner.physicalid".
        ownerBuilder.withTypeParameter(AdminRecordClass.FQ_NAME);
        list.add(ownerBuilder.build("owner", Type.REFERENCE, "owner.id"));

        // Seventeen attributes are returned, in the order added.
        return list;
    }

}
