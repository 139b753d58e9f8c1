/*
 * Copies attribute values from a crawler data model Record into a target through an IValueSetter,
 * shaped by each attribute's structure and type. addAttributesToTarget is the entry point. It
 * first writes the record's per-type attributes, filtered by getTypeAttributeNames. It then walks
 * the data model attributes declared for the record kind's class and passes each one's selectable,
 * prefix builder, matching rules, splitter, ignored value, type and structure to addAttribute.
 * addAttribute finds values by exact name, by name pattern, or by prefix plus a pattern with a
 * "mapKey" group, and routes them through validateAndPrefixValues or
 * validateAndPutToTargetSingleAttributeValue. Both drop values that validateMetaValue rejects.
 */
package com.ds.apollo.er.crawler.bus;

import com.ds.apollo.er.crawler.ERCrawlerConstants.SelectablePattern;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModel;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Structure;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Type;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.ValuePrefixBuilder;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelHelper;
import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A set of helpers methods related to {@link IndexingOrder}.
 *
 */

public class IndexingOrderHelper {

    /**
     * Used by validateMetaValue to warn about each value it rejects.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(IndexingOrderHelper.class);

    /**
     * Reads the values named by valueSelectable from the record and writes them under
     * targetAttributeName. A null structure means one scalar value. COLLECTION and LIST write one
     * flat list. INVERTED_MAP, MAP and MULTIMAP write one entry per key, named targetAttributeName
     * + '.' + mapKey. Any other structure throws UnsupportedOperationException.
     */
    private static final void addAttribute(
            com.ds.apollo.er.crawler.data.Record dataModelRecord
            , String valueSelectable
            , ValuePrefixBuilder valuePrefixBuilder
            , String valueMatchingPrefix
            , Pattern valueMatchingPattern
            , Splitter valueSplitter
            , String ignoredValue
            , Type type
            , Structure structure
            , String targetAttributeName
            , IValueSetter valueSetter
    ) {

        // The prefix is built once per record and prepended to every value written below; a null
        // builder leaves values unchanged.
        final String valuePrefix = valuePrefixBuilder == null ? null : valuePrefixBuilder.buildValuePrefix(dataModelRecord);

        if (structure != null) {

            switch (structure) {

                case COLLECTION:
                case LIST: {

                    // The position of "[]" decides how values are found: a direct attribute read,
                    // or a pattern search over several attribute names.
                    int openBracketIndex = valueSelectable.indexOf("[]");
                    boolean stripBrackets = false;

                    // A trailing "[]" is a direct reference. For "tags[]", the index is 4, which
                    // equals 6 - 2, so the brackets are stripped and "tags" is read. For
                    // "attribute[].name", the index is 9, not the end, so pattern matching is
                    // used.
                    if (openBracketIndex == valueSelectable.length() - "[]".length()) {

                        stripBrackets = true;

                        // brackets at the end of the selectable: the selectable directly refers to the LIST
                        // attribute, whose values are read once the brackets are stripped

                        openBracketIndex = -1;
                    }

                    List<String> sanitizedAttributeValues;

                    // A negative index here means either the selectable had no "[]" and is used as
                    // is, or a trailing "[]" was just stripped.
                    if (openBracketIndex < 0) {

                        final String attributeName = stripBrackets ? valueSelectable.substring(0, valueSelectable.length() - "[]".length()) : valueSelectable;
                        sanitizedAttributeValues = dataModelRecord.getAttributeValues(attributeName);
                    }
                    else {

                        // Brackets inside the selectable require a pattern to find the concrete
                        // attribute names.
                        if (valueMatchingPattern == null) {
                            throw new UnsupportedOperationException("Missing attribute value matching pattern: '" + valueSelectable + "'");
                        }

                        sanitizedAttributeValues = new ArrayList<>();

                        // Values of every matching attribute are appended in the iteration order
                        // of the returned names.
                        for (final String attributeName : dataModelRecord.getAttributeNamesMatchingPattern(valueMatchingPrefix, valueMatchingPattern))  {

                            sanitizedAttributeValues.addAll(dataModelRecord.getAttributeValues(attributeName));
                        }
                    }

                    // skipEmptyValidation is true, so list values skip the null/empty rejection
                    // but still go through the type check.
                    valueSetter.setValueList(targetAttributeName, validateAndPrefixValues(sanitizedAttributeValues, valueSplitter, valuePrefix, type, targetAttributeName, true));

                    break;
                }

                // Roles are swapped: each value of a matching attribute becomes a key, and the
                // mapKey taken from the attribute name becomes a value. For example, names with
                // mapKeys "a" and "b" that both hold "v1" produce one entry, targetAttributeName +
                // ".v1", holding [a, b].
                case INVERTED_MAP: {

                    if (valueSelectable.indexOf("[]") < 0) {

                        throw new RuntimeException("Invalid inverted_map value selectable '" + valueSelectable + "', does not have any bracket");
                    }

                    if (valueMatchingPrefix == null) {
                        throw new UnsupportedOperationException("Missing attribute value matching prefix: '" + valueSelectable + "'");
                    }

                    if (valueMatchingPattern == null) {
                        throw new UnsupportedOperationException("Missing attribute value matching pattern: '" + valueSelectable + "'");
                    }

                    final ListMultimap<String, String> map = ArrayListMultimap.create();

                    // The prefix narrows the candidates; the pattern must then match the whole
                    // name, and names that don't match give a null key and are skipped.
                    for (final String attrName : dataModelRecord.getAttributeNamesMatchingPrefix(valueMatchingPrefix)) {

                        final String mapKey = extractMapKeyFromAttributeName(attrName, valueMatchingPattern.matcher(attrName), valueSelectable);

                        if (mapKey == null) {
                            continue;
                        }

                        for (final String rawValue : dataModelRecord.getAttributeValues(attrName)) {

                            // With a splitter, each piece of a raw value becomes its own inverted
                            // key.
                            if (valueSplitter != null) {

                                for (final String v : valueSplitter.split(rawValue)) {

                                    map.put(v, mapKey);
                                }
                            }
                            else {

                                map.put(rawValue, mapKey);
                            }
                        }
                    }

                    for (final String mapKey : map.keySet()) {

                        // Splitting already happened above, so no splitter is passed. The prefix
                        // and type check apply to the collected map keys, and empty ones are
                        // dropped because skipEmptyValidation is false.
                        valueSetter.setValueList(targetAttributeName + '.' + mapKey, validateAndPrefixValues(map.get(mapKey), null, valuePrefix, type, targetAttributeName, false));
                    }

                    break;
                }

                // MAP writes one scalar per key; MULTIMAP gathers a list per key.
                case MAP:
                case MULTIMAP: {

                    if (valueSelectable.indexOf("[]") < 0) {

                        throw new RuntimeException("Invalid map/multimap value selectable '" + valueSelectable + "', does not have any bracket");
                    }

                    if (valueMatchingPrefix == null) {
                        throw new UnsupportedOperationException("Missing attribute value matching prefix: '" + valueSelectable + "'");
                    }

                    if (valueMatchingPattern == null) {
                        throw new UnsupportedOperationException("Missing attribute value matching pattern: '" + valueSelectable + "'");
                    }

                    // For MAP, each matching attribute is read as a single value and written at
                    // once under its own key.
                    if (structure == Structure.MAP) {

                        // MAP of scalar type
                        for (final String attrName : dataModelRecord.getAttributeNamesMatchingPrefix(valueMatchingPrefix)) {

                            final String mapKey = extractMapKeyFromAttributeName(attrName, valueMatchingPattern.matcher(attrName), valueSelectable);

                            if (mapKey == null) {
                                continue;
                            }

                            final String targetMapAttributeName = targetAttributeName + '.' + mapKey;
                            validateAndPutToTargetSingleAttributeValue(dataModelRecord.getAttributeValue(attrName), valuePrefix, type, targetMapAttributeName, valueSetter);
                        }
                    }
                    else if (structure == Structure.MULTIMAP) {

                        // Keyed by the full target name, so several source attributes that yield
                        // the same mapKey merge into one list before any write. Being a HashMap,
                        // the write order across keys is not defined.
                        final Map<String, List<Object>> map = new HashMap<>();

                        for (final String attrName : dataModelRecord.getAttributeNamesMatchingPrefix(valueMatchingPrefix)) {

                            final String mapKey = extractMapKeyFromAttributeName(attrName, valueMatchingPattern.matcher(attrName), valueSelectable);

                            if (mapKey == null) {
                                continue;
                            }

                            final String targetMapAttributeName = targetAttributeName + '.' + mapKey;
                            final List<Object> values = validateAndPrefixValues(dataModelRecord.getAttributeValues(attrName), valueSplitter, valuePrefix, type, targetAttributeName, false);

                            if (values != null) {

                                // The first list for a key is copied into a new ArrayList, so
                                // later merges append to a list this method owns.
                                map.compute(targetMapAttributeName, (BiFunction<String, List<Object>, List<Object>>)
                                        (k, existingValues) -> {

                                            if (existingValues == null) {
                                                return new ArrayList<>(values);
                                            }

                                            existingValues.addAll(values);
                                            return existingValues;
                                        });
                            }
                        }

                        for (final Entry<String, List<Object>> mapEntry : map.entrySet()) {

                            valueSetter.setValueList(mapEntry.getKey(), mapEntry.getValue());
                        }
                    }
                    else {

                        throw new UnsupportedOperationException(structure.toString());
                    }

                    break;
                }

                default:
                    throw new UnsupportedOperationException(structure.toString());
            }
        }
        else {

            // With no structure, the selectable is read as one attribute value.
            final String value = dataModelRecord.getAttributeValue(valueSelectable);

            // A value equal to ignoredValue is skipped entirely; a null ignoredValue disables this
            // check.
            if (ignoredValue == null || !ignoredValue.equals(value)) {

                validateAndPutToTargetSingleAttributeValue(value, valuePrefix, type, targetAttributeName, valueSetter);
            }
        }
    }

