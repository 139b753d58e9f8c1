/*
 * Builds ClassDefinition objects for the data-model API from two sources: an
 * ERCrawlerDataModelClass, whose attributes map one to one, or a Record describing an ER type. For
 * a Record, the class name comes from its name with an optional owner prefix. Parents come from
 * its derived names or, without any, from the built-in class for its kind, and attributes come
 * from its immediateattribute entries. In both paths a STRING attribute type becomes TEXT when
 * isRepoFloatingPoint is set, and names pass through the data-model helper's sanitizers. A PRIVATE
 * compound annotation is added to a Record class or attribute when one of its private property
 * values is among that property's accepted values.
 */
package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.dm.BusinessObjectClass;
import com.ds.apollo.er.crawler.dm.ConnectionClass;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModel;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelClass;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelHelper;
import com.ds.apollo.er.crawler.dm.InterfaceClass;
import com.ds.apollo.er.crawler.dm.LinkClass;
import com.ds.apollo.er.crawler.dm.PathClass;
import com.ds.apollo.er.crawler.ext.datamodel.api.Annotation;
import com.ds.apollo.er.crawler.ext.datamodel.api.AttributeDefinition;
import com.ds.apollo.er.crawler.ext.datamodel.api.ClassDefinition;
import com.ds.apollo.er.crawler.ext.datamodel.api.CompoundAnnotation;
import com.ds.apollo.er.crawler.ext.datamodel.api.DefaultValue;
import com.ds.apollo.er.crawler.ext.datamodel.api.Structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;

public class ClassDefinitionFactory {

  /**
   * Create a new {@link ClassDefinition} from a {@link ERCrawlerDataModelClass}.
   * 
   * @param dmClass
   * @return the new {@link ClassDefinition}
   */
  public static final ClassDefinition make(final ERCrawlerDataModelClass dmClass, final boolean isRepoFloatingPoint) {
    ClassDefinition classDefinition = new ClassDefinition();
    // The class name is sanitized, but the parent name below is passed through unchanged, and a
    // null parent leaves parents unset.
    classDefinition.withName(ERCrawlerDataModelHelper.sanitizeClassName(dmClass.getName()));
    // Set parent class
    if (dmClass.getParentClassFullyQualifiedName() != null) {
      classDefinition.withParents(new String[] {dmClass.getParentClassFullyQualifiedName()});
    }
    // Process crawl specific class attributes
    final List<AttributeDefinition> attributeDefinitions = new ArrayList<AttributeDefinition>();
    for (final ERCrawlerDataModelAttribute dmAttribute : dmClass.getAttributes()) {
      final AttributeDefinition attributeDefinition = new AttributeDefinition();
      attributeDefinition.setName(ERCrawlerDataModelHelper.sanitizeAttributeName(dmAttribute.getName()));
      final ERCrawlerDataModelAttribute.Type type_ = dmAttribute.getType();
      // STRING becomes TEXT only when isRepoFloatingPoint is true; every other type, and STRING
      // otherwise, uses its own config identifier.
      attributeDefinition.setParent(type_ == ERCrawlerDataModelAttribute.Type.STRING && isRepoFloatingPoint
          ? ERCrawlerDataModelAttribute.Type.TEXT.getConfigIdentifier() : type_.getConfigIdentifier());
      // A null or unmapped structure yields a null structure, leaving the attribute without one.
      attributeDefinition.setStructure(createAttributeStructure(dmAttribute.getStructure()));
      attributeDefinition.setTypeParameter(dmAttribute.getTypeParameter());
      // A default value, when present, becomes the attribute's only annotation.
      if (dmAttribute.getDefaultValue() != null) {
        attributeDefinition.setAnnotations(Arrays.asList(new Annotation[] {new DefaultValue().withValue(dmAttribute.getDefaultValue())}));
      }
      attributeDefinitions.add(attributeDefinition);
    } // end iteration over dmAttributes
    classDefinition.withAttributeDefinitions(attributeDefinitions);
    return classDefinition;
  }

  public static final ClassDefinition make(final Record erWMRecord) {
    // Defaults isRepoFloatingPoint to false, so STRING attributes keep the STRING identifier.
    return make(erWMRecord, false);
  }

