/*
 * Describes file records as a data model class whose parent is RecordClass, so
 * listAttributesForClass puts the record attributes after these. getInstance lazily creates one
 * shared instance. The base constructor then calls createAttributes, which declares scalar, map
 * and reference attributes through the attribute builder. The builder's checks reject inconsistent
 * combinations by throwing while the singleton is being built.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.ERCrawlerConstants.SelectablePattern;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Builder;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Structure;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelAttribute.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * Data model class for files.
 * 
 */
public class FileClass extends ERCrawlerDataModelClass {

	public static final String NAME = "File";
	/**
	 * Evaluates to "er.`File`", since PKG comes from Package.ER.
	 */
	public static final String FQ_NAME = ERCrawlerDataModelHelper.getFullyQualifiedClassName(FileClass.PKG,
			FileClass.NAME);

	/**
	 * Must stay volatile for the double-checked locking below, so other threads see a fully
	 * constructed instance.
	 */
	private static volatile FileClass INSTANCE = null;

	public static FileClass getInstance() {
		FileClass instance = INSTANCE;
		if (instance == null) {
			synchronized (FileClass.class) {
				// Re-read inside the lock so two threads that both passed the first null check
				// create only one instance.
				instance = INSTANCE;
				if (instance == null) {
					instance = INSTANCE = new FileClass();
				}
			}
		}

		return instance;
	}

	private FileClass() {
		// The parent name set here is what listAttributesForClass follows to add inherited
		// attributes.
		super(RecordClass.FQ_NAME);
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
		return RecordKind.FILE;
	}

	@Override
	protected List<ERCrawlerDataModelAttribute> createAttributes() {
		List<ERCrawlerDataModelAttribute> attributes = new ArrayList<>();

		// Scalars
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("name", Type.STRING, "name"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("host", Type.STRING, "host"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("path", Type.STRING, "path"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("size", Type.INTEGER, "size"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("store", Type.STRING, "store"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("location", Type.STRING, "location"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("synchronized", Type.STRING, "synchronized"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("obsolete", Type.STRING, "obsolete"));

		// Maps
		{
			Builder builder = new Builder();
			builder.withStructure(Structure.MAP);
			// Also sets the prefix, which build requires whenever a pattern is given; with MAP
			// structure a value splitter would be refused.
			builder.withValueMatchingPattern("locationfile",
					SelectablePattern.LOCATIONFILE_ARRAY_PATTERN);
			attributes.add(builder.build("locationfile", Type.STRING, "locationfile[]"));
		}

		// References
		{
			Builder builder = new Builder();
			// build throws for a REFERENCE attribute without a type parameter; here it names the
			// Format class key.
			builder.withTypeParameter(FormatClass.FQ_NAME);
			attributes.add(builder.build("format", Type.REFERENCE, "format.id"));
		}

		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("capturedfile", Type.STRING, "capturedfile"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("modified", Type.DATETIME, "modified"));
		attributes.add(new ERCrawlerDataModelAttribute.Builder().build("checksum", Type.STRING, "checksum"));

		{
			Builder builder = new Builder();
			builder.withStructure(Structure.MAP);
			builder.withValueMatchingPattern("lastaccess",
					SelectablePattern.LASTACCESS_ARRAY_PATTERN);
			attributes.add(builder.build("lastaccess", Type.DATETIME, "lastaccess[]"));
		}
		{
			Builder builder = new Builder();
			builder.withStructure(Structure.MAP);
			builder.withValueMatchingPattern("lastsync",
					SelectablePattern.LASTSYNC_ARRAY_PATTERN);
			attributes.add(builder.build("lastsync", Type.DATETIME, "lastsync[]"));
		}
		{
			Builder builder = new Builder();
			builder.withStructure(Structure.MAP);
			builder.withValueMatchingPattern("status",
					SelectablePattern.STATUS_ARRAY_PATTERN);
			attributes.add(builder.build("status", Type.STRING, "status[]"));
		}

		// Owner reference, selectable is internal
		{
			Builder builder = new Builder();
			builder.withTypeParameter(RecordClass.FQ_NAME);
			// The true flag marks the selectable as internal, so getNonInternalSelectables returns
			// an empty set for this attribute.
			attributes.add(builder.build("_owner", Type.REFERENCE, "_owner_externalid", true));
		}

		// The base constructor wraps this list as unmodifiable, so it cannot change after
		// construction.
		return attributes;
	}

}