    // assumed the arguments are not null
    private static final void addDataModelRecordTypeAttributes(
            com.ds.apollo.er.crawler.data.Record dataModelRecord, IValueSetter valueSetter) throws SerializationException {

        // Record kinds without types contribute no type attributes.
        if (!dataModelRecord.getKind().hasTypes()) {
            return;
        }

        // Null for kinds outside the four handled by getTypeAttributeNames. Null disables the
        // filter below, so every matching attribute[...] entry is kept.
        final Set<String> typeAttributeNames = getTypeAttributeNames(dataModelRecord);

        for (final String rawTypeAttrName : dataModelRecord.getAttributeNamesMatchingPrefix("attribute[")) {

            Matcher matcher = SelectablePattern.ATTRIBUTE_ARRAY_DOT_TYPE_PATTERN.matcher(rawTypeAttrName);

            // Only names accepted by this pattern are handled; its mapKey group is the type
            // attribute name used to build the size, type and value selectables below.
            if (matcher.matches()) {

               // retrieve the type attribute name
               final String typeAttrName = matcher.group("mapKey");

               if (typeAttrName == null || typeAttrName.length() <= 0) {
                   continue;
               }

               if (typeAttributeNames != null && !typeAttributeNames.contains(typeAttrName)) {

                   // this type attribute name is not found in one of the type.attribute records
                   continue;
               }

               // Size is required. A missing or non-numeric size makes Integer.parseInt throw
               // NumberFormatException, which aborts the whole record with a RuntimeException.
               final String sizeStr = dataModelRecord.getAttributeValue("attribute[" + typeAttrName + "].size");
               int size;

               try {
                   size = Integer.parseInt(sizeStr);
               } catch(NumberFormatException e) {

                   throw new RuntimeException("Failed to read attribute size [attributeName='" + typeAttrName + "']");
               }

               final Type type = Type.fromDataTypeStr(dataModelRecord.getAttributeValue("attribute[" + typeAttrName + "].type"));
               // A size of "3" reads every value of "attribute[name]" as a LIST. A size of "1" or
               // "0" reads a single value. The selectable has no "[]", so addAttribute reads it by
               // exact name.
               final Structure structure = size > 1 ? Structure.LIST : null;

               // Type attributes get no prefix, splitter, matching rules or ignored value; only
               // the target name is sanitized.
               addAttribute(dataModelRecord, "attribute[" + typeAttrName + "]", null, null, null, null, null, type, structure, ERCrawlerDataModelHelper.sanitizeAttributeName(typeAttrName), valueSetter);
           }
        }
    }

