/*
 * Registers a content type named BOOCContent, a child of ContentClass, as a lazily created
 * singleton that uses the same double-checked locking as BOOCClass. Both of its attributes read
 * the physicalid selectable and pass true as the fourth build argument: one keeps the value as a
 * string, and the other exposes it as a reference to a BOOC record.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Type;

import java.util.ArrayList;
import java.util.List;

public class BOOCContentClass extends ERCrawlerDataModelClass {
  public static final String NAME               = BOOCClass.NAME + "Content";
  public static final String FQ_NAME            = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);
  private static volatile BOOCContentClass INSTANCE    = null;

  public static BOOCContentClass getInstance() {
    BOOCContentClass instance = INSTANCE;
    if (instance == null) {
      synchronized(BOOCContentClass.class) {
        instance = INSTANCE;
        if (instance == null) {
          INSTANCE = instance = new BOOCContentClass();
        }
      }
    }
    return instance;
  }

  private BOOCContentClass() {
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
    // Throws on every call, as in BOOCClass.
    throw new UnsupportedOperationException();
  }

  @Override
  protected List<ERCrawlerDataModelAttribute> createAttributes() {
    List<ERCrawlerDataModelAttribute> attributes = new ArrayList<>();
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("physicalid", Type.STRING, "physicalid", true)
    );
    // The same physicalid selectable is read a second time here, now typed as a reference to
    // BOOCClass.
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withTypeParameter(BOOCClass.FQ_NAME)
          .build("_physical_ref", Type.REFERENCE, "physicalid", true)
    );
    
    return attributes;
  }
}
