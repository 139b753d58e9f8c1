/*
 * Converts an ERCrawlableType into the RecordKind constant with the same name, one switch case for
 * each listed constant. A null argument fails before the switch. Any constant without a case
 * reaches the default branch and throws UnsupportedOperationException carrying the constant's
 * name.
 */
package com.ds.apollo.er.crawler.service.impl.v2;

import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.ERCrawlableType;

import java.util.Objects;

class ERCrawlableTypeHelper {

  public static final RecordKind toRecordKind(final ERCrawlableType crawlableType) {
    // A switch on a null enum would also throw NullPointerException, but this check names the
    // argument in the message.
    Objects.requireNonNull(crawlableType, "crawlableType");
    switch (crawlableType) {
      case ACCESS_LIST:
        return RecordKind.ACCESS_LIST;
      case ASSOCIATION:
        return RecordKind.ASSOCIATION;
      case BUSINESS_OBJECT:
        return RecordKind.BUSINESS_OBJECT;
      case CONNECTION:
        return RecordKind.CONNECTION;
      case PATH:
        return RecordKind.PATH;
      case GROUP:
        return RecordKind.GROUP;
      case PERSON:
        return RecordKind.PERSON;
      case POLICY:
        return RecordKind.POLICY;
      case ROLE:
        return RecordKind.ROLE;
      case ATTRIBUTE:
        return RecordKind.ATTRIBUTE;
      case BUSINESS_OBJECT_TYPE:
        return RecordKind.BUSINESS_OBJECT_TYPE;
      case CONNECTION_TYPE:
        return RecordKind.CONNECTION_TYPE;
      case INTERFACE_TYPE:
        return RecordKind.INTERFACE_TYPE;
      case PATH_TYPE:
        return RecordKind.PATH_TYPE;
      case LINK_TYPE:
        return RecordKind.LINK_TYPE;
      case FORMAT:
        return RecordKind.FORMAT;
      case DIMENSION:
        return RecordKind.DIMENSION;
      case PACKAGE:
        return RecordKind.PACKAGE;
      case SEARCHINDEX_CONFIG:
        return RecordKind.SEARCHINDEX_CONFIG;
      case MODULE:
        return RecordKind.MODULE;
      case BRANCH:
        return RecordKind.BRANCH;
      case BUSINESS_OBJECT_CONTENT:
        return RecordKind.BUSINESS_OBJECT_CONTENT;
      case CONNECTION_CONTENT:
        return RecordKind.CONNECTION_CONTENT;
      case PATH_CONTENT:
        return RecordKind.PATH_CONTENT;
      // Reached only by an ERCrawlableType constant not listed above; the exception message is
      // that constant's toString value.
      default:
        throw new UnsupportedOperationException(crawlableType.toString());
    }
  }

  /**
   * A private constructor blocks instantiation, so only the static method is used.
   */
  private ERCrawlableTypeHelper() {
    // Utility class
  }
}