    /**
     * Collects the attribute names declared by the record's "type.attribute..." entries, qualified
     * as owner + '.' + name when a non-empty owner value exists, else bare. Returns null rather
     * than an empty set for kinds other than CONNECTION, BUSINESS_OBJECT, PATH and LINK;
     * addDataModelRecordTypeAttributes reads null as no filtering.
     */
    public static final  Set<String> getTypeAttributeNames(com.ds.apollo.er.crawler.data.Record dataModelRecord) {

        Set<String> typeAttributeNames = null;

        switch (dataModelRecord.getKind()) {

            case CONNECTION:
            case BUSINESS_OBJECT:
            case PATH:
            case LINK: {

                final Set<String> rawTypeAttrNames = dataModelRecord.getAttributeNamesMatchingPrefix("type.attribute");
                typeAttributeNames = new HashSet<>(rawTypeAttrNames.size());

                for (final String rawTypeAttrName : rawTypeAttrNames) {

                    final Matcher matcher = SelectablePattern.TYPE_DOT_ATTRIBUTE_ARRAY_DOT_NAME_PATTERN.matcher(rawTypeAttrName);

                    if (matcher.matches()) {

                        final String attributeName = matcher.group("mapKey");
                        final String ownerValue = dataModelRecord.getAttributeValue("type.attribute[" + attributeName + "].owner");

                        // For example, name "weight" with owner "Part" gives "Part.weight". The
                        // filter in addDataModelRecordTypeAttributes compares this against the
                        // mapKey taken from attribute[...] names, so both must use the same
                        // qualification.
                        typeAttributeNames.add((ownerValue != null && ownerValue.length() > 0) ? (ownerValue + '.' + attributeName) : attributeName);
                    }
                }

                break;
            }

            default: {
                break;
            }
        }

        return typeAttributeNames;
    }

