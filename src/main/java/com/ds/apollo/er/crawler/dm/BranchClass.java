/*
 * Describes Branch records, a subtype of AdminRecordClass with RecordKind.BRANCH, as a lazily
 * created singleton. createAttributes lists a uuid, references to persons, roles, a policy, access
 * lists and modules, lifecycle and reservation fields, and links to branch iterations. Iteration
 * references are typed as BranchIterationClass and take a prefix built from a branch uuid, while
 * parentbranch points back to BranchClass itself. Unlike BOOCClass, the list depends on no version
 * check or flag, so every call produces the same entries in the same order.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Structure;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Type;

import java.util.ArrayList;
import java.util.List;

public class BranchClass extends ERCrawlerDataModelClass {
  public static final String NAME               = "Branch";
  public static final String FQ_NAME            = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);
  /**
   * The field is volatile so that the double-checked locking in getInstance publishes a fully
   * built instance.
   */
  private static volatile BranchClass INSTANCE  = null;

  public static BranchClass getInstance() {
    BranchClass instance = INSTANCE;
    if (instance == null) {
      synchronized(BranchClass.class) {
        // The second check under the lock stops two threads that both saw null from each
        // constructing an instance.
        instance = INSTANCE;
        if (instance == null) {
          INSTANCE = instance = new BranchClass();
        }
      }
    }
    return instance;
  }

  private BranchClass() {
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
    // Unlike BOOCClass, this type reports a concrete kind.
    return RecordKind.BRANCH;
  }

  @Override
  protected List<ERCrawlerDataModelAttribute> createAttributes() {
    List<ERCrawlerDataModelAttribute> attributes = new ArrayList<>();
    
    // -------------------------------------------------------------------------
    // Simple attributes
    // -------------------------------------------------------------------------
    // uuid
    // -------------------------------------------------------------------------
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("uuid", Type.STRING, "uuid")
    );

    // -------------------------------------------------------------------------
    // References and reservation attributes
    // -------------------------------------------------------------------------
    // owner.id
    // organization.id
    // project.id
    // policy.id
    // iov.id
    // dov.id
    // reservedby.id / reservedcomment / reservedstart
    // -------------------------------------------------------------------------
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withTypeParameter(PersonClass.FQ_NAME)
          .build("owner", Type.REFERENCE, "owner.id")
    );
    // Here organization is a RoleClass reference read through organization.id, whereas BOOCClass
    // stores organization as a plain string.
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withTypeParameter(RoleClass.FQ_NAME)
          .build("organization", Type.REFERENCE, "organization.id")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withTypeParameter(RoleClass.FQ_NAME)
          .build("project", Type.REFERENCE, "project.id")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withTypeParameter(PolicyClass.FQ_NAME)
          .build("policy", Type.REFERENCE, "policy.id")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("current", Type.STRING, "current")
    );
    // state is the only list of plain strings in this class and is read through the state[]
    // selectable.
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withStructure(Structure.LIST)
          .build("state", Type.STRING, "state[]")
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

    // -------------------------------------------------------------------------
    // Special attributes on Branch
    // -------------------------------------------------------------------------
    // iterated
    // iterator person ID
    // iteration[] branch iterations, prefixed with uuid ":"
    // lastiteration branch iteration, prefixed with uuid ":"
    // parentiteration branch iteration, prefixed with parent branch uuid ":"
    // parentbranch parent Branch uuid
    // originator originator ID
    // modifier modifier ID
    // deactivated
    // deactivatedon
    // deactivatedby
    // module module ID(s)
    // -------------------------------------------------------------------------
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("iterated", Type.DATETIME, "iterated")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withTypeParameter(PersonClass.FQ_NAME)
          .build("iterator", Type.REFERENCE, "iterator.id")
    );
    // Each iteration value is typed as a BranchIterationClass reference, with -1 registered
    // through withIgnoredValue. The prefix builder returns this branch's uuid plus a colon, so
    // uuid U1 gives the prefix U1:.
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withStructure(Structure.LIST)
          .withTypeParameter(BranchIterationClass.FQ_NAME)
          .withIgnoredValue("-1")
          .withValuePrefixBuilder(r -> r.getAttributeValue("uuid") + ":")
          .build("iteration", Type.REFERENCE, "iteration")
    );
    // Uses the same uuid prefix and -1 handling as iteration, but as a single reference rather
    // than a list.
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withTypeParameter(BranchIterationClass.FQ_NAME)
          .withIgnoredValue("-1")
          .withValuePrefixBuilder(r -> r.getAttributeValue("uuid") + ":")
          .build("lastiteration", Type.REFERENCE, "lastiteration")
    );
    // The prefix is read from parentbranch.uuid, not from this branch's uuid, so a parent branch
    // uuid P7 gives P7: and the prefix names the parent branch.
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withTypeParameter(BranchIterationClass.FQ_NAME)
          .withIgnoredValue("-1")
          .withValuePrefixBuilder(r -> r.getAttributeValue("parentbranch.uuid") + ":")
          .build("parentiteration", Type.REFERENCE, "parentiteration")
    );
    // Typed with this class's own FQ_NAME, which makes parentbranch a self-reference; its
    // parentbranch.uuid selectable is the value that the parentiteration prefix reads.
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withTypeParameter(FQ_NAME)
          .build("parentbranch", Type.REFERENCE, "parentbranch.uuid")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withTypeParameter(PersonClass.FQ_NAME)
          .build("originator", Type.REFERENCE, "originator.id")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withTypeParameter(PersonClass.FQ_NAME)
          .build("modifier", Type.REFERENCE, "modifier.id")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("deactivated", Type.BOOLEAN, "deactivated")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .build("deactivatedon", Type.DATETIME, "deactivatedon")
    );
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withTypeParameter(PersonClass.FQ_NAME)
          .build("deactivatedby", Type.REFERENCE, "deactivatedby.id")
    );
    // module is a list of ModuleClass references.
    attributes.add(
        new ERCrawlerDataModelAttribute.Builder()
          .withStructure(Structure.LIST)
          .withTypeParameter(ModuleClass.FQ_NAME)
          .build("module", Type.REFERENCE, "module.id")
    );
    

    return attributes;
  }
}
