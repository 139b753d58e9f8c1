/*
 * Describes the Connection record, which links two business objects. The singleton passes
 * BOOCClass's fully qualified name to the base constructor, as BusinessObjectClass does. Its six
 * attributes are single-valued: the connection type, a frozen flag, the to and from business
 * objects, and torel and fromrel references back to this same class.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.ArrayList;
import java.util.List;

/**
 * Logical representation of the Connection top-level record with the selectables:
 * type.id, isfrozen, to.physicalid, from.physicalid, torel.physicalid, fromrel.physicalid
 */
public class ConnectionClass extends ERCrawlerDataModelClass {
    public static final String NAME = "Connection";
    public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);
    private static volatile ConnectionClass INSTANCE = null;

    /**
     * Double-checked lazy singleton; the volatile field and the re-check inside the lock ensure a
     * single instance.
     */
    public static ConnectionClass getInstance() {
        ConnectionClass lcINSTANCE = INSTANCE;
        if (null == lcINSTANCE) {
            synchronized (ConnectionClass.class) {
                lcINSTANCE = INSTANCE;
                if (null == lcINSTANCE) {
                    INSTANCE = lcINSTANCE = new ConnectionClass();
                }
            }
        }
        return lcINSTANCE;
    }

    private ConnectionClass() {
        //NOTE: Consider extending BusinessObjectClass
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
        return RecordKind.CONNECTION;
    }

    @Override
    protected List<ERCrawlerDataModelAttribute> createAttributes() {
        List<ERCrawlerDataModelAttribute> attributes = new ArrayList<>();
        
        final ERCrawlerDataModelAttribute.Builder typeBuilder = new ERCrawlerDataModelAttribute.Builder();
        typeBuilder.withTypeParameter(ConnectionTypeClass.FQ_NAME);        
        // type references ConnectionTypeClass by id, while the endpoints below are read by
        // physicalid.
        attributes.add(typeBuilder.build("type", ERCrawlerDataModelAttribute.Type.REFERENCE, "type.id"));
        attributes.add(new ERCrawlerDataModelAttribute.Builder().build("isfrozen", ERCrawlerDataModelAttribute.Type.BOOLEAN, "isfrozen"));
        
        final ERCrawlerDataModelAttribute.Builder toBuilder = new ERCrawlerDataModelAttribute.Builder();
        // These are single references, while BusinessObjectClass's to and from attributes are LIST
        // references pointing to ConnectionClass.
        toBuilder.withTypeParameter(BusinessObjectClass.FQ_NAME);
        attributes.add(toBuilder.build("to", ERCrawlerDataModelAttribute.Type.REFERENCE, "to.physicalid"));

        final ERCrawlerDataModelAttribute.Builder fromBuilder = new ERCrawlerDataModelAttribute.Builder();
        fromBuilder.withTypeParameter(BusinessObjectClass.FQ_NAME);        
        attributes.add(fromBuilder.build("from", ERCrawlerDataModelAttribute.Type.REFERENCE, "from.physicalid"));

        final ERCrawlerDataModelAttribute.Builder torelBuilder = new ERCrawlerDataModelAttribute.Builder();
        // torel and fromrel are self-references, pointing to other Connection records.
        torelBuilder.withTypeParameter(FQ_NAME);                
        attributes.add(torelBuilder.build("torel", ERCrawlerDataModelAttribute.Type.REFERENCE, "torel.physicalid"));
               
        final ERCrawlerDataModelAttribute.Builder fromrelBuilder = new ERCrawlerDataModelAttribute.Builder();
        fromrelBuilder.withTypeParameter(FQ_NAME);        
        attributes.add(fromrelBuilder.build("fromrel", ERCrawlerDataModelAttribute.Type.REFERENCE, "fromrel.physicalid")); 

        // Six attributes, none with a structure or a value-matching pattern.
        return attributes;
    }
}