  /**
   * @param erWMRecord
   *          MUST BE a type {@link Record}
   * @param isRepoFloatingPoint
   * @return the new {@link ClassDefinition} created from <code>erWMRecord</code>
   */
  public static final ClassDefinition make(final Record erWMRecord, final boolean isRepoFloatingPoint) {
    Objects.requireNonNull(erWMRecord, "record");
    // ### Class definition
    ClassDefinition classDefinition = new ClassDefinition();
    // - class name, prefix with owner if any
    // - owner, only types types have an owner
    String classOwner;
    // Only kinds whose hasOwner() is true read the owner attribute; the others use the bare name.
    if (erWMRecord.getKind().hasOwner()) {
      classOwner = erWMRecord.getAttributeValue("owner");
    } else {
      classOwner = null;
    }
    // Name
    final String name = erWMRecord.getAttributeValue("name");
    // A null or empty owner leaves the bare name; owner o1 with name Part gives o1.Part before
    // sanitizing.
    classDefinition.setName(ERCrawlerDataModelHelper.sanitizeClassName(classOwner == null || classOwner.length() <= 0 ? name : classOwner + "."
        + name));
    // ### Processing : set parents class and attributes definitions
    classDefinition.withParents(getParentsFullyQualifiedClassNames(erWMRecord));
    classDefinition.withAttributeDefinitions(createAttributeDefinitions(erWMRecord, isRepoFloatingPoint));
    // Stops at the first private property whose value is accepted. setAnnotations replaces the
    // class's annotation list with just the PRIVATE annotation.
    for (ERCrawlerDataModel.PrivateProperty property : ERCrawlerDataModel.PrivateProperty.values()) {
      final String propertyValue = erWMRecord.getAttributeValue("property[" + property.getId() + "].value");
      if ((propertyValue != null) && property.getValues().contains(propertyValue)) {
        // Create annotation if not done
        classDefinition.setAnnotations(Arrays.asList(new Annotation[] {new CompoundAnnotation().withName(ERCrawlerDataModel.Annotation.PRIVATE
            .getFullyQualifiedId())}));
        break;
      }
    }
    return classDefinition;
  }

  // ### INTERNALS

  private static final List<String> getParentsFullyQualifiedClassNames(final Record erWMRecord) {
    // Check if this is a custom type and derived or default from ER
    final List<String> derivedNames = erWMRecord.getAttributeValues("derived.name");
    // No derived names means a type taken directly from ER, so its single parent is the built-in
    // class for its kind.
    if ((derivedNames == null) || (derivedNames.size() == 0)) {
      final List<String> parentNames = new ArrayList<String>(1);
      switch (erWMRecord.getKind()) {
        case BUSINESS_OBJECT_TYPE:
          parentNames.add(BusinessObjectClass.getInstance().getFullyQualifiedName());
          break;
        case LINK_TYPE:
          parentNames.add(LinkClass.getInstance().getFullyQualifiedName());
          break;
        case CONNECTION_TYPE:
          parentNames.add(ConnectionClass.getInstance().getFullyQualifiedName());
          break;
        case INTERFACE_TYPE:
          parentNames.add(InterfaceClass.getInstance().getFullyQualifiedName());
          break;
        case PATH_TYPE:
          parentNames.add(PathClass.getInstance().getFullyQualifiedName());
          break;
        // Kinds other than the five type kinds throw UnsupportedOperationException carrying the
        // kind's name.
        default:
          throw new UnsupportedOperationException(erWMRecord.getKind().name());
      }
      return parentNames;
    } else {
      // custom type : one parent per derived name
      final List<String> parentNames = new ArrayList<String>(derivedNames.size());
      for (int i = 0; i < derivedNames.size(); i++) {
        // Super class
        final String className = derivedNames.get(i);
        String erPkg = null;
        switch (erWMRecord.getKind()) {
          case BUSINESS_OBJECT_TYPE:
            erPkg = ERCrawlerDataModel.Package.ER_BUSINESS_OBJECTS.getId();
            break;
          case LINK_TYPE:
            erPkg = ERCrawlerDataModel.Package.ER_LINKS.getId();
            break;
          case CONNECTION_TYPE:
            erPkg = ERCrawlerDataModel.Package.ER_CONNECTIONS.getId();
            break;
          case INTERFACE_TYPE:
            erPkg = ERCrawlerDataModel.Package.ER_INTERFACES.getId();
            break;
          case PATH_TYPE:
            erPkg = ERCrawlerDataModel.Package.ER_PATHS.getId();
            break;
          default:
            throw new UnsupportedOperationException(erWMRecord.getKind().name());
        }
        // ### Set parent info
        parentNames.add(ERCrawlerDataModelHelper.getFullyQualifiedClassName(erPkg, className));
      }
      return parentNames;
    }
  }

