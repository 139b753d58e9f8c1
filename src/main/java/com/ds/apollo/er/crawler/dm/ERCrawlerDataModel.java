/*
 * Builds a registry, once at class load, that maps each data model class's fully qualified name to
 * its singleton instance, and answers lookups against it. The static initializer gathers the
 * getInstance() singletons. It adds the link classes only when ENABLE_CSL is true and the content,
 * module and branch classes only when ENABLE_MIB is true, then keys them all by
 * getFullyQualifiedName. Lookups by package and class name form the same key through
 * ERCrawlerDataModelHelper. Attribute listing walks the parent chain through the same map.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Entry point for data model information
 * 
 */
public class ERCrawlerDataModel {

	/**
	 * Holds name constants only; the private constructor keeps it from being instantiated.
	 */
	public static final class Fragment {

		public static final String CLASSES = "classes";

		private Fragment() {
		}
	}

	/**
	 * Each id is also the prefix of fully qualified names; for example ER gives "er", so a class
	 * named File is keyed as "er.`File`" through the helper.
	 */
	public enum Package {
		ER("er"), //$NON-NLS-N$
		ER_CONNECTIONS("er.co"), //$NON-NLS-N$
		ER_BUSINESS_OBJECTS("er.bo"), //$NON-NLS-N$
		ER_PATHS("er.path"), //$NON-NLS-N$
		ER_INTERFACES("er.interface"), //$NON-NLS-N$
		ER_LINKS("er.link"); // $NON-NLS-N$

		private final String id;

		Package(final String id) {
			// A null id here would fail enum initialization and make every constant of the enum
			// unusable.
			this.id = Objects.requireNonNull(id, "id"); //$NON-NLS-N$
		}

		/**
		 * Id is package location
		 * 
		 * @return
		 */
		public String getId() {
			return this.id;
		}

		/**
		 * Id is the same as prefix. Prefix is used to form fully qualified
		 * names.
		 * 
		 * @return
		 */
		public String getPrefix() {
			// Returns the same value as getId; Annotation.getFullyQualifiedId relies on it to
			// build "er.<name>".
			return this.id;
		}
	}

	/**
	 * Each constant pairs a property id with the set of values that make something private;
	 * toString renders that condition as text.
	 */
	public enum PrivateProperty {

		CUSTOMER_EXPOSITION("CustomerExposition", ImmutableSet.of("None", "ProgrammerOnly")), //$NON-NLS-N$
		PROTECTION("Protection", ImmutableSet.of("Internal", "InternalRO", "Private")); //$NON-NLS-N$

		private final String id;
		private final ImmutableSet<String> values;

		PrivateProperty(String id, ImmutableSet<String> values) {
			this.id = Strings.requireNotNullOrEmpty(id, "id"); //$NON-NLS-N$
			this.values = Objects.requireNonNull(values, "values"); //$NON-NLS-N$
		}

		public String getId() {
			return this.id;
		}

		public Set<String> getValues() {
			return values;
		}

		@Override
		public String toString() {
			// For example, PROTECTION renders as property[Protection] ==
			// 'Internal|InternalRO|Private'; ImmutableSet keeps insertion order, so the joined
			// values follow the declaration order.
			return "property" + "[" + id + "] == '" //$NON-NLS-N$ //$NON-NLS-N$
					+ values.stream().collect(Collectors.joining("|")) + "'"; //$NON-NLS-N$
		}
	}

	public enum Annotation {

		/**
		 * The description is computed from PrivateProperty when this enum initializes, giving
		 * "Applied when: property[CustomerExposition] == 'None|ProgrammerOnly' OR
		 * property[Protection] == 'Internal|InternalRO|Private'".
		 */
		PRIVATE("Private", "Applied when: " + //$NON-NLS-N$
				Stream.of(PrivateProperty.values()).map(property -> property.toString())
						.collect(Collectors.joining(" OR "))); //$NON-NLS-N$

		private final String id;
		private final String description;

		Annotation(String id, String description) {
			this.id = Strings.requireNotNullOrEmpty(id, "id"); //$NON-NLS-N$
			this.description = description;
		}

		/**
		 * Id is annotation name, without namespace prefix
		 * 
		 * @return
		 */
		public String getId() {
			return this.id;
		}

		public String getDescription() {
			return this.description;
		}

		/**
		 * For PRIVATE this gives "er.Private"; unlike class names, the annotation id is not
		 * wrapped in backquotes.
		 */
		public String getFullyQualifiedId() {
			return Package.ER.getPrefix() + "." + this.id; //$NON-NLS-N$
		}
	}

	/**
	 * Filled once in the static block and never changed afterwards; listClasses exposes only a
	 * read-only view of its values.
	 */
	private static final Map<String, ERCrawlerDataModelClass> DM_CLASS_PER_FQ_NAME;

