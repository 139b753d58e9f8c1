/*
 * Describes BranchIteration records, children of RecordClass with RecordKind.BRANCH_ITERATION, as
 * a lazily created singleton. Each iteration carries an integer _iteration and an _owner reference
 * to its BranchClass record, along with origin, comment, merge and restore fields and a list of
 * child branch references. BranchClass's iteration attributes point to this type, so the two
 * classes refer to each other by fully qualified name.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Structure;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Type;

import java.util.ArrayList;
import java.util.List;

public class BranchIterationClass extends ERCrawlerDataModelClass {
  public static final String NAME                     = "BranchIteration";
  public static final String FQ_NAME            = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);
  /**
   * The field is volatile so that the double-checked locking in getInstance publishes a fully
   * built instance.
   */
  private static volatile BranchIterationClass INSTANCE = null;

  public static BranchIterationClass getInstance() {
    BranchIterationClass instance = INSTANCE;
    if (instance == null) {
      synchronized(BranchIterationClass.class) {
        instance = INSTANCE;
        if (instance == null) {
          INSTANCE = instance = new BranchIterationClass();
        }
      }
    }
    return instance;
  }

  private BranchIterationClass() {
    super(RecordClass.FQ_NAME); // Fully-Qualified Name (FQ) of Parent Class
  }

  @Override
  public String getName() {
    // TypeName (without package)
    return NAME;
  }

  @Override
  public String getFullyQualifiedName() {
    // TypeName (WITH package)
    return FQ_NAME;
  }

  @Override
  public RecordKind getRecordKind() {
    return RecordKind.BRANCH_ITERATION;
  }

  @Override
  protected List<ERCrawlerDataModelAttribute> createAttributes() {
    List<ERCrawlerDataModelAttribute> attributes = new ArrayList<>();
    
    // -------------------------------------------------------------------------
    // Simple attributes
    // -------------------------------------------------------------------------
    // _iteration
    // _owner
    // originated
    // originator
    // comment
    // mergefrombranch
    // mergefromiteration
    // restorediteration
    // -------------------------------------------------------------------------
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("_iteration", Type.INTEGER, "_iteration", true)
    );
    // _owner reads the _owner_externalid selectable as a BranchClass reference and, like
    // _iteration, passes true as the fourth build argument.
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withTypeParameter(BranchClass.FQ_NAME)
          .build("_owner", Type.REFERENCE, "_owner_externalid", true)
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("originated", Type.DATETIME, "originated")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withTypeParameter(PersonClass.FQ_NAME)
          .build("originator", Type.REFERENCE, "originator.id")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("comment", Type.STRING, "comment")
    );
    // mergefrombranch stays a plain string rather than a Branch reference, while
    // mergefromiteration and restorediteration are integers.
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("mergefrombranch", Type.STRING, "mergefrombranch")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("mergefromiteration", Type.INTEGER, "mergefromiteration")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("restorediteration", Type.INTEGER, "restorediteration")
    );

    // -------------------------------------------------------------------------
    // List references
    // -------------------------------------------------------------------------
    // childbranch.uuid
    // -------------------------------------------------------------------------
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withStructure(Structure.LIST)
          .withTypeParameter(BranchClass.FQ_NAME)
          .build("childbranch", Type.REFERENCE, "childbranch.uuid")
    );


    // childbranch, added just above, is a list of BranchClass references read through
    // childbranch.uuid, the same kind of key that Branch records expose as uuid.
    return attributes;
  }
}
