package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.base.Splitter;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Class representing an attribute of a data model class.
 * 
 */
public class ERCrawlerDataModelAttribute {

	public enum Structure {
		LIST, COLLECTION, MAP, INVERTED_MAP, MULTIMAP
	}

	public enum Type {
		BINARY("Binary"), //$NON-NLS-N$
		STRING("String"), //$NON-NLS-N$
		DATETIME("DateTime"), //$NON-NLS-N$
		TEXT("Text"), //$NON-NLS-N$
		REFERENCE("Reference"), //$NON-NLS-N$
		BOOLEAN("Boolean"), //$NON-NLS-N$
		FLOAT("Float"), //$NON-NLS-N$
		INTEGER("Integer"); // $NON-NLS-N$

		private final String configIdentifier;

		Type(final String configIdentifier) {
			this.configIdentifier = configIdentifier;
		}

		public String getConfigIdentifier() {
			return this.configIdentifier;
		}

		/**
		 * Finds the type whose config identifier matches, ignoring case.
		 * 
		 * @param s
		 * @return the matching type, or null if none matches
		 */
		public static Type fromString(final String s) {
			// The match ignores case. A null or unknown identifier returns null rather than
			// throwing.
			for (final Type type : values()) {
				if (type.configIdentifier.equalsIgnoreCase(s)) {
					return type;
				}
			}
			return null;
		}

		public static Type fromDataTypeStr(final String dataTypeStr) {
			// Matching is case-sensitive, and a null argument throws NullPointerException from the
			// switch. Any unlisted name, such as "text", falls back to STRING. TEXT and REFERENCE
			// are never produced here.
			switch (dataTypeStr) {
			case "string": //$NON-NLS-N$
				return Type.STRING;
			case "boolean": //$NON-NLS-N$
				return Type.BOOLEAN;
			case "integer": //$NON-NLS-N$
				return Type.INTEGER;
			case "real": //$NON-NLS-N$
				return Type.FLOAT;
			case "timestamp": //$NON-NLS-N$
				return Type.DATETIME;
			case "binary":
			case "shortbinary":
				return Type.BINARY;

			default:
				break;
			}

			return Type.STRING;
		}
	}

	/**
	 * Used to perform a convertion from a selectable name to a value.
	 * 
	 */
	public interface SelectablePrefixBuilder {

		String buildSelectablePrefix(RecordKind recordKind);
	}

	/**
	 * Used to perform a convertion from a selectable to a value.
	 * 
	 */
	public interface ValuePrefixBuilder {

		String buildValuePrefix(com.ds.apollo.er.crawler.data.Record record);
	}

	/**
	 * Attribute builder.
	 * 
	 */
	public static class Builder {

		/**
		 * Settings persist across build() calls and are never reset, so reusing one Builder
		 * carries them into the next attribute. Callers create a fresh Builder per configured
		 * attribute.
		 */
		private Structure structure = null;
		private String typeParameter = null;
		private ValuePrefixBuilder valuePrefixBuilder = null;
		private String valueMatchingPrefix = null;
		private Pattern valueMatchingPattern = null;
		private Splitter valueSplitter = null;
		private String defaultValue = null;
		private String ignoredValue = null;

		/**
		 * Build the attribute.
		 * 
		 * @param name
		 *            Attribute name, in DIS DM
		 * @param type
		 *            Attribute type
		 * @param valueSelectable
		 *            Value selectable, in fo file
		 * @return
		 */
		public ERCrawlerDataModelAttribute build(String name, Type type, String valueSelectable) {
			return build(name, type, valueSelectable, false);
		}

		/**
		 * Build the attribute.
		 * 
		 * @param name
		 *            Attribute name, in DIS DM
		 * @param type
		 *            Attribute type
		 * @param valueSelectable
		 *            Value selectable, in fo file
		 * @param isInternalValueSelectable
		 *            Indicates if the value selectable is internal to the file
		 *            format reader (i.e., is not used to compute values).
		 * @return
		 */
		public ERCrawlerDataModelAttribute build(String name, Type type, String valueSelectable,
				boolean isInternalValueSelectable) {
			// A name that is null or empty throws.
			Strings.requireNotNullOrEmpty(name, "name"); //$NON-NLS-N$
			Objects.requireNonNull(type, "type"); //$NON-NLS-N$
			Objects.requireNonNull(valueSelectable, "valueSelectable"); //$NON-NLS-N$

			// REFERENCE requires a non-empty type parameter, which is the fully qualified name of
			// the target class. Every other type forbids one.
			if (type == Type.REFERENCE) {
				if (typeParameter == null || typeParameter.isEmpty()) {
					throw new RuntimeException(
							"Type parameter can't be null or empty for an attribute of type '" + type + "'"); //$NON-NLS-N$ //$NON-NLS-N$
				}
			} else if (typeParameter != null) {
				throw new RuntimeException("Can't specify a type parameter for non-reference type '" + type + "'"); //$NON-NLS-N$ //$NON-NLS-N$
			}

			// A "[]" that does not end the selectable, as in "a[].b", needs a matching pattern.
			// "status[]" does not.
			if (valueSelectable.contains("[]") && !valueSelectable.endsWith("[]") //$NON-NLS-N$ //$NON-NLS-N$
					&& valueMatchingPattern == null) {
				throw new RuntimeException(
						"Value selectable contains non-ending bracket, a value matching pattern MUST be defined"); //$NON-NLS-N$
			}

			// A splitter is only allowed with LIST, COLLECTION, INVERTED_MAP or MULTIMAP. It is
			// rejected when the structure is null (monovalued) or MAP.
			if (valueSplitter != null ? (structure == null || structure == Structure.MAP) : false) {
				throw new RuntimeException("Value splitter does not work for map or monovalued attribute"); //$NON-NLS-N$
			}

			// A pattern always needs a prefix. A prefix with a null pattern is accepted.
			if (valueMatchingPattern != null && valueMatchingPrefix == null) {
				throw new IllegalArgumentException(
						"valueMatchingPrefix can't be null if valueMatchingPattern is specified"); //$NON-NLS-N$
			}

			return new ERCrawlerDataModelAttribute(name, type, typeParameter, structure, valueSelectable,
					isInternalValueSelectable, valuePrefixBuilder, valueMatchingPrefix, valueMatchingPattern,
					valueSplitter, defaultValue, ignoredValue);
		}

