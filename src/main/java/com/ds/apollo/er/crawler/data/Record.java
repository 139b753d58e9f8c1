package com.ds.apollo.er.crawler.data;

import com.ds.apollo.er.crawler.util.DateTimeHelper;
import com.matrixone.jdl.bosSelectArraySt;
import com.matrixone.jdl.bosSelectValueSt;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * A record with its attributes.
 *
 * <p>
 * <strong>{@link #loadedFromCache} is ignored by {@link #hashCode()} & {@link #equals(Object)}. </strong>
 * </p>
 */
@SuppressWarnings({
        "boxing",
        "nls"
})
public class Record implements HasAttribute
{

    public static class Builder implements HasAttribute
    {

        protected final DateTimeFormatter inputDateTimeFormatter;

        protected NavigableMap<String, String> keyValues = new TreeMap<>();

        protected final DateTimeFormatter outputDateTimeFormatter;

        public Builder()
        {
            inputDateTimeFormatter = null;
            outputDateTimeFormatter = null;
        }

        public Builder(DateTimeFormatter inputDateTimeFormatter, final DateTimeFormatter outputDateTimeFormatter)
        {
            this.inputDateTimeFormatter = Objects.requireNonNull(inputDateTimeFormatter, "inputDateTimeFormatter");
            this.outputDateTimeFormatter = Objects.requireNonNull(outputDateTimeFormatter, "outputDateTimeFormatter");
        }

        public Record build(RecordKind recordKind, Optional<String> transactionId)
        {
            return build(recordKind, transactionId.orElse(null));
        }

        public Record build(RecordKind recordKind, String transactionId)
        {
            final ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC);
            if (outputDateTimeFormatter != null) {
                keyValues.put("_crawl_time", outputDateTimeFormatter.format(now));
            } else {
                keyValues.put("_crawl_time", now.toString());
            }

            if (transactionId != null) {
                keyValues.put("_crawl_transaction_id", transactionId);
            }

            String queryableIdentifier;

            switch (recordKind) {
                case BUSINESS_OBJECT_CONTENT:
                case CONNECTION_CONTENT:
                case PATH_CONTENT:
                    assertMandatorySelectableValue(recordKind, keyValues, "contentid");
                    break;
                case BUSINESS_OBJECT:
                    assertMandatorySelectableValue(recordKind, keyValues, "physicalid");
                    RecordHistoryHelper.createBusinessObjectHistoryKeyValues(this);
                    RecordStateHelper.createBusinessObjectStateDetailsValue(this);
                    break;
                case CONNECTION:
                    assertMandatorySelectableValue(recordKind, keyValues, "physicalid");
                    RecordHistoryHelper.createConnectionHistoryKeyValues(this);
                    break;
                case LINK:
                    assertMandatorySelectableValue(recordKind, keyValues, "owner.physicalid");
                    break;
                case PATH:
                    assertMandatorySelectableValue(recordKind, keyValues, "owner.physicalid");
                    break;
                case SEARCHINDEX_CONFIG:
                    // nothing to do
                    break;
                case INTERFACE:
                    assertMandatorySelectableValue(recordKind, keyValues, "_owner_externalid");
                    break;
                case BRANCH_ITERATION:
                    assertMandatorySelectableValue(recordKind, keyValues, "_iteration");
                    assertMandatorySelectableValue(recordKind, keyValues, "_owner_externalid");
                    break;
                default:
                    if (recordKind.isAdmin()) {
                        RecordHistoryHelper.createAdminHistoryKeyValues(this);

                        if (recordKind.isDependent()) {
                            assertMandatorySelectableValue(recordKind, keyValues, "_owner_externalid");
                        }
                    } else {
                        throw new UnsupportedOperationException(recordKind.toString());
                    }
                    break;
            }

            if (recordKind.isAdmin()) {
                if (recordKind == RecordKind.BRANCH) {
                    queryableIdentifier = assertMandatorySelectableValue(recordKind, keyValues, "uuid");
                } else {
                    queryableIdentifier = assertMandatorySelectableValue(recordKind, keyValues, "name");
                }
            } else {
                queryableIdentifier = assertMandatorySelectableValue(recordKind, keyValues, "id");

                //TYPE
                if (recordKind.hasTypes()) {
                    final String type = assertMandatorySelectableValue(recordKind, keyValues, "type");
                    if (recordKind == RecordKind.PATH) {
                        final String typeOwner = keyValues.get("type.owner");
                        if (typeOwner != null && !typeOwner.isEmpty()) {
                            keyValues.put("type", typeOwner + "." + type);
                        }
                    }
                }
            }

            return new Record(queryableIdentifier, recordKind, keyValues);
        }

        public Builder recycle()
        {
            keyValues = new TreeMap<>();
            return this;
        }

        public Builder withKeyValues(bosSelectArraySt selectArray, String[] values)
        {
            for (bosSelectValueSt v: selectArray.array) {
                final String key = values[v.nameIndex];
                String val = values[v.valueIndex];

                final boolean isDateTimeField = v.type == 4 || v.timeValue > 0;

                if (isDateTimeField) {
                    final String[] dates = splitMultiValuedData(val);

                    boolean firstDate = true;
                    final StringBuilder sb = new StringBuilder();
                    for (String date: dates) {
                        if (!firstDate) {
                            sb.append("\u0007");
                        }
                        firstDate = false;
                        if (inputDateTimeFormatter != null && outputDateTimeFormatter != null) {
                            sb.append(DateTimeHelper.formatLocalDateTimeValueToUTC(date, inputDateTimeFormatter, outputDateTimeFormatter));
                        } else {
                            sb.append(date);
                        }
                    }
                    val = sb.toString();
                }
                this.withKeyValue(key, val);
            }

            return this;
        }

        public Builder withKeyValues(List<String> keys, List<String> values)
        {
            if (keys.size() != values.size()) {
                throw new IllegalStateException("keys.size MUST BE equals to values.size");
            }

            for (int i = 0; i < keys.size(); i++) {
                this.withKeyValue(keys.get(i), values.get(i));
            }

            return this;
        }

        public Builder withKeyValues(Set<Map.Entry<String, String>> keyvalues)
        {
            for (Map.Entry<String, String> keyValue: keyvalues) {
                this.withKeyValue(keyValue.getKey(), keyValue.getValue());
            }

            return this;
        }

        public Builder withKeyValue(String key, String value)
        {
            if (key == null || value == null) {
                return this;
            }
            key = key.trim();

            if (key.isEmpty() || value.isEmpty()) {
                return this;
            }

            if (key.endsWith(Record.KEY_VALUE_SUFFIX)) {
                key = key.substring(0, key.length() - Record.KEY_VALUE_SUFFIX.length());
            }

            keyValues.put(key, value);

            return this;
        }

        /**
         * Return an empty array if the val is null or empty
         */
        private static String[] splitMultiValuedData(String val)
        {
            //we remove the duplicated  using a final set
            final Set<String> finalVals = new LinkedHashSet<>();

            if (val == null || val.isEmpty()) {
                return finalVals.toArray(new String[finalVals.size()]);
            }

            final String[] vals = val.split("\u0007");
            if (vals != null) {
                for (String aval: vals) {
                    finalVals.add(aval);
                }
            }

            return finalVals.toArray(new String[finalVals.size()]);
        }

        private static String assertMandatorySelectableValue(RecordKind objectType, NavigableMap<String, String> keyValue, String key)
        {
            final String v = keyValue.get(key);
            if (v == null) {
                throw new RuntimeException("Missing mandatory value for selectable '" + key + "' [recordKind='" + objectType + "']");
            } else {
                return v;
            }
        }

        @Override
        public String getAttributeValue(String name)
        {
            return Record.getAttributeValue(keyValues, name);
        }

        @Override
        public List<String> getAttributeValues(String name)
        {
            return Record.getAttributeValues(keyValues, name);
        }

    }

    protected static final String KEY_VALUE_SUFFIX = ".value";

    protected final NavigableMap<String, String> attributes;

    /**
     * Queryable identifier: the "uuid" of a branch, the "name" of other admin kinds, the "id" otherwise.
     */
    protected final String id;

    protected final RecordKind kind;

    // true when created through the copy constructor
    protected final boolean loadedFromCache;

    private Record(String id, RecordKind recordKind, NavigableMap<String, String> attributes)
    {
        this.id = Objects.requireNonNull(id, "queryableIdentifier");
        this.attributes = Collections.unmodifiableNavigableMap(Objects.requireNonNull(attributes, "attributes"));
        this.kind = Objects.requireNonNull(recordKind, "kind");
        this.loadedFromCache = false;
    }

    public Record(Record from)
    {
        Objects.requireNonNull(from, "parentRecord");
        this.id = from.id;
        this.attributes = from.attributes;
        this.kind = from.kind;
        this.loadedFromCache = true;
    }

    public boolean isLoadedFromCache()
    {
        return loadedFromCache;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null || !(obj instanceof Record))
            return false;
        Record other = (Record) obj;
        if (!attributes.equals(other.attributes))
            return false;
        if (!id.equals(other.id))
            return false;
        if (kind != other.kind)
            return false;
        return true;
    }

    public final Set<String> getAttributeNames()
    {
        return attributes.keySet();
    }

    public final Set<String> getAttributeNamesMatchingPattern(String prefix, Pattern pattern)
    {
        final SortedSet<String> matchingAttributeNames = new TreeSet<>();
        for (String attributeName: getAttributeNamesMatchingPrefix(prefix)) {
            if (pattern.matcher(attributeName).matches()) {
                matchingAttributeNames.add(attributeName);
            }
        }
        return Collections.unmodifiableSet(matchingAttributeNames);
    }

    public final Set<String> getAttributeNamesMatchingPrefix(String prefix)
    {
        return attributes.subMap(prefix, prefix + (char) 0x00FFFF).keySet();
    }

    public final NavigableMap<String, String> getAttributes()
    {
        return attributes;
    }

    @Override
    public final String getAttributeValue(String key)
    {
        return getAttributeValue(attributes, key);
    }

    public final String getAttributeValue(String key, String suffix)
    {
        return getAttributeValue(attributes, key, suffix);
    }

    @Override
    public final List<String> getAttributeValues(String key)
    {
        return getAttributeValues(attributes, key);
    }

    public final List<String> getAttributeValues(String key, String suffix)
    {
        return getAttributeValues(attributes, key, suffix);
    }

    public final String getId()
    {
        return id;
    }

    public final RecordKind getKind()
    {
        return kind;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + attributes.hashCode();
        result = prime * result + id.hashCode();
        result = prime * result + kind.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("Record {");
        sb.append(System.lineSeparator());
        sb.append("id='" + id + "'");
        sb.append(System.lineSeparator());
        sb.append("kind='" + kind + "'");
        sb.append(System.lineSeparator());
        sb.append("loadedFromCache='" + loadedFromCache + "'");
        sb.append(System.lineSeparator());
        sb.append("attributes={");
        sb.append(System.lineSeparator());
        for (Iterator<Map.Entry<String, String>> iterator = attributes.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, String> keyValue = iterator.next();
            sb.append(" ");
            sb.append(keyValue.getKey());
            sb.append("='");
            sb.append(keyValue.getValue());
            sb.append("'");
            if (iterator.hasNext()) {
                sb.append(System.lineSeparator());
            }
        }
        sb.append(System.lineSeparator());
        sb.append("}");
        return sb.toString();
    }

    protected static final String stripValueSuffixFromKey(String key, String valueSufix)
    {
        if (key.endsWith(valueSufix)) {
            key = key.substring(0, key.length() - valueSufix.length());
        }
        return key;
    }

    protected static final String getAttributeValue(NavigableMap<String, String> keyValues, String key)
    {
        return getAttributeValue(keyValues, key, Record.KEY_VALUE_SUFFIX);
    }

    protected static final String getAttributeValue(NavigableMap<String, String> keyValues, String key, String valueSufix)
    {
        final String ret = keyValues.get(stripValueSuffixFromKey(key, valueSufix));
        if (ret != null && ret.isEmpty()) {
            return null;
        } else {
            return ret;
        }
    }

    protected static final List<String> getAttributeValues(NavigableMap<String, String> keyValue, String key)
    {
        return getAttributeValues(keyValue, key, Record.KEY_VALUE_SUFFIX);
    }

    protected static final List<String> getAttributeValues(NavigableMap<String, String> keyValue, String key, String valueSufix)
    {
        final String v = keyValue.get(stripValueSuffixFromKey(key, valueSufix));
        if (v == null) {
            return Collections.emptyList();
        }
        List<String> toReturn = new ArrayList<>();

        int pos;

        int offset = 0;

        while ((pos = v.indexOf("\u0007", offset)) >= 0) {
            toReturn.add(v.substring(offset, pos));
            offset = pos + 1;
        }

        if (offset > 0) {
            toReturn.add(v.substring(offset));
        } else {
            toReturn.add(v);
        }

        toReturn = Collections.unmodifiableList(toReturn);

        return toReturn;
    }

}