    /**
     * Returns the "mapKey" group when the matcher matches the whole attribute name, and null when
     * it doesn't match. If the pattern lacks that group, or the group is null, a RuntimeException
     * naming the selectable is thrown, because the catch also wraps the null-key exception.
     */
    public static String extractMapKeyFromAttributeName(final  String attributeName, final Matcher matcher, final String selectable) {

        if (matcher.matches()) {

            try {

                final String mapKey = matcher.group("mapKey");

                if (mapKey == null) {
                    throw new RuntimeException("Failed to extract map key from attribute name '" + attributeName + "' [selectable='" + selectable + "']");
                }

                return mapKey;
            }
            catch(final Exception e) {

                throw new RuntimeException("Invalid map/multimap attribute name matching pattern, missing capturing group 'mapKey' [selectable='" + selectable + "']");
            }

        }

        return null;
    }

    /**
     * Splits each raw value when a splitter is given, keeps the values validateMetaValue accepts,
     * prepends the prefix, and turns values into UTF-8 bytes for BINARY. For example, ["1,2", "x"]
     * with a comma splitter, type INTEGER and no prefix gives ["1", "2"]; "x" is dropped with a
     * warning.
     */
    public static final List<Object> validateAndPrefixValues(final List<String> rawValues, final Splitter valueSplitter,
            final String prefix, Type type, String metaName, boolean skipEmptyValidation) {

        final List<String> values;

        if (valueSplitter != null) {

            values = new ArrayList<>();

            for (final String v : rawValues) {

                values.addAll(valueSplitter.splitToList(v));
            }
        }
        else {

            values = rawValues;
        }

        // Validation runs before prefixing, so a non-numeric prefix does not fail an INTEGER or
        // FLOAT check.
        return values.stream()
                .filter(v -> validateMetaValue(v, type, metaName, skipEmptyValidation))

                .map(v -> prefix == null ? v : prefix + v)

                .map(v -> (type == Type.BINARY) ? v.getBytes(StandardCharsets.UTF_8) : v)

                .collect(Collectors.toList());
    }

