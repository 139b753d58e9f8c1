package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.Objects;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common code for page administration
 */
public final class PageManagementHelper {

	private static final Logger LOGGER = LoggerFactory.getLogger(PageManagementHelper.class);

	private PageManagementHelper() {
		// Utility class
	}

	/**
	 * TODO Ajouter le retour sans exception des erreurs du style Add page '' too long
	 * 
	 * @param tenantDbContext
	 *            The database's tenant. Should not be null
	 * @param pageName
	 *            The name of the page to be added. Should not be null or empty.
	 * @param content
	 *            An optional page content. Could be null or empty.
	 * @param description
	 *            The description. Could be empty or null
	 * @param mime
	 *            An option mime type list. Could be null or empty.
	 * @return {@link Boolean#FALSE} if the page already exists on the tenant. Else, {@link Boolean#TRUE}.
	 * @throws MatrixException
	 *             If an error occurred (not for unique issues)
	 */
	public static boolean add(TenantDatabaseContext tenantDbContext, String pageName, String content, String description,
			String mime)
			throws MatrixException {
		Objects.requireNonNull(tenantDbContext, "tenantDbContext");
		Strings.requireNotNullOrEmpty(pageName, "pageName");
		// Content could be null or empty
		// mime type could also be null or empty. Empty corresponds to any mime type
		// Same for description
		try {
			tenantDbContext.runMQLCommand("add page '$1' content '$2' description '$3' mime '$4'", pageName, content, description, mime);
			// should produce no result
			LOGGER.debug("Added page '{}' [tenant='{}']", pageName, tenantDbContext.getTenant());
		} catch (MatrixException e) {
			// A "not unique" error means the page already exists. It is reported as false, and
			// every other MatrixException propagates.
			if (e.getMessage() != null && (e.getMessage()
					.contains("not unique"))) {
				// This extra command runs only to put the page's creation time into the debug log.
				String result = tenantDbContext
						.runMQLCommand("print page '$1' select originated dump", pageName);
				LOGGER.debug("Page '{}' already exists on tenant '{}'. Creation time is '{}'", pageName, tenantDbContext.getTenant(), result);
				return false;
			} else {
				throw e;
			}
		}
		return true;
	}

	/**
	 * Checks the page exists on the enxoivel or not
	 * 
	 * @param tenantDbContext
	 *            The database's tenant. Should not be null
	 * @param pageName
	 *            The name of the page to be added. Should not be null or empty.
	 * @return {@link Boolean#TRUE} if the page exists else {@link Boolean#FALSE}
	 * @throws MatrixException
	 *             If the command could not execute correctly
	 */
	public static boolean exists(TenantDatabaseContext tenantDbContext, String pageName) throws MatrixException {
		Objects.requireNonNull(tenantDbContext, "tenantDbContext");
		Strings.requireNotNullOrEmpty(pageName, "pageName");

		String cmd = "print page '$1' select '$2' dump '$3'";

		try {
			// The output is discarded. A successful print alone proves the page exists.
			tenantDbContext.runMQLCommandWithoutHistory(cmd, pageName, "name", "@@@@");
		} catch (MatrixException e) {

			// A MatrixException whose message carries this code yields false. Every other failure
			// propagates.
			if (e.getMessage()
					.contains("#1500178")) {
				return false;
			}

			throw e;
		}

		return true;
	}

/**
 * Retrives the page's content
 * 
 * @param tenantDbContext
 *            The database's tenant. Should not be null
 * @param pageName
 *            The name of the page to be added. Should not be null or empty.
 * @return The content of the page
 * @throws MatrixException
 *             If the command could not be executed
 */
public static String getContent(TenantDatabaseContext tenantDbContext, String pageName) throws MatrixException {
	Objects.requireNonNull(tenantDbContext, "tenantDbContext");
	Strings.requireNotNullOrEmpty(pageName, "pageName");
	// TODO Add tests
	// TODO Check the dump separator
	return tenantDbContext.runMQLCommandWithoutHistory("print page '$1' select '$2' dump '$3'", pageName, "content", "@@@@");
}

/**
 * Deletes a page
 * 
 * @param tenantDbContext
 *            The database's tenant. Should not be null
 * @param pageName
 *            The name of the page to be added. Should not be null or empty. The page must exist in the tenant.
 * @throws MatrixException
 *             If the command could not be executed
 */
public static void delete(TenantDatabaseContext tenantDbContext, String pageName) throws MatrixException {
	Objects.requireNonNull(tenantDbContext, "tenantDbContext");
	Strings.requireNotNullOrEmpty(pageName, "pageName");
	// TODO Check some exceptions here
	// Should produce no result
	tenantDbContext.runMQLCommand("delete page '$1'", pageName);
	LOGGER.debug("Deleted page '{}' [tenant='{}']", pageName, tenantDbContext.getTenant());
}

/**
 * Update a page's content
 * 
 * @param tenantDbContext
 *            The database's tenant. Should not be null
 * @param pageName
 *            The name of the page to be modified. Should not be null or empty. The page must exist in the tenant.
 * @param content
 *            An optional page content. Could be null or empty.
 * @throws MatrixException
 *             If the command could not be executed
 */
public static void modifyContent(TenantDatabaseContext tenantDbContext, String pageName, String content) throws MatrixException {
	Objects.requireNonNull(tenantDbContext, "tenantDbContext");
	Strings.requireNotNullOrEmpty(pageName, "pageName");
	// Content could be null (but throw an error in this case)
	if (content == null) {
		content = "";
	}
	tenantDbContext.runMQLCommand("modify page '$1' content '$2'", pageName, content);
	LOGGER.debug("Modified page '{}' content [tenant='{}']", pageName, tenantDbContext.getTenant());
}
}
