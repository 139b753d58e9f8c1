/*
 * Names the five kinds of record that have types and maps each to the RecordKind constant for its
 * type definitions, for example CONNECTION to CONNECTION_TYPE; RecordKind.toRecordTypeKind reaches
 * these constants from the instance kinds.
 */
package com.ds.apollo.er.crawler.data;

public enum RecordTypeKind {
    BUSINESS_OBJECT,
    CONNECTION,
    INTERFACE,
    PATH,
    LINK;
    
    public final RecordKind toRecordKind() {
        switch (this) {
            case BUSINESS_OBJECT:
                return RecordKind.BUSINESS_OBJECT_TYPE;
            case CONNECTION:
                return RecordKind.CONNECTION_TYPE;
            case INTERFACE:
                return RecordKind.INTERFACE_TYPE;
            case PATH:
                return RecordKind.PATH_TYPE;
            case LINK:
                return RecordKind.LINK_TYPE;
            default:
                throw new UnsupportedOperationException(toString());
        }
    }
}