  private static final List<AttributeDefinition> createAttributeDefinitions(final Record erWMRecord, final boolean isRepoFloatingPoint) {
    // An absent or empty set of immediateattribute names yields an immutable empty list.
    final Set<String> immediateAttributeAttrNames = erWMRecord.getAttributeNamesMatchingPrefix("immediateattribute");
    if ((immediateAttributeAttrNames == null) || immediateAttributeAttrNames.isEmpty()) {
      return Collections.emptyList();
    }
    final List<AttributeDefinition> result = new ArrayList<AttributeDefinition>();
    for (final String immediateAttributeAttrName : immediateAttributeAttrNames) {
      final Matcher matcher = ERCrawlerConstants.SelectablePattern.IMMEDIATEATTRIBUTE_ARRAY_DOT_ID_PATTERN.matcher(immediateAttributeAttrName);
      // Names that do not fully match the pattern are skipped. The mapKey group is the attribute
      // name used to build the owner, type and valuetype keys.
      if (!matcher.matches()) {
        continue;
      }
      final String attributeName = matcher.group("mapKey");
      // With mapKey Weight this reads immediateattribute[Weight].owner, and likewise .type and
      // .valuetype below.
      final String owner = erWMRecord.getAttributeValue(createImmediateAttributeArrayAttrName(attributeName, "owner"));
      final String type = erWMRecord.getAttributeValue(createImmediateAttributeArrayAttrName(attributeName,
          "type"));
      final String valueType = erWMRecord.getAttributeValue(createImmediateAttributeArrayAttrName(attributeName,
          "valuetype"));
      // ### ER meta type : collection or list
      final AttributeDefinition attribute = new AttributeDefinition();
      // Any value type other than singleval, including a missing one, sets the List structure;
      // singleval leaves the structure unset.
      if (!"singleval".equals(valueType)) {
        attribute.withStructure(Structure.List);
      }
      // If no valueType we can have a single value or collection, collection is the default value
      final ERCrawlerDataModelAttribute.Type type_ = ERCrawlerDataModelAttribute.Type.fromDataTypeStr(type);
      attribute.setParent(type_ == ERCrawlerDataModelAttribute.Type.STRING && isRepoFloatingPoint
          ? ERCrawlerDataModelAttribute.Type.TEXT.getConfigIdentifier() : type_.getConfigIdentifier());
      // The owner prefixes the attribute name the same way the class owner does, so owner o1 and
      // attribute Weight give o1.Weight before sanitizing.
      attribute.setName(ERCrawlerDataModelHelper.sanitizeAttributeName(owner == null || owner.length() <= 0 ? attributeName : owner + "."
          + attributeName));
      // Unlike the class-level loop this one does not break, so each matching property sets the
      // same single PRIVATE annotation again.
      for (ERCrawlerDataModel.PrivateProperty property : ERCrawlerDataModel.PrivateProperty.values()) {
        final String propertyValue = erWMRecord.getAttributeValue("immediateattribute[" + attributeName + "].property[" + property.getId()
            + "].value");
        if ((propertyValue != null) && property.getValues().contains(propertyValue)) {
          // Create annotation if not done
          attribute.setAnnotations(Arrays.asList(new Annotation[] {new CompoundAnnotation().withName(ERCrawlerDataModel.Annotation.PRIVATE
              .getFullyQualifiedId())}));
        }
      }
      result.add(attribute);
    }
    // The result is wrapped read-only before it is stored on the class definition.
    return Collections.unmodifiableList(result);
  }

  /**
   * Create the attribute name for ER type immediateattribute section field, ER REST API uses this key syntax for immediateattribute element
   * section.
   * 
   * @param attributeName
   *          MUST BE an attribute name taken from {@link ERCrawlerConstants.SelectablePattern#IMMEDIATEATTRIBUTE_ARRAY_DOT_ID_PATTERN}
   * @param attributeId
   *          MUST BE a valid immediateattribute id: owner, valuetype, type
   * @return attribute name used to list or select IER REST API immediateattribute entries
   */
  private static final String createImmediateAttributeArrayAttrName(final String attributeName, final String attributeId) {
    // Attribute Weight with id type gives immediateattribute[Weight].type.
    return "immediateattribute[" + attributeName + "]." + attributeId;
  }

  private static Structure createAttributeStructure(final com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Structure dmStructure) {
    if (dmStructure != null) {
      // INVERTED_MAP and MULTIMAP both map to MultiMap; any other value, or null, returns null.
      switch (dmStructure) {
        case COLLECTION:
          return Structure.Collection;
        case LIST:
          return Structure.List;
        case MAP:
          return Structure.Map;
        case INVERTED_MAP:
          return Structure.MultiMap;
        case MULTIMAP:
          return Structure.MultiMap;
        default:
          break;
      }
    }
    return null;
  }


  // ### CONSTRUCTORS

  /**
   * Prevent to instantiate class utility only.
   */
  private ClassDefinitionFactory() {
  }

}
