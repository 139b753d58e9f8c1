/*
 * Describes the ConnectionType admin record to the crawler's data model as a lazily created
 * singleton reporting RecordKind.CONNECTION_TYPE. createAttributes builds a fresh list on each
 * call, made of map-structured references, one single reference to this same class, and flat
 * STRING and BOOLEAN fields. Each map attribute pairs a selectable of the form "name[].id" with a
 * SelectablePattern registered under the same name. Most attributes come in matching from/to pairs
 * for the two ends of a connection. The list holds 34 attributes, or 35 when the ENABLE_CSL
 * crawler variable is true at the moment the list is built.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.ERCrawlerConstants.SelectablePattern;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Builder;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Structure;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Type;

import java.util.ArrayList;
import java.util.List;

public class ConnectionTypeClass extends ERCrawlerDataModelClass {

	public static final String NAME = "ConnectionType";
	public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(PKG, NAME);
	
	/**
	 * Volatile with double-checked locking in getInstance, so at most one instance is created even
	 * when several threads ask at once.
	 */
	private static volatile ConnectionTypeClass INSTANCE = null;
	public static ConnectionTypeClass getInstance() {
		ConnectionTypeClass ctc = INSTANCE;
		if(ctc == null) {
			synchronized(ConnectionTypeClass.class) {
				// Read again under the lock, since another thread may have set the field after the
				// unsynchronized check.
				ctc = INSTANCE;
				if(ctc == null) {
					ctc = INSTANCE = new ConnectionTypeClass();
				}
			}
		}
		return ctc;
	}
	
	/**
	 * Private, so getInstance is the only way to get an instance; the fully qualified name of
	 * AdminRecordClass is handed to ERCrawlerDataModelClass.
	 */
	private ConnectionTypeClass() {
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
		return RecordKind.CONNECTION_TYPE;
	}

	@Override
	protected List<ERCrawlerDataModelAttribute> createAttributes() {
		List<ERCrawlerDataModelAttribute> attributes = new ArrayList<ERCrawlerDataModelAttribute>();
		Builder attrBuilder = null;

		// Every map attribute below follows the same four steps on a new Builder: MAP structure,
		// target class, a value-matching pattern keyed by the attribute name, then build with a
		// "name[].id" selectable.
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withStructure(Structure.MAP);
		attrBuilder.withTypeParameter(AttributeClass.FQ_NAME);
		attrBuilder.withValueMatchingPattern("attribute", SelectablePattern.ATTRIBUTE_ARRAY_DOT_ID_PATTERN);
		attributes.add(attrBuilder.build("attribute", Type.REFERENCE, "attribute[].id"));

		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withStructure(Structure.MAP);
		attrBuilder.withTypeParameter(AttributeClass.FQ_NAME);
		attrBuilder.withValueMatchingPattern("immediateattribute", SelectablePattern.IMMEDIATEATTRIBUTE_ARRAY_DOT_ID_PATTERN);
		attributes.add(attrBuilder.build("immediateattribute", Type.REFERENCE, "immediateattribute[].id"));
		
		// "derived" is the one self-reference here that is not a MAP and reads a plain
		// "derived.id" selectable; getFullyQualifiedName() returns FQ_NAME, so it names the same
		// class as the FQ_NAME used for fromrel and torel.
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withTypeParameter(getFullyQualifiedName());
		attributes.add(attrBuilder.build("derived", Type.REFERENCE, "derived.id"));
		
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withStructure(Structure.MAP);
		attrBuilder.withTypeParameter(getFullyQualifiedName());
		attrBuilder.withValueMatchingPattern("derivative", SelectablePattern.DERIVATIVE_ARRAY_DOT_ID_PATTERN);
		attributes.add(attrBuilder.build("derivative", Type.REFERENCE, "derivative[].id"));

		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withStructure(Structure.MAP);
		attrBuilder.withTypeParameter(getFullyQualifiedName());
		attrBuilder.withValueMatchingPattern("immediatederivative", SelectablePattern.IMMEDIATE_DERIVATIVE_ARRAY_DOT_ID_PATTERN);
		attributes.add(attrBuilder.build("immediatederivative", Type.REFERENCE, "immediatederivative[].id"));
		
		// Scalar attributes need no type parameter or structure, so each is built straight from a
		// new Builder, with the attribute name matching its selectable.
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("sparse", Type.BOOLEAN, "sparse"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("abstract", Type.BOOLEAN, "abstract"));
		
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withStructure(Structure.MAP);
		attrBuilder.withTypeParameter(FQ_NAME);
		attrBuilder.withValueMatchingPattern("fromrel", SelectablePattern.FROMREL_ARRAY_DOT_ID_PATTERN);
		attributes.add(attrBuilder.build("fromrel", Type.REFERENCE, "fromrel[].id"));
		
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withStructure(Structure.MAP);
		attrBuilder.withTypeParameter(FQ_NAME);
		attrBuilder.withValueMatchingPattern("torel", SelectablePattern.TOREL_ARRAY_DOT_ID_PATTERN);
		attributes.add(attrBuilder.build("torel", Type.REFERENCE, "torel[].id"));
		
		// Path types and business object types are split into from and to sides, each with its own
		// pattern, so values from one side cannot be matched under the other side's name.
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withStructure(Structure.MAP);
		attrBuilder.withTypeParameter(PathTypeClass.FQ_NAME);
		attrBuilder.withValueMatchingPattern("frompathtype", SelectablePattern.FROMPATHTYPE_ARRAY_DOT_ID_PATTERN);
		attributes.add(attrBuilder.build("frompathtype", Type.REFERENCE, "frompathtype[].id"));
		
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withStructure(Structure.MAP);
		attrBuilder.withTypeParameter(PathTypeClass.FQ_NAME);
		attrBuilder.withValueMatchingPattern("topathtype", SelectablePattern.TOPATHTYPE_ARRAY_DOT_ID_PATTERN);
		attributes.add(attrBuilder.build("topathtype", Type.REFERENCE, "topathtype[].id"));
		
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withStructure(Structure.MAP);
		attrBuilder.withTypeParameter(BusinessObjectTypeClass.FQ_NAME);
		attrBuilder.withValueMatchingPattern("fromtype", SelectablePattern.FROMTYPE_ARRAY_DOT_ID_PATTERN);
		attributes.add(attrBuilder.build("fromtype", Type.REFERENCE, "fromtype[].id"));
		
		attrBuilder = new ERCrawlerDataModelAttribute.Builder();
		attrBuilder.withStructure(Structure.MAP);
		attrBuilder.withTypeParameter(BusinessObjectTypeClass.FQ_NAME);
		attrBuilder.withValueMatchingPattern("totype", SelectablePattern.TOTYPE_ARRAY_DOT_ID_PATTERN);
		attributes.add(attrBuilder.build("totype", Type.REFERENCE, "totype[].id"));
		
		// The seven from-side settings are mirrored by the seven to-side settings that follow,
		// with the same names and types apart from the prefix.
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("frommeaning", Type.STRING, "frommeaning"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("fromcardinality", Type.STRING, "fromcardinality"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("fromaction", Type.STRING, "fromaction"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("fromreviseaction", Type.STRING, "fromreviseaction"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("fromcloneaction", Type.STRING, "fromcloneaction"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("frompropagatemodify", Type.BOOLEAN, "frompropagatemodify"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("frompropagateconnection", Type.BOOLEAN, "frompropagateconnection"));

		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("tomeaning", Type.STRING, "tomeaning"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("tocardinality", Type.STRING, "tocardinality"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("toaction", Type.STRING, "toaction"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("toreviseaction", Type.STRING, "toreviseaction"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("tocloneaction", Type.STRING, "tocloneaction"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("topropagatemodify", Type.BOOLEAN, "topropagatemodify"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("topropagateconnection", Type.BOOLEAN, "topropagateconnection"));
		
		// Connection-wide settings that belong to neither end.
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("preventduplicates", Type.BOOLEAN, "preventduplicates"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("warnduplicates", Type.BOOLEAN, "warnduplicates"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("kindof", Type.STRING, "kindof"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("access", Type.STRING, "access"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("dynamic", Type.BOOLEAN, "dynamic"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("compositional", Type.BOOLEAN, "compositional"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("composeeaccess", Type.STRING, "composeeaccess"));
		
		// The flag is read each time createAttributes runs, so whether "linktype" exists depends
		// on its value at that moment, not when the class was loaded.
		if(CrawlerVariable.BooleanVariable.ENABLE_CSL.getValue()) {
			attrBuilder = new ERCrawlerDataModelAttribute.Builder();
			attrBuilder.withStructure(Structure.MAP);
			attrBuilder.withTypeParameter(LinkTypeClass.FQ_NAME);
			attrBuilder.withValueMatchingPattern("linktype", SelectablePattern.LINKTYPE_ARRAY_DOT_ID_PATTERN);
			attributes.add(attrBuilder.build("linktype", Type.REFERENCE, "linktype[].id"));
		}

		return attributes;
	}

}