    /**
     * skipEmptyValidation is false, so a null or empty value writes nothing. Otherwise the
     * prefixed value is set as a String, or as UTF-8 bytes for BINARY.
     */
    public static void validateAndPutToTargetSingleAttributeValue(String value, final String prefix, final Type type, final String targetAttributeName, final IValueSetter valueSetter) {

        if (validateMetaValue(value, type, targetAttributeName, false)) {

            value = prefix == null ? value : prefix + value;

            if (type == Type.BINARY) {

                valueSetter.setValue(targetAttributeName, value.getBytes(StandardCharsets.UTF_8));
            } else {

                valueSetter.setValue(targetAttributeName, value);
            }
        }
    }

    /**
     * Returns whether a value may be written for its declared type, logging a warning on each type
     * rejection. INTEGER, FLOAT and BOOLEAN are checked by parsing; every other type passes once
     * the emptiness check allows it.
     */
    public static boolean validateMetaValue(String value, Type type, String metaName, boolean skipEmptyValidation) {

        // Read as (non-null, non-empty and not skipping) or skipping: with skipping on, even null
        // and empty values reach the type check below.
        if (value != null && !skipEmptyValidation && !value.isEmpty() || skipEmptyValidation) {

            switch (type) {

                case INTEGER: {

                    try {

                        // Any value in the long range is accepted: "9000000000" passes, while
                        // "3.0" is rejected.
                        Long.parseLong(value);
                        return true;
                    }
                    catch(NumberFormatException e) {

                        LOGGER.warn("Ignore invalid long value '{}' for meta '{}'", value, metaName);
                        return false;
                    }
                }

                case FLOAT: {

                    try {

                        Double.parseDouble(value);
                        return true;
                    }
                    catch(NumberFormatException e) {

                        LOGGER.warn("Ignore invalid double value '{}' for meta '{}'", value, metaName);
                        return false;
                    }
                }

                case BOOLEAN: {

                    // The check ignores case, so "TRUE" and "false" pass, while "yes", "1" and
                    // null are rejected.
                    if (Boolean.TRUE.toString().equalsIgnoreCase(value) || Boolean.FALSE.toString().equalsIgnoreCase(value)) {
                        return true;
                    }
                    else {
                        LOGGER.warn("Ignore invalid boolean value '{}' for meta '{}'", value, metaName);
                    }

                    return false;
                }

                default:
                    return true;
            }
        }

        return false;
    }



    /**
     * Writes all attributes of one record into the setter. Type attributes go first, then the
     * declared attributes for the kind's data model class, in list order. A declared attribute
     * that maps to the same target name is therefore set after the type attribute.
     */
    public static final void addAttributesToTarget(
            com.ds.apollo.er.crawler.data.Record dataModelRecord, IValueSetter valueSetter) throws SerializationException {

        final List<ERCrawlerDataModelAttribute> attributes = ERCrawlerDataModel.listAttributesForClass(dataModelRecord.getKind().getERDataModelClass());

        addDataModelRecordTypeAttributes(dataModelRecord, valueSetter);

        for (final ERCrawlerDataModelAttribute attr : attributes) {

            addAttribute(dataModelRecord,
                    attr.getValueSelectable(),
                    attr.getValuePrefixBuilder(),
                    attr.getValueMatchingPrefix(),
                    attr.getValueMatchingPattern(),
                    attr.getValueSplitter(),
                    attr.getIgnoredValue(),
                    attr.getType(),
                    attr.getStructure(),
                    ERCrawlerDataModelHelper.sanitizeAttributeName(attr.getName()),
                    valueSetter);
        }

    }


    // Suppresses default constructor, ensuring non-instantiability.
    private IndexingOrderHelper() {
    }
}