		public Builder withStructure(Structure structure) {
			this.structure = structure;
			return this;
		}

		public Builder withDefaultValue(String defaultValue) {
			this.defaultValue = defaultValue;
			return this;
		}

		public Builder withTypeParameter(String typeParameter) {
			this.typeParameter = typeParameter;
			return this;
		}

		public Builder withValueMatchingPattern(String valueMatchingPrefix, Pattern valueMatchingPattern) {

			// The prefix must be non-empty, but the pattern may be null.
			this.valueMatchingPrefix = Strings.requireNotNullOrEmpty(valueMatchingPrefix, "valueMatchingPrefix"); //$NON-NLS-N$
			this.valueMatchingPattern = valueMatchingPattern;
			return this;
		}

		public Builder withValuePrefixBuilder(ValuePrefixBuilder valuePrefixBuilder) {
			this.valuePrefixBuilder = valuePrefixBuilder;
			return this;
		}

		public Builder withValueSplitter(Splitter valueSplitter) {
			this.valueSplitter = valueSplitter;
			return this;
		}

		/**
		 * Set a value to be ignored while reading record's values.
		 * 
		 * @param ignoredValue
		 * @return
		 */
		public Builder withIgnoredValue(String ignoredValue) {
			this.ignoredValue = ignoredValue;
			return this;
		}
	}

	private final String name;
	private final Type type;
	private final String typeParameter;
	private final Structure structure;
	private final String valueSelectable;
	private final boolean internalValueSelectable;
	private final ValuePrefixBuilder valuePrefixBuilder;
	private final String valueMatchingPrefix;
	private final Pattern valueMatchingPattern;
	private final Splitter valueSplitter;
	private final String defaultValue;
	private final String ignoredValue;

	/**
	 * Only Builder.build() calls this, after its cross-field checks.
	 */
	private ERCrawlerDataModelAttribute(String name, Type type, String typeParameter, Structure structure,
			String valueSelectable, boolean internalValueSelectable, ValuePrefixBuilder valuePrefixBuilder,
			String valueMatchingPrefix, Pattern valueMatchingPattern, Splitter valueSplitter,
			String defaultValue, String ignoredValue) {
		this.name = Objects.requireNonNull(name, "name"); //$NON-NLS-N$
		this.type = Objects.requireNonNull(type, "type"); //$NON-NLS-N$
		this.typeParameter = typeParameter;
		this.structure = structure;
		this.valueSelectable = Objects.requireNonNull(valueSelectable, "valueSelectable"); //$NON-NLS-N$
		this.internalValueSelectable = internalValueSelectable;
		this.valuePrefixBuilder = valuePrefixBuilder;
		this.valueMatchingPrefix = valueMatchingPrefix;
		this.valueMatchingPattern = valueMatchingPattern;
		this.valueSplitter = valueSplitter;
		this.defaultValue = defaultValue;
		this.ignoredValue = ignoredValue;
	}

	public String getName() {
		return this.name;
	}

	public Type getType() {
		return this.type;
	}

	public String getTypeParameter() {
		return this.typeParameter;
	}

	public Structure getStructure() {
		return this.structure;
	}

	public String getValueSelectable() {
		return this.valueSelectable;
	}

	public boolean isValueSelectableInternal() {
		return this.internalValueSelectable;
	}

	public ValuePrefixBuilder getValuePrefixBuilder() {
		return this.valuePrefixBuilder;
	}

	public Splitter getValueSplitter() {
		return this.valueSplitter;
	}

	public String getValueMatchingPrefix() {
		return valueMatchingPrefix;
	}

	public Pattern getValueMatchingPattern() {
		return valueMatchingPattern;
	}

	/**
	 * List of non internal selectables representative of the attribute.
	 * 
	 * @return
	 */
	public Set<String> getNonInternalSelectables() {
		// Returns a new mutable set. It is empty for internal selectables, which are not used to
		// compute values.
		Set<String> selectables = new HashSet<>();

		if (!internalValueSelectable) {
			selectables.add(this.valueSelectable);
		}

		return selectables;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getIgnoredValue() {
		return this.ignoredValue;
	}
}
