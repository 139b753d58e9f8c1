package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache person assignments for spin cycle. Since a huge cache would load too much data on the client and be tedious to maintain, only a controled
 * and short cache is set here.
 */
public class PersonAssignments {

	/**
	 * 
	 * TODO see if issues on tenant change.
	 */
	public static final String VPLM_ADMIN_ASSIGNMENT = "VPLMAdmin";

	private static final String CACHE_KEY_TENANT_PERSON_NAME_SEPARATOR = "@@@@";

	private static final Logger LOGGER = LoggerFactory.getLogger(PersonAssignments.class);

	/**
	 * 5 * 60 = 300 seconds. Entries are reloaded at most this long after being loaded, which
	 * bounds how stale assignments can be.
	 */
	private static final int ASSIGNMENTS_CACHE_EXPIRATION_AFTER_WRITE_IN_SECONDS = 5 * 60;

	private final Set<String> mag1Crds;
	private final LoadingCache<String, Set<String>> assignmentsPerPersonCache;

	PersonAssignments(TenantDatabaseContextFactory tenantDbContextFactory) {
		this(tenantDbContextFactory, Collections.emptySet());
	}

	/**
	 * Constructor that allows to set specific Mag1 CRD assignments.
	 * 
	 * @param tenantDbContextFactory
	 * @param mag1Crds
	 * 
	 */
	public PersonAssignments(TenantDatabaseContextFactory tenantDbContextFactory, Set<String> mag1Crds) {

		this.mag1Crds = Objects.requireNonNull(mag1Crds);

		this.assignmentsPerPersonCache = CacheBuilder.newBuilder()
				.expireAfterWrite(ASSIGNMENTS_CACHE_EXPIRATION_AFTER_WRITE_IN_SECONDS, TimeUnit.SECONDS)
				.build(new CacheLoader<String, Set<String>>() {
					@Override
					public Set<String> load(String cacheKey) throws Exception {
						int indexOfSeparator = cacheKey.indexOf(CACHE_KEY_TENANT_PERSON_NAME_SEPARATOR);
						if (indexOfSeparator == -1) {
							throw new IllegalArgumentException(
									"Invalid cache key '" + cacheKey
											+ "': missing separator '" + CACHE_KEY_TENANT_PERSON_NAME_SEPARATOR
											+ "'");
						} else if (indexOfSeparator == 0) {
							throw new IllegalArgumentException("Missing tenant from cache key '" + cacheKey + "'");
						} else if (indexOfSeparator + CACHE_KEY_TENANT_PERSON_NAME_SEPARATOR.length() == cacheKey.length()) {
							throw new IllegalArgumentException("Missing person name from cache key '" + cacheKey + "'");
						}
						String tenant = cacheKey.substring(0, indexOfSeparator);
						String personName = cacheKey.substring(indexOfSeparator + CACHE_KEY_TENANT_PERSON_NAME_SEPARATOR.length());
						// One tenant context per cache load, closed by try-with-resources.
						try (TenantDatabaseContext tenantDbContext = tenantDbContextFactory.makeContext(tenant)) {
							Set<String> personAssignments = getPersonAssignments(tenantDbContext, personName);
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Loaded assignments for person '{}': '{}'", personName, personAssignments);
							}
							return personAssignments;
						}
					}
				});
	}

	/**
	 * Checks if the person has assignments or not
	 * 
	 * @param tenant
	 *            The tenant Should not be null emppt or blank
	 * @param personName
	 *            The person name Should not be null emppt or blank
	 * @param assignment
	 *            The assignment. Should not be null emppt or blank
	 * @return {@link Boolean#TRUE} if the person is present else {@link Boolean#FALSE}. If an error occured, the assignment will be considered not
	 *         present.
	 */
	public boolean isPresent(String tenant, String personName, String assignment) {
		Strings.requireNotNullOrEmpty(tenant, "tenant");
		Strings.requireNotNullOrEmpty(personName, "personName");
		Strings.requireNotNullOrEmpty(assignment, "assignment");

		// Persons listed here are treated as holding every assignment, without querying the
		// database.
		if (this.mag1Crds.contains(personName)) {
			return true;
		}

		try {
			final String cacheKey = getAssignmentsPerPersonCacheKey(tenant, personName);
			// A cached set is reused for every assignment checked for the same tenant and person
			// until it expires.
			return this.assignmentsPerPersonCache.get(cacheKey)
					.contains(assignment);
		} catch (Exception e) {
			LOGGER.error("An error happened while computing assignments: '{}' [tenant='{}', personName='{}', assignment='{}']", e.getMessage(),
					tenant, personName, assignment, e);
			return false;
		}
	}

	private static final String getAssignmentsPerPersonCacheKey(String tenant, String personName) {
		StringBuilder cacheKeyBuilder = new StringBuilder();
		cacheKeyBuilder.append(tenant)
				.append(CACHE_KEY_TENANT_PERSON_NAME_SEPARATOR)
				.append(personName);
		return cacheKeyBuilder.toString();
	}

	/**
	 * On error an empty set is returned and then stored by the cache. The person reads as having
	 * no assignments until the entry expires.
	 */
	private static final Set<String> getPersonAssignments(TenantDatabaseContext tenantDbContext, String personName) {
		try {
			String result = tenantDbContext.runMQLCommand("print person '$1' select '$2' dump '$3'", personName, "assignment.ancestor",
					"@@@@");
			// The collected set is unmodifiable, so cached values cannot be changed by callers.
			return ERCrawlerConstants.Crawler.MQL_VALUE_DELIMITER_PATTERN.splitAsStream(result)
					.collect(Collectors.toUnmodifiableSet());
		} catch (Exception e) {
			LOGGER.error("An error happened while computing assignments for user '{}'", personName, e);
			return Collections.emptySet();
		}
	}
}
