/*
 * Describes the BusinessObjectType administrative record. The singleton passes AdminRecordClass's
 * fully qualified name to the base constructor. createAttributes lists the type's references: to
 * attribute definitions, to other types in the derivation hierarchy, and to policies, connection
 * types, path types and, optionally, link types. Most of these are MAP-structured, each with a
 * value-matching pattern whose key equals the attribute name. The linktype attribute depends on
 * the ENABLE_CSL crawler variable, which is read each time createAttributes runs.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.ArrayList;
import java.util.List;

/**
 * Logical representation of the BusinessObjectType top-level record.
 */
public class BusinessObjectTypeClass extends ERCrawlerDataModelClass {
    public static final String NAME = "BusinessObjectType";
    public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);
    private static volatile BusinessObjectTypeClass INSTANCE = null;

    /**
     * Double-checked lazy singleton, the same as the other record classes. The volatile field plus
     * the re-check under the class lock ensure only one instance is created.
     */
    public static BusinessObjectTypeClass getInstance() {
        BusinessObjectTypeClass lcINSTANCE = INSTANCE;
        if (null == lcINSTANCE) {
            synchronized (BusinessObjectTypeClass.class) {
                lcINSTANCE = INSTANCE;
                if (null == lcINSTANCE) {
                    INSTANCE = lcINSTANCE = new BusinessObjectTypeClass();
                }
            }
        }
        return lcINSTANCE;
    }

    private BusinessObjectTypeClass() {
        // Private, so instances come only from getInstance.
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
        return RecordKind.BUSINESS_OBJECT_TYPE;
    }

    @Override
    protected List<ERCrawlerDataModelAttribute> createAttributes() {
        // A fresh list per call; attributes keep insertion order.
        List<ERCrawlerDataModelAttribute> attributes = new ArrayList<>();
        
        final ERCrawlerDataModelAttribute.Builder attributeBuilder = new ERCrawlerDataModelAttribute.Builder();
        // Unlike the LIST references on BusinessObjectClass, the multi-valued references here use
        // MAP structure. Each pairs a "[].id" selectable with a SelectablePattern constant through
        // withValueMatchingPattern.
        attributeBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.MAP);
        attributeBuilder.withTypeParameter(AttributeClass.FQ_NAME);
        attributeBuilder.withValueMatchingPattern("attribute", ERCrawlerConstants.SelectablePattern.ATTRIBUTE_ARRAY_DOT_ID_PATTERN);
        // Both attribute and immediateattribute point to AttributeClass and differ only in their
        // selectable and pattern.
        attributes.add(attributeBuilder.build("attribute", ERCrawlerDataModelAttribute.Type.REFERENCE, "attribute[].id"));

        final ERCrawlerDataModelAttribute.Builder immediateAttributeBuilder = new ERCrawlerDataModelAttribute.Builder();
        immediateAttributeBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.MAP);
        immediateAttributeBuilder.withTypeParameter(AttributeClass.FQ_NAME);
        immediateAttributeBuilder.withValueMatchingPattern("immediateattribute", ERCrawlerConstants.SelectablePattern.IMMEDIATEATTRIBUTE_ARRAY_DOT_ID_PATTERN);
        attributes.add(immediateAttributeBuilder.build("immediateattribute", ERCrawlerDataModelAttribute.Type.REFERENCE, "immediateattribute[].id"));

        final ERCrawlerDataModelAttribute.Builder derivedBuilder = new ERCrawlerDataModelAttribute.Builder();
        // getFullyQualifiedName returns the static FQ_NAME, so derived is a single-valued
        // self-reference to another BusinessObjectType record.
        derivedBuilder.withTypeParameter(getFullyQualifiedName());        
        attributes.add(derivedBuilder.build("derived", ERCrawlerDataModelAttribute.Type.REFERENCE, "derived.id"));

        final ERCrawlerDataModelAttribute.Builder derivativeBuilder = new ERCrawlerDataModelAttribute.Builder();
        // derivative and immediatederivative are the multi-valued counterparts of derived, also
        // pointing back at this class.
        derivativeBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.MAP);        
        derivativeBuilder.withTypeParameter(getFullyQualifiedName());        
        derivativeBuilder.withValueMatchingPattern("derivative", ERCrawlerConstants.SelectablePattern.DERIVATIVE_ARRAY_DOT_ID_PATTERN);
        attributes.add(derivativeBuilder.build("derivative", ERCrawlerDataModelAttribute.Type.REFERENCE, "derivative[].id"));
        
        final ERCrawlerDataModelAttribute.Builder immediateDerivativeBuilder = new ERCrawlerDataModelAttribute.Builder();
        immediateDerivativeBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.MAP);        
        immediateDerivativeBuilder.withTypeParameter(getFullyQualifiedName());        
        immediateDerivativeBuilder.withValueMatchingPattern("immediatederivative", ERCrawlerConstants.SelectablePattern.IMMEDIATE_DERIVATIVE_ARRAY_DOT_ID_PATTERN);
        attributes.add(immediateDerivativeBuilder.build("immediatederivative", ERCrawlerDataModelAttribute.Type.REFERENCE, "immediatederivative[].id"));

        // Scalar flags need no builder options.
        attributes.add(new ERCrawlerDataModelAttribute.Builder().build("sparse", ERCrawlerDataModelAttribute.Type.BOOLEAN, "sparse"));
        attributes.add(new ERCrawlerDataModelAttribute.Builder().build("abstract", ERCrawlerDataModelAttribute.Type.BOOLEAN, "abstract"));

        final ERCrawlerDataModelAttribute.Builder policyBuilder = new ERCrawlerDataModelAttribute.Builder();
        // Here policy is a MAP of references read from "policy[].id", whereas BusinessObjectClass
        // keeps a single policy read from "policy.id".
        policyBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.MAP);        
        policyBuilder.withTypeParameter(PolicyClass.FQ_NAME);
        policyBuilder.withValueMatchingPattern("policy", ERCrawlerConstants.SelectablePattern.POLICY_ARRAY_DOT_ID_PATTERN);
        //TODO: Should it be a policy or just string?
        attributes.add(policyBuilder.build("policy", ERCrawlerDataModelAttribute.Type.REFERENCE, "policy[].id")); 
        // kindof is a plain string, not a reference to another type record.
        attributes.add(new ERCrawlerDataModelAttribute.Builder().build("kindof", ERCrawlerDataModelAttribute.Type.STRING, "kindof"));
        
        final ERCrawlerDataModelAttribute.Builder createBuilder = new ERCrawlerDataModelAttribute.Builder();
        // create is the one multi-valued attribute here that uses LIST rather than MAP, and it
        // holds strings, not references.
        createBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.LIST);
        attributes.add(createBuilder.build("create", ERCrawlerDataModelAttribute.Type.STRING, "create[]"));

        attributes.add(new ERCrawlerDataModelAttribute.Builder().build("access", ERCrawlerDataModelAttribute.Type.STRING, "access"));
        attributes.add(new ERCrawlerDataModelAttribute.Builder().build("composed", ERCrawlerDataModelAttribute.Type.BOOLEAN, "composed"));
        attributes.add(new ERCrawlerDataModelAttribute.Builder().build("lowobjectcount", ERCrawlerDataModelAttribute.Type.BOOLEAN, "lowobjectcount"));

        final ERCrawlerDataModelAttribute.Builder fromrelBuilder = new ERCrawlerDataModelAttribute.Builder();
        fromrelBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.MAP);                
        // fromrel and torel reference ConnectionTypeClass records by id.
        fromrelBuilder.withTypeParameter(ConnectionTypeClass.FQ_NAME);
        fromrelBuilder.withValueMatchingPattern("fromrel", ERCrawlerConstants.SelectablePattern.FROMREL_ARRAY_DOT_ID_PATTERN);
        attributes.add(fromrelBuilder.build("fromrel", ERCrawlerDataModelAttribute.Type.REFERENCE, "fromrel[].id"));

        final ERCrawlerDataModelAttribute.Builder torelBuilder = new ERCrawlerDataModelAttribute.Builder();
        torelBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.MAP);        
        torelBuilder.withTypeParameter(ConnectionTypeClass.FQ_NAME);
        torelBuilder.withValueMatchingPattern("torel", ERCrawlerConstants.SelectablePattern.TOREL_ARRAY_DOT_ID_PATTERN);
        attributes.add(torelBuilder.build("torel", ERCrawlerDataModelAttribute.Type.REFERENCE, "torel[].id"));

        final ERCrawlerDataModelAttribute.Builder fromPathTypeBuilder = new ERCrawlerDataModelAttribute.Builder();
        fromPathTypeBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.MAP);        
        // frompathtype, topathtype and pathtype all reference PathTypeClass and differ only in
        // selectable and pattern.
        fromPathTypeBuilder.withTypeParameter(PathTypeClass.FQ_NAME);
        fromPathTypeBuilder.withValueMatchingPattern("frompathtype", ERCrawlerConstants.SelectablePattern.FROMPATHTYPE_ARRAY_DOT_ID_PATTERN);
        attributes.add(fromPathTypeBuilder.build("frompathtype", ERCrawlerDataModelAttribute.Type.REFERENCE, "frompathtype[].id"));

        final ERCrawlerDataModelAttribute.Builder toPathTypeBuilder = new ERCrawlerDataModelAttribute.Builder();
        toPathTypeBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.MAP);        
        toPathTypeBuilder.withTypeParameter(PathTypeClass.FQ_NAME);
        toPathTypeBuilder.withValueMatchingPattern("topathtype", ERCrawlerConstants.SelectablePattern.TOPATHTYPE_ARRAY_DOT_ID_PATTERN);
        attributes.add(toPathTypeBuilder.build("topathtype", ERCrawlerDataModelAttribute.Type.REFERENCE, "topathtype[].id"));

        final ERCrawlerDataModelAttribute.Builder pathTypeBuilder = new ERCrawlerDataModelAttribute.Builder();
        pathTypeBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.MAP);       
        pathTypeBuilder.withTypeParameter(PathTypeClass.FQ_NAME);
        pathTypeBuilder.withValueMatchingPattern("pathtype", ERCrawlerConstants.SelectablePattern.PATHTYPE_ARRAY_DOT_ID_PATTERN);
        attributes.add(pathTypeBuilder.build("pathtype", ERCrawlerDataModelAttribute.Type.REFERENCE, "pathtype[].id"));

        //Link types are only exposed when the CSL variable is enabled.
        if (CrawlerVariable.BooleanVariable.ENABLE_CSL.getValue()) {            
            // With the variable on, the list has 19 attributes. With it off, linktype is left out
            // and the list has 18.
            final ERCrawlerDataModelAttribute.Builder linkTypeBuilder = new ERCrawlerDataModelAttribute.Builder();
            linkTypeBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.MAP);                
            linkTypeBuilder.withTypeParameter(LinkTypeClass.FQ_NAME);
            linkTypeBuilder.withValueMatchingPattern("linktype", ERCrawlerConstants.SelectablePattern.LINKTYPE_ARRAY_DOT_ID_PATTERN);
            attributes.add(linkTypeBuilder.build("linktype", ERCrawlerDataModelAttribute.Type.REFERENCE, "linktype[].id"));
        }

        // Returned as a plain mutable ArrayList.
        return attributes;
    }
}
