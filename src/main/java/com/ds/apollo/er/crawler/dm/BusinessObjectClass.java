/*
 * Defines the schema of the BusinessObject record: the attributes a crawled record of this kind
 * carries, each tied to the selectable string it is read from. A single lazily created instance
 * reports its name, its fully qualified name and its RecordKind, and passes BOOCClass's fully
 * qualified name to the base constructor. createAttributes builds the attribute list. Reference
 * attributes name their target class by that class's FQ_NAME, so the record links to
 * BusinessObjectTypeClass, PolicyClass, ConnectionClass, FileClass and to itself.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.ArrayList;
import java.util.List;

/**
 * Logical representation of the BusinessObject top-level record with the selectables:
 * type.id, policy.id, current, state[], revision, majorrevision, minorrevision, majororder, minororder, isbestsofar, bestsofar.physicalid, exists, immutable, islockingenforced, ispublished, iscomposee, composer, to[].physicalid, from[].physicalid, format2[].file[].fileid
 */
public class BusinessObjectClass extends ERCrawlerDataModelClass {
    public static final String NAME = "BusinessObject";
    /**
     * Built from the shared PKG and NAME. This is the string other classes pass to
     * withTypeParameter; ConnectionClass uses it for its to and from references.
     */
    public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);
    /**
     * Declared volatile so that a thread reading a non-null value also sees the fully constructed
     * object under double-checked locking.
     */
    private static volatile BusinessObjectClass INSTANCE = null;

    public static BusinessObjectClass getInstance() {
        // Reads the volatile field only once on the common path, where the instance already
        // exists, so no lock is taken.
        BusinessObjectClass lcINSTANCE = INSTANCE;
        if (null == lcINSTANCE) {
            synchronized (BusinessObjectClass.class) {
                // Re-read inside the lock because another thread may have created the instance
                // between the first check and acquiring the monitor; this keeps the object to
                // exactly one.
                lcINSTANCE = INSTANCE;
                if (null == lcINSTANCE) {
                    INSTANCE = lcINSTANCE = new BusinessObjectClass();
                }
            }
        }
        return lcINSTANCE;
    }

    private BusinessObjectClass() {
        // Private, so getInstance is the only way to obtain the object.
        super(BOOCClass.FQ_NAME);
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
        return RecordKind.BUSINESS_OBJECT;
    }

    @Override
    protected List<ERCrawlerDataModelAttribute> createAttributes() {
        // Each call builds a new list, and attributes appear in the order they are added here.
        List<ERCrawlerDataModelAttribute> attributes = new ArrayList<>();

        final ERCrawlerDataModelAttribute.Builder typeBuilder = new ERCrawlerDataModelAttribute.Builder();
        typeBuilder.withTypeParameter(BusinessObjectTypeClass.FQ_NAME);
        // Arguments are the attribute name, its value type and the selectable it is read from.
        // withTypeParameter names the class this reference points to.
        attributes.add(typeBuilder.build("type", ERCrawlerDataModelAttribute.Type.REFERENCE, "type.id"));

        final ERCrawlerDataModelAttribute.Builder policyBuilder = new ERCrawlerDataModelAttribute.Builder();
        policyBuilder.withTypeParameter(PolicyClass.FQ_NAME);
        attributes.add(policyBuilder.build("policy", ERCrawlerDataModelAttribute.Type.REFERENCE, "policy.id"));
        // A plain builder with no structure or type parameter gives a single scalar value.
        attributes.add(new ERCrawlerDataModelAttribute.Builder().build("current", ERCrawlerDataModelAttribute.Type.STRING, "current"));
        
        final ERCrawlerDataModelAttribute.Builder stateBuilder = new ERCrawlerDataModelAttribute.Builder();
        // LIST structure pairs with the "state[]" selectable, which holds several values.
        stateBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.LIST);        
        attributes.add(stateBuilder.build("state", ERCrawlerDataModelAttribute.Type.STRING, "state[]"));
        
        attributes.add(new ERCrawlerDataModelAttribute.Builder().build("revision", ERCrawlerDataModelAttribute.Type.STRING, "revision"));
        attributes.add(new ERCrawlerDataModelAttribute.Builder().build("majorrevision", ERCrawlerDataModelAttribute.Type.STRING, "majorrevision"));
        attributes.add(new ERCrawlerDataModelAttribute.Builder().build("minorrevision", ERCrawlerDataModelAttribute.Type.STRING, "minorrevision"));
        // The two order fields are typed INTEGER, while the three revision fields above are
        // STRING.
        attributes.add(new ERCrawlerDataModelAttribute.Builder().build("majororder", ERCrawlerDataModelAttribute.Type.INTEGER, "majororder"));
        attributes.add(new ERCrawlerDataModelAttribute.Builder().build("minororder", ERCrawlerDataModelAttribute.Type.INTEGER, "minororder"));
        attributes.add(new ERCrawlerDataModelAttribute.Builder().build("isbestsofar", ERCrawlerDataModelAttribute.Type.BOOLEAN, "isbestsofar"));

        final ERCrawlerDataModelAttribute.Builder bestsofarBuilder = new ERCrawlerDataModelAttribute.Builder();
        // A self-reference: bestsofar points to another record of this same class, by physicalid
        // rather than by id.
        bestsofarBuilder.withTypeParameter(FQ_NAME);
        attributes.add(bestsofarBuilder.build("bestsofar", ERCrawlerDataModelAttribute.Type.REFERENCE, "bestsofar.physicalid"));

        attributes.add(new ERCrawlerDataModelAttribute.Builder().build("exists", ERCrawlerDataModelAttribute.Type.BOOLEAN, "exists"));
        attributes.add(new ERCrawlerDataModelAttribute.Builder().build("immutable", ERCrawlerDataModelAttribute.Type.BOOLEAN, "immutable"));
        attributes.add(new ERCrawlerDataModelAttribute.Builder().build("islockingenforced", ERCrawlerDataModelAttribute.Type.BOOLEAN, "islockingenforced"));
        attributes.add(new ERCrawlerDataModelAttribute.Builder().build("ispublished", ERCrawlerDataModelAttribute.Type.BOOLEAN, "ispublished"));
        attributes.add(new ERCrawlerDataModelAttribute.Builder().build("iscomposee", ERCrawlerDataModelAttribute.Type.BOOLEAN, "iscomposee"));
        attributes.add(new ERCrawlerDataModelAttribute.Builder().build("composer", ERCrawlerDataModelAttribute.Type.STRING, "composer"));

        final ERCrawlerDataModelAttribute.Builder toBuilder = new ERCrawlerDataModelAttribute.Builder();
        toBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.LIST);        
        toBuilder.withTypeParameter(ConnectionClass.FQ_NAME);                
        // The key passed here matches the attribute name, as it does for from and format below.
        toBuilder.withValueMatchingPattern("to", ERCrawlerConstants.SelectablePattern.TO_ARRAY_DOT_PHYSICALID_PATTERN); 
        attributes.add(toBuilder.build("to", ERCrawlerDataModelAttribute.Type.REFERENCE, "to[].physicalid"));

        final ERCrawlerDataModelAttribute.Builder fromBuilder = new ERCrawlerDataModelAttribute.Builder();
        fromBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.LIST);        
        fromBuilder.withTypeParameter(ConnectionClass.FQ_NAME);        
        fromBuilder.withValueMatchingPattern("from", ERCrawlerConstants.SelectablePattern.FROM_ARRAY_DOT_PHYSICALID_PATTERN);

        attributes.add(fromBuilder.build("from", ERCrawlerDataModelAttribute.Type.REFERENCE, "from[].physicalid"));

        final ERCrawlerDataModelAttribute.Builder formatBuilder = new ERCrawlerDataModelAttribute.Builder();
        // MULTIMAP holds the two-level selectable format2[].file[].fileid, where each format can
        // carry several file ids that reference FileClass.
        formatBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.MULTIMAP);
        formatBuilder.withTypeParameter(FileClass.FQ_NAME);
        //Prefixing with the physicalid of the BO so that each file value is tied to that BO only.
        formatBuilder.withValuePrefixBuilder(record -> record.getAttributeValue("physicalid") + ":");
        // The attribute is named "format" while its key and selectable use "format2", so lookups
        // by attribute name must use "format".
        formatBuilder.withValueMatchingPattern("format2", ERCrawlerConstants.SelectablePattern.FORMAT2_ARRAY_DOT_FILE_ARRAY_DOT_FILEID_PATTERN); 
        attributes.add(formatBuilder.build("format", ERCrawlerDataModelAttribute.Type.REFERENCE, "format2[].file[].fileid"));

        final ERCrawlerDataModelAttribute.Builder historyStateBuilder = new ERCrawlerDataModelAttribute.Builder();
        historyStateBuilder.withStructure(ERCrawlerDataModelAttribute.Structure.LIST);
        // This attribute and _state_details are the only ones built with the extra true argument.
        // _history_state uses LIST structure although its selectable has no "[]".
        attributes.add(historyStateBuilder.build("_history_state", ERCrawlerDataModelAttribute.Type.STRING, "_history_state", true));

        attributes.add(new ERCrawlerDataModelAttribute.Builder().build("_state_details", ERCrawlerDataModelAttribute.Type.BINARY, "_state_details",
                true));
        // The list holds 22 attributes. Two of them, _history_state and _state_details, are not in
        // the class Javadoc's selectable list.
        return attributes;
    }
}
