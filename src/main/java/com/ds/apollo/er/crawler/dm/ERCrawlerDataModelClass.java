/*
 * Base type for data model classes. Each subclass supplies a name, a fully qualified name, a
 * record kind and its own attributes, and may name a parent class whose attributes
 * listAttributesForClass appends. The attributes are built once, in the constructor, and frozen.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Class representing a data model class.
 * 
 * <p>
 * The data model attributes of a class are created by the
 * {@link #createAttributes()} method at construction.
 * <p>
 */
public abstract class ERCrawlerDataModelClass {

	public static final String PKG = ERCrawlerDataModel.Package.ER.getId();

	private final String parentClassFullyQualifiedName;
	private final List<ERCrawlerDataModelAttribute> attributes;

	protected ERCrawlerDataModelClass() {
		this(null);
	}

	protected ERCrawlerDataModelClass(String parentClassFullyQualifiedName) {
		this.parentClassFullyQualifiedName = parentClassFullyQualifiedName;

		// createAttributes runs from this constructor before the subclass's own fields are
		// assigned, so implementations must rely only on static data.
		List<ERCrawlerDataModelAttribute> createdAttributes = createAttributes();

		// A null or empty result becomes the shared empty list, so getAttributes never returns
		// null.
		if (createdAttributes != null && !createdAttributes.isEmpty()) {
			this.attributes = Collections.unmodifiableList(createdAttributes);
		} else {
			this.attributes = Collections.emptyList();
		}
	}

	public abstract String getName();

	public abstract String getFullyQualifiedName();

	public abstract RecordKind getRecordKind();

	public List<ERCrawlerDataModelAttribute> getAttributes() {
		return this.attributes;
	}

	public String getParentClassFullyQualifiedName() {
		return this.parentClassFullyQualifiedName;
	}

	public Set<String> getIgnoredSelectables() {
		return Collections.emptySet();
	}

	protected abstract List<ERCrawlerDataModelAttribute> createAttributes();
}
