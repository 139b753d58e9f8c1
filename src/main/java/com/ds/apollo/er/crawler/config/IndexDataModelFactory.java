package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.data.RecordTypeKind;
import com.ds.apollo.er.crawler.db.AdminRecordLoader;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModel;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelClass;
import com.ds.apollo.er.crawler.ext.datamodel.api.ClassDefinition;
import com.ds.apollo.er.crawler.ext.datamodel.api.CompoundAnnotationDefinition;
import com.ds.apollo.er.crawler.ext.datamodel.api.DataModelFragment;
import com.ds.apollo.er.crawler.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Index data model factory.
 */
public class IndexDataModelFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndexDataModelFactory.class);
	
	/**
	 * Private constructor.
	 */
	private IndexDataModelFactory() {
	}

	/**
	 * @param tenantDbContext the tenant database context
	 * @return the data model fragments
	 */
	public static final Set<DataModelFragment> listDataModelFragments(final TenantDatabaseContext tenantDbContext) {
		// Public callers always get fragments built without linked classes.
		return listDataModelFragments(tenantDbContext, false);
	}

	/**
	 * @param tenantDbContext the tenant database context
	 * @param getLinkedClasses for internal usage only
	 * @return the data model fragments
	 */
	public static final Set<DataModelFragment> listDataModelFragments(final TenantDatabaseContext tenantDbContext,
			final boolean getLinkedClasses) {
		// Checked before the log line below, which reads the tenant.
		Objects.requireNonNull(tenantDbContext, "tenantDbContext");
		
		LOGGER.info("Load data model fragments for tenant '{}'...", tenantDbContext.getTenant());
		// nanoTime measures elapsed duration only. It is not a wall-clock time.
		final long t0 = System.nanoTime();
		
		// A HashSet does not keep insertion order, so callers must not rely on the order in which
		// fragments are added below.
		final Set<DataModelFragment> dmFragments = new HashSet<>();
		
		//
		// Create ER data model classes fragment (includes annotation classes)
		//
		dmFragments.add(createERDataModelClassesFragment(tenantDbContext.getTenant(), getLinkedClasses));

		//
		// ER business objects
		//
		dmFragments.add(createERDataModelBusinessObjectsFragment(tenantDbContext, getLinkedClasses));

		//
		// ER connections
		//
		dmFragments.add(createERDataModelConnectionsFragment(tenantDbContext, getLinkedClasses));

		//
		// ER paths
		//
		dmFragments.add(createERDataModelPathsFragment(tenantDbContext, getLinkedClasses));

		//
		// ER links / CSL (if enabled)
		//
		if (CrawlerVariable.BooleanVariable.ENABLE_CSL.getValue()) {
			// The flag is read on every call. When it is false, no ER_LINKS fragment is built and
			// link record types are never loaded from the database.
			dmFragments.add(createERDataModelLinksFragment(tenantDbContext, getLinkedClasses));
		}

		//
		// ER interfaces
		//
		dmFragments.add(createERDataModelInterfacesFragment(tenantDbContext, getLinkedClasses));

		// Only reached when every fragment loaded. A database failure in any fragment aborts the
		// whole listing.
		LOGGER.info("Loaded data model fragments for tenant '{}' in '{}'", tenantDbContext.getTenant(),
			Strings.nanosecondsToString(System.nanoTime() - t0));
		return dmFragments;
	}
	
	/**
	 * @param tenant the tenant
	 * @param getLinkedClasses flag set at true when class link data model fragment is created
	 * @return the data model fragment
	 */
	protected static final DataModelFragment createERDataModelClassesFragment(final String tenant,
			final boolean getLinkedClasses) {
		// Built only from the static ER data model, with no database access.
		final DataModelFragment fragment = new DataModelFragment();
		fragment.setPkg(ERCrawlerDataModel.Package.ER.getId());
		fragment.setName(ERCrawlerDataModel.Fragment.CLASSES);

		final List<ClassDefinition> classDefinitions = new ArrayList<>();

		//
		// Annotations (first in the list)
		//
		for (final ERCrawlerDataModel.Annotation annotation : ERCrawlerDataModel.Annotation.values()) {
			// Annotation definitions are added before any class, so they always lead the type
			// definition list.
			final CompoundAnnotationDefinition annotationDefinition = new CompoundAnnotationDefinition().withName(
				annotation.getId()).withDescription(annotation.getDescription());
			classDefinitions.add(annotationDefinition);
		}

		//
		// Other classes
		//
		for (final ERCrawlerDataModelClass drClass : ERCrawlerDataModel.listClasses()) {
			final ClassDefinition classDefinition = ClassDefinitionFactory.make(drClass, getLinkedClasses);
			// The guard avoids building the toString text when trace logging is off.
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Created class definition: '{}'", classDefinition.toString());
			}
			classDefinitions.add(classDefinition);
		}

		fragment.withTypeDefinitions(classDefinitions);
		
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Created data model fragment: '{}'", fragment.toString());
		}
		return fragment;
	}

	/**
	 * @param tenantDbContext the tenant database context
	 * @param getLinkedClasses flag set at true when class link data model fragment is created
	 * @return the business objects data model fragment
	 */
	protected static final DataModelFragment createERDataModelBusinessObjectsFragment(
			final TenantDatabaseContext tenantDbContext, final boolean getLinkedClasses) {
		return createERRecordTypesDataModelFragment(ERCrawlerDataModel.Package.ER_BUSINESS_OBJECTS, tenantDbContext,
			getLinkedClasses);
	}

	/**
	 * @param tenantDbContext the tenant database context
	 * @param getLinkedClasses flag set at true when class link data model fragment is created
	 * @return the connections data model fragment
	 */
	protected static final DataModelFragment createERDataModelConnectionsFragment(
			final TenantDatabaseContext tenantDbContext, final boolean getLinkedClasses) {
		return createERRecordTypesDataModelFragment(ERCrawlerDataModel.Package.ER_CONNECTIONS, tenantDbContext,
			getLinkedClasses);
	}

	/**
	 * @param tenantDbContext the tenant database context
	 * @param getLinkedClasses flag set at true when class link data model fragment is created
	 * @return the interfaces data model fragment
	 */
	protected static final DataModelFragment createERDataModelInterfacesFragment(
			final TenantDatabaseContext tenantDbContext, final boolean getLinkedClasses) {
		return createERRecordTypesDataModelFragment(ERCrawlerDataModel.Package.ER_INTERFACES, tenantDbContext,
			getLinkedClasses);
	}

	/**
	 * @param tenantDbContext the tenant database context
	 * @param getLinkedClasses flag set at true when class link data model fragment is created
	 * @return the paths data model fragment
	 */
	protected static final DataModelFragment createERDataModelPathsFragment(final TenantDatabaseContext tenantDbContext
			, final boolean getLinkedClasses) {
		return createERRecordTypesDataModelFragment(ERCrawlerDataModel.Package.ER_PATHS, tenantDbContext,
			getLinkedClasses);
	}

	/**
	 * @param tenantDbContext the tenant database context
	 * @param getLinkedClasses flag set at true when class link data model fragment is created
	 * @return the links data model fragment
	 */
	protected static final DataModelFragment createERDataModelLinksFragment(final TenantDatabaseContext tenantDbContext,
			final boolean getLinkedClasses) {
		return createERRecordTypesDataModelFragment(ERCrawlerDataModel.Package.ER_LINKS, tenantDbContext,
			getLinkedClasses);
	}
	
	/**
	 * @param pkg the package
	 * @param tenantDbContext the tenant database context
	 * @param getLinkedClasses flag set at true when class link data model fragment is created
	 * @return the data model fragment for the specified {@code RecordTypeKind}
	 */
	private static final DataModelFragment createERRecordTypesDataModelFragment(final ERCrawlerDataModel.Package pkg,
			final TenantDatabaseContext tenantDbContext, final boolean getLinkedClasses) {
		// Done first, so an unmapped package fails before any loader is built or the database is
		// queried.
		final RecordTypeKind recordKind = packageToRecordTypeKind(pkg);
		
		final AdminRecordLoader.Builder builder = new AdminRecordLoader.Builder();
		// These selects are shared by every record kind.
		builder.withSelectStmt("name");
		builder.withSelectStmt("derived.name");
		builder.withSelectStmt("immediateattribute[].id");
		builder.withSelectStmt("immediateattribute[].owner");
		builder.withSelectStmt("immediateattribute[].type");
		builder.withSelectStmt("immediateattribute[].valuetype");
		for (final ERCrawlerDataModel.PrivateProperty privateProperty : ERCrawlerDataModel.PrivateProperty.values()) {
			// Each private property is read twice: once on each immediate attribute and once on
			// the record type itself.
			builder.withSelectStmt("immediateattribute[].property[" + privateProperty.getId() + "].value");
			builder.withSelectStmt("property[" + privateProperty.getId() + "].value");
		}

		// Owner is selected only for record kinds that have one. Selecting it for others is
		// avoided.
		if (recordKind.toRecordKind().hasOwner()) {
			builder.withSelectStmt("owner");
		}

		final AdminRecordLoader loader = builder.build(recordKind.toRecordKind());

		final DataModelFragment fragment = new DataModelFragment();
		fragment.setPkg(pkg.getId());
		// Every fragment uses the CLASSES name. Fragments differ only by their package id.
		fragment.setName(ERCrawlerDataModel.Fragment.CLASSES);

		final List<ClassDefinition> classDefinitions = new ArrayList<>();
		
		try {
			// Each record handed to the callback becomes one class definition, appended in the
			// order received.
			loader.load(tenantDbContext, "*", records -> {
				for (final com.ds.apollo.er.crawler.data.Record rec : records) {
					final ClassDefinition classDefinition = ClassDefinitionFactory.make(rec, getLinkedClasses);
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("Created class definition: '{}'", classDefinition.toString());
					}
					classDefinitions.add(classDefinition);
				}
			});
		} catch (final MatrixException | IOException e) {
			// Checked database and I/O errors become unchecked. The definitions collected so far
			// are discarded.
			throw new RuntimeException(e);
		}

		fragment.withTypeDefinitions(classDefinitions);
		
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Created data model fragment: '{}'", fragment.toString());
		}
		return fragment;
	}

	/**
	 * @param pkg the package
	 * @return the {@code RecordTypeKind} corresponding to the {@code pkg}
	 */
	private static RecordTypeKind packageToRecordTypeKind(final ERCrawlerDataModel.Package pkg) {
		// Only the five record-type packages are mapped. Any other package, such as ER, throws
		// UnsupportedOperationException.
		switch (pkg) {
			case ER_BUSINESS_OBJECTS:
				return RecordTypeKind.BUSINESS_OBJECT;
			case ER_CONNECTIONS:
				return RecordTypeKind.CONNECTION;
			case ER_INTERFACES:
				return RecordTypeKind.INTERFACE;
			case ER_PATHS:
				return RecordTypeKind.PATH;
			case ER_LINKS:
				return RecordTypeKind.LINK;
			default:
				throw new UnsupportedOperationException(pkg.toString());
		}
	}
}
