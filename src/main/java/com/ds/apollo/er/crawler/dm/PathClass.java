/*
 * Describes the Path record kind, built on RecordClass rather than AdminRecordClass, as a lazily
 * created singleton reporting RecordKind.PATH. createAttributes defines single references to a
 * PathTypeClass type and a BOOCClass owner, and a list of BOOCClass element references. Five
 * string lists then read the kind, type, logicalid, majorid and proxystamp of the same element
 * array. Last come a list of InterfaceClass references whose values get a prefix built from the
 * record's external id, and a plain string service.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.ERCrawlerConstants.SelectablePattern;
import com.ds.apollo.er.crawler.data.RecordHelper;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Builder;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Structure;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Type;

import java.util.ArrayList;
import java.util.List;

public class PathClass extends ERCrawlerDataModelClass {

    public static final String NAME = "Path";
    public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);

    /**
     * Singleton pattern
     */
    private static volatile PathClass INSTANCE = null;

    public static PathClass getInstance() {
        PathClass pc = INSTANCE;

        if(null == pc) {
            synchronized(PathClass.class) {
                pc = INSTANCE;

                if(null == pc) {
                    INSTANCE = pc = new PathClass();
                }
            }
        }

        return pc;
    }

    protected PathClass() {
        // Path is the only class in this set that passes RecordClass's fully qualified name to the
        // base constructor.
        super(RecordClass.FQ_NAME);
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
        return RecordKind.PATH;
    }

    @Override
    protected List<ERCrawlerDataModelAttribute> createAttributes() {
        List<ERCrawlerDataModelAttribute> list = new ArrayList<ERCrawlerDataModelAttribute>();

        // 'type' attribute
        Builder typeAttBuilder = new Builder();
        typeAttBuilder.withTypeParameter(PathTypeClass.FQ_NAME);
        // "type.id" and "owner.physicalid" read one field of a single nested object and set no
        // structure, unlike the "[]" array selectables below.
        list.add(typeAttBuilder.build("type", Type.REFERENCE, "type.id"));

        // 'owner' attribute
        Builder ownerAttBuilder = new Builder();
        ownerAttBuilder.withTypeParameter(BOOCClass.FQ_NAME);
        list.add(ownerAttBuilder.build("owner", Type.REFERENCE, "owner.physicalid"));

        // 'element' attribute
        Builder elementAttBuilder = new Builder();
        elementAttBuilder.withTypeParameter(BOOCClass.FQ_NAME);
        elementAttBuilder.withStructure(Structure.LIST);
        elementAttBuilder.withValueMatchingPattern("element", SelectablePattern.ELEMENT_ARRAY_DOT_PHYSICALID_PATTERN);
        list.add(elementAttBuilder.build("element", Type.REFERENCE, "element[].physicalid"));

        // attribute for 'element' kind
        Builder elementKindAttBuilder = new Builder();
        // The five underscore-named string lists all match under the "element" key, each with its
        // own pattern. Together they capture further fields of the same element array whose
        // physicalid feeds the reference above.
        elementKindAttBuilder.withStructure(Structure.LIST);
        elementKindAttBuilder.withValueMatchingPattern("element", SelectablePattern.ELEMENT_ARRAY_DOT_KIND_PATTERN);
        list.add(elementKindAttBuilder.build("_element_kind", Type.STRING, "element[].kind"));

        // attribute for 'element' type
        Builder elementTypeAttBuilder = new Builder();
        elementTypeAttBuilder.withStructure(Structure.LIST);
        elementTypeAttBuilder.withValueMatchingPattern("element", SelectablePattern.ELEMENT_ARRAY_DOT_TYPE_PATTERN);
        list.add(elementTypeAttBuilder.build("_element_type", Type.STRING, "element[].type"));

        // attribute for 'element' logicalid
        Builder elementLogicalIdAttBuilder = new Builder();
        elementLogicalIdAttBuilder.withStructure(Structure.LIST);
        elementLogicalIdAttBuilder.withValueMatchingPattern("element", SelectablePattern.ELEMENT_ARRAY_DOT_LOGICALID_PATTERN);
        list.add(elementLogicalIdAttBuilder.build("_element_logicalid", Type.STRING, "element[].logicalid"));

        // attribute for 'element' majorid
        Builder elementMajorIdAttBuilder = new Builder();
        elementMajorIdAttBuilder.withStructure(Structure.LIST);
        elementMajorIdAttBuilder.withValueMatchingPattern("element", SelectablePattern.ELEMENT_ARRAY_DOT_MAJORID_PATTERN);
        list.add(elementMajorIdAttBuilder.build("_element_majorid", Type.STRING, "element[].majorid"));

        // attribute for 'element' proxystamp
        Builder elementProxyStampAttBuilder = new Builder();
        elementProxyStampAttBuilder.withStructure(Structure.LIST);
        elementProxyStampAttBuilder.withValueMatchingPattern("element", SelectablePattern.ELEMENT_ARRAY_DOT_PROXYSTAMP_PATTERN);
        list.add(elementProxyStampAttBuilder.build("_element_proxystamp", Type.STRING, "element[].proxystamp"));

        // 'interface' attribute
        Builder interfaceAttBuilder = new Builder();
        interfaceAttBuilder.withTypeParameter(InterfaceClass.FQ_NAME);
        interfaceAttBuilder.withStructure(Structure.LIST);
        // The prefix is RecordHelper.createExternalId on the record being crawled plus a colon. An
        // external id of "P1" gives the prefix "P1:".
        interfaceAttBuilder.withValuePrefixBuilder(record -> { return RecordHelper.createExternalId(record) + ":"; });
        list.add(interfaceAttBuilder.build("interface", Type.REFERENCE, "interface.id"));

        // 'service' attribute
        list.add(new Builder().build("service", Type.STRING, "service"));

        // Eleven attributes are returned, in the order added.
        return list;
    }

}
