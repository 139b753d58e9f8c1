/*
 * Describes the Policy record type as a lazily created singleton whose base constructor receives
 * AdminRecordClass.FQ_NAME. createAttributes lists plain strings and booleans, two comma-split
 * lists, and references to FormatClass and PolicyStateClass. The two state references carry a
 * value prefix built from each deserialized record's own id attribute.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Builder;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Structure;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Type;
import com.google.common.base.Splitter;

import java.util.ArrayList;
import java.util.List;

public class PolicyClass extends ERCrawlerDataModelClass {

	public static final String NAME = "Policy";
	public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);

	private PolicyClass() {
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
		return RecordKind.POLICY;
	}

	@Override
	protected List<ERCrawlerDataModelAttribute> createAttributes() {
		List<ERCrawlerDataModelAttribute> attrs = new ArrayList<>();

		attrs.add(new Builder().build("oid", Type.STRING, "oid"));

		// minorsequence and majorsequence are configured alike, with a LIST structure and a Guava
		// comma Splitter. That splitter neither trims nor drops empty pieces by default, so "1,,2"
		// yields "1", "", "2".
		Builder minorSequenceBuilder = new Builder();
		minorSequenceBuilder.withStructure(Structure.LIST);
		minorSequenceBuilder.withValueSplitter(Splitter.on(','));
		attrs.add(minorSequenceBuilder.build("minorsequence", Type.STRING, "minorsequence[]"));

		Builder majorSequenceBuilder = new Builder();
		majorSequenceBuilder.withStructure(Structure.LIST);
		majorSequenceBuilder.withValueSplitter(Splitter.on(','));
		attrs.add(majorSequenceBuilder.build("majorsequence", Type.STRING, "majorsequence[]"));

		attrs.add(new Builder().build("delimiter", Type.STRING, "delimiter"));
		attrs.add(new Builder().build("islockingenforced", Type.BOOLEAN, "islockingenforced"));

		// format is a list of references to FormatClass read from format[].id, with a matching
		// pattern registered under the key "format". defaultformat below is a single reference to
		// the same class with no pattern.
		Builder formatBuilder = new Builder();
		formatBuilder.withStructure(Structure.LIST);
		formatBuilder.withTypeParameter(FormatClass.FQ_NAME);
		formatBuilder.withValueMatchingPattern("format", ERCrawlerConstants.SelectablePattern.FORMAT_ARRAY_DOT_ID_PATTERN);
		attrs.add(formatBuilder.build("format", Type.REFERENCE, "format[].id"));

		Builder defaultFormatBuilder = new Builder();
		defaultFormatBuilder.withTypeParameter(FormatClass.FQ_NAME);
		attrs.add(defaultFormatBuilder.build("defaultformat", Type.REFERENCE, "defaultformat.id"));

		attrs.add(new Builder().build("store", Type.STRING, "store"));

		// state is a MAP of references to PolicyStateClass read from state[].id and matched by its
		// own pattern.
		Builder stateBuilder = new Builder();
		stateBuilder.withStructure(Structure.MAP);
		stateBuilder.withTypeParameter(PolicyStateClass.FQ_NAME);
		stateBuilder.withValueMatchingPattern("state", ERCrawlerConstants.SelectablePattern.STATE_ARRAY_DOT_ID_PATTERN);
		// The prefix is the record's "id" value followed by a colon, so id P7 gives "P7:". A null
		// value would become "null:" through string concatenation.
		stateBuilder.withValuePrefixBuilder(deserializedRecord -> deserializedRecord.getAttributeValue("id") + ":");
		attrs.add(stateBuilder.build("state", Type.REFERENCE, "state[].id"));

		// allstate uses the same id prefix and target class, but it is a single reference with no
		// structure or pattern.
		Builder allStateBuilder = new Builder();
		allStateBuilder.withTypeParameter(PolicyStateClass.FQ_NAME);
		allStateBuilder.withValuePrefixBuilder(deserializedRecord -> deserializedRecord.getAttributeValue("id") + ":");
		attrs.add(allStateBuilder.build("allstate", Type.REFERENCE, "allstate.id"));

		return attrs;
	}

	/**
	 * Volatile, so the reference is published only after construction under the lock has finished.
	 */
	private static volatile PolicyClass INSTANCE = null;

	/**
	 * Uses the same double-checked lazy creation as the other model classes. The first read avoids
	 * locking after creation, and the recheck under PolicyClass.class prevents a second instance.
	 */
	public static PolicyClass getInstance() {
		PolicyClass result = INSTANCE; // Read volatile INSTANCE only once
		if (result == null) { // First check (no locking)
			synchronized (PolicyClass.class) {
				result = INSTANCE;
				if (result == null) // Second check (with locking)
					INSTANCE = result = new PolicyClass();
			}
		}

		return result;
	}
}