	static {
		List<ERCrawlerDataModelClass> dmClasses = new ArrayList<>();
		dmClasses.add(RecordClass.getInstance());
		dmClasses.add(AdminRecordClass.getInstance());
		dmClasses.add(AccessListClass.getInstance());
		dmClasses.add(PolicyStateUserAccessClass.getInstance());
		dmClasses.add(PolicyStateClass.getInstance());
		dmClasses.add(PolicyClass.getInstance());
		dmClasses.add(UserClass.getInstance());
		dmClasses.add(AssociationClass.getInstance());
		dmClasses.add(RPGClass.getInstance());
		dmClasses.add(PersonClass.getInstance());
		dmClasses.add(RoleClass.getInstance());
		dmClasses.add(GroupClass.getInstance());
		dmClasses.add(InterfaceClass.getInstance());
		dmClasses.add(PathClass.getInstance());
		dmClasses.add(AttributeClass.getInstance());
		dmClasses.add(BusinessObjectTypeClass.getInstance());
		dmClasses.add(ConnectionTypeClass.getInstance());
		dmClasses.add(PathTypeClass.getInstance());
		dmClasses.add(InterfaceTypeClass.getInstance());
		dmClasses.add(FormatClass.getInstance());
		dmClasses.add(DimensionClass.getInstance());
		dmClasses.add(UnitClass.getInstance());
		dmClasses.add(PropertyClass.getInstance());
		dmClasses.add(BOOCClass.getInstance());
		dmClasses.add(BusinessObjectClass.getInstance());
		dmClasses.add(ConnectionClass.getInstance());
		dmClasses.add(PackageClass.getInstance());
		dmClasses.add(FileClass.getInstance());
		dmClasses.add(SearchIndexConfigClass.getInstance());

		// The flag is read only while this class initializes, so changing it later does not add or
		// remove classes from the registry.
		if (CrawlerVariable.BooleanVariable.ENABLE_CSL.getValue()) {
			dmClasses.add(LinkTypeClass.getInstance());
			dmClasses.add(LinkClass.getInstance());
		}

		if (CrawlerVariable.BooleanVariable.ENABLE_MIB.getValue()) {
			dmClasses.add(ContentClass.getInstance());
			dmClasses.add(BOOCContentClass.getInstance());
			dmClasses.add(BusinessObjectContentClass.getInstance());
			dmClasses.add(ConnectionContentClass.getInstance());
			dmClasses.add(PathContentClass.getInstance());
			dmClasses.add(ModuleClass.getInstance());
			dmClasses.add(BranchClass.getInstance());
			dmClasses.add(BranchIterationClass.getInstance());
		}

		// Collectors.toMap throws IllegalStateException on a duplicate key, so two classes with
		// the same fully qualified name make class initialization fail.
		DM_CLASS_PER_FQ_NAME = dmClasses.stream()
				.collect(Collectors.toMap(ERCrawlerDataModelClass::getFullyQualifiedName, Function.identity()));
	}

	private ERCrawlerDataModel() {
	}

	/**
	 * Throws NoSuchElementException, with the key as its message, when the name is not registered
	 * (for example a content class while ENABLE_MIB was false); the one-argument overload returns
	 * null instead.
	 */
	public static final ERCrawlerDataModelClass getClass(String pkg, String className) {
		// The helper backquotes className, so callers pass the raw name, e.g. ("er", "File")
		// becomes "er.`File`".
		String fullyQualifiedClassName = ERCrawlerDataModelHelper.getFullyQualifiedClassName(pkg, className);
		ERCrawlerDataModelClass dmClass = getClass(fullyQualifiedClassName);
		if (dmClass == null) {
			throw new NoSuchElementException(fullyQualifiedClassName);
		}
		return dmClass;
	}

	/**
	 * Expects the backquoted key form such as "er.`File`"; returns null for any unregistered name.
	 */
	public static final ERCrawlerDataModelClass getClass(String fullyQualifiedName) {
		return DM_CLASS_PER_FQ_NAME.get(fullyQualifiedName);
	}

	/**
	 * Collects the class's own attributes first, then those of each ancestor in turn; for
	 * FileClass, File's attributes come before those of the class named by RecordClass.FQ_NAME.
	 * Names are not deduplicated, so an attribute declared at two levels appears twice.
	 */
	public static final List<ERCrawlerDataModelAttribute> listAttributesForClass(ERCrawlerDataModelClass dmClass) {
		List<ERCrawlerDataModelAttribute> result = new ArrayList<>();
		ERCrawlerDataModelClass currentClass = dmClass;

		while (currentClass != null) {
			result.addAll(currentClass.getAttributes());

			if (currentClass.getParentClassFullyQualifiedName() != null) {
				// If the parent name is not registered, getClass returns null and the walk ends
				// without error.
				currentClass = getClass(currentClass.getParentClassFullyQualifiedName());
			} else {
				currentClass = null;
			}
		}

		return Collections.unmodifiableList(result);
	}

	public static final Collection<ERCrawlerDataModelClass> listClasses() {
		return Collections.unmodifiableCollection(DM_CLASS_PER_FQ_NAME.values());
	}
}
