/*
 * Describes the BOOC record type to the crawler's data model as a lazily created singleton whose
 * parent type is RecordClass. getInstance creates the single instance on first use, the name
 * getters return constants, and getRecordKind throws on every call. createAttributes builds the
 * attribute list, where each entry pairs a name, a Type and a selectable expression, and
 * references name their target type by its fully qualified name. Which entries are present depends
 * on the API version held by MatrixApiVersionHolder and on the ENABLE_CSL and ENABLE_MIB flags at
 * the time the method runs.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.MatrixApiVersion;
import com.ds.apollo.er.crawler.db.MatrixApiVersionHolder;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Structure;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Type;

import java.util.ArrayList;
import java.util.List;

public class BOOCClass extends ERCrawlerDataModelClass {
  public static final String NAME               = "BOOC";
  /**
   * Computed at class initialization from the inherited PKG constant and NAME; BOOCContentClass
   * derives its own name from NAME and uses this value as a reference target.
   */
  public static final String FQ_NAME            = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);
  /**
   * The field is volatile so that a thread which reads a non-null value also sees a fully
   * constructed object, which the double-checked locking in getInstance depends on.
   */
  private static volatile BOOCClass INSTANCE    = null;

  public static BOOCClass getInstance() {
    // Reading the volatile field once into a local keeps the fast path to a single volatile read,
    // and the method returns the same reference it tested.
    BOOCClass instance = INSTANCE;
    if (instance == null) {
      synchronized(BOOCClass.class) {
        // Checked again under the lock because another thread may have created the instance after
        // the first check; without this second check two instances could be built.
        instance = INSTANCE;
        if (instance == null) {
          INSTANCE = instance = new BOOCClass();
        }
      }
    }
    return instance;
  }

  private BOOCClass() {
    // Fully-Qualified Name (FQ) of Parent Class
    super(RecordClass.FQ_NAME);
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
    // Every call fails, so callers must not ask this type for a RecordKind, unlike BranchClass,
    // which returns a real kind.
    throw new UnsupportedOperationException();
  }

  @Override
  protected List<ERCrawlerDataModelAttribute> createAttributes() {
    // A new list is built on each call, so the version and flag checks below are evaluated again
    // each time.
    List<ERCrawlerDataModelAttribute> attributes = new ArrayList<>();

    // -------------------------------------------------------------------------
    // Simple attributes
    // -------------------------------------------------------------------------
    // name
    // description
    // originated
    // modified
    // physicalid
    // logicalid
    // majorid
    // versionid
    // vault
    // owner
    // organization
    // project
    // cestamp
    // updatestamp
    // reserved
    // reservedby
    // reservedcomment
    // reservedstart
    // iov
    // dov
    // hasinvalidiov (*insert >= R2020x)
    // hasinvaliddov (*insert >= R2020x)
    // -------------------------------------------------------------------------
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("name", Type.STRING, "name")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("description", Type.STRING, "description")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("originated", Type.DATETIME, "originated")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("modified", Type.DATETIME, "modified")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("physicalid", Type.STRING, "physicalid")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("logicalid", Type.STRING, "logicalid")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("majorid", Type.STRING, "majorid")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("versionid", Type.STRING, "versionid")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("vault", Type.STRING, "vault")
    );
    // A reference attribute names its target type with withTypeParameter and reads the target's id
    // through a dotted selectable, here owner.id for a PersonClass record.
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withTypeParameter(PersonClass.FQ_NAME)
          .build("owner", Type.REFERENCE, "owner.id")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("organization", Type.STRING, "organization")
    );
    // project is typed as a RoleClass reference, while organization just above stays a plain
    // STRING.
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withTypeParameter(RoleClass.FQ_NAME)
          .build("project", Type.REFERENCE, "project.id")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("cestamp", Type.STRING, "cestamp")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("updatestamp", Type.STRING, "updatestamp")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("reserved", Type.BOOLEAN, "reserved")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withTypeParameter(PersonClass.FQ_NAME)
          .build("reservedby", Type.REFERENCE, "reservedby.id")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("reservedcomment", Type.STRING, "reservedcomment")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("reservedstart", Type.DATETIME, "reservedstart")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withTypeParameter(AccessListClass.FQ_NAME)
          .build("iov", Type.REFERENCE, "iov.id")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withTypeParameter(AccessListClass.FQ_NAME)
          .build("dov", Type.REFERENCE, "dov.id")
    );
    // These two booleans are added only when the held API version is R2020X or later; on older
    // versions the list simply lacks them.
    if (MatrixApiVersionHolder.get().isGreaterThanOrEqualsTo(MatrixApiVersion.R2020X)) {
      attributes.add(
          new ERCrawlerDataModelAttribute.Builder()
            .build("hasinvalidiov", Type.BOOLEAN, "hasinvalidiov")
      );
      attributes.add(
          new ERCrawlerDataModelAttribute.Builder()
            .build("hasinvaliddov", Type.BOOLEAN, "hasinvaliddov")
      );
    }

    // -------------------------------------------------------------------------
    // List references
    // -------------------------------------------------------------------------
    // paths[].path.id
    // interface.id
    // links.link.id           (*insert if CSL is enabled)
    // -------------------------------------------------------------------------
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withStructure(Structure.LIST)
          .withTypeParameter(PathClass.FQ_NAME)
          .withValueMatchingPattern("paths", ERCrawlerConstants.SelectablePattern.PATHS_ARRAY_DOT_PATH_DOT_ID_PATTERN)
          .withValuePrefixBuilder(r -> r.getAttributeValue("physicalid") + ":")
          .build("paths", Type.REFERENCE, "paths[].path.id")
    );
    // List references, including paths just above, use Structure.LIST and a prefix builder that
    // returns the record's physicalid plus a colon, so physicalid P1 yields P1:. paths also
    // registers a value-matching pattern for its paths[].path.id selectable.
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withStructure(Structure.LIST)
          .withTypeParameter(InterfaceClass.FQ_NAME)
          .withValuePrefixBuilder(r -> r.getAttributeValue("physicalid") + ":")
          .build("interface", Type.REFERENCE, "interface.id")
    );
    // links is present only when ENABLE_CSL reads true at the time this method runs.
    if (CrawlerVariable.BooleanVariable.ENABLE_CSL.getValue()) {
      attributes.add(
          new ERCrawlerDataModelAttribute.Builder()
            .withStructure(Structure.LIST)
            .withTypeParameter(LinkClass.FQ_NAME)
            .withValuePrefixBuilder(r -> r.getAttributeValue("physicalid") + ":")
            .build("links", Type.REFERENCE, "links.link.id")
      );
    }
    
    if (CrawlerVariable.BooleanVariable.ENABLE_MIB.getValue()) {
      attributes.add(
          new ERCrawlerDataModelAttribute.Builder()
            .build("isinmodule", Type.BOOLEAN, "isinmodule")
      );
    }

    // ownership and inheritedownership are added unconditionally after every flag-dependent entry,
    // so their position in the list shifts with the flags.
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("ownership", Type.STRING, "ownership")
    );

    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("inheritedownership", Type.STRING, "inheritedownership")
    );

    return attributes;
  }
}
