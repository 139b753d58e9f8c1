package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.base.Splitter;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to perform CRUD operations on an event monitor
 */
public final class EventMonitorManagementHelper {

	/**
	 * Every helper validates context and names before sending any MQL command, so an invalid
	 * argument never reaches the database.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(EventMonitorManagementHelper.class);

	/** Private constructor to avoid instantiation */
	private EventMonitorManagementHelper() {
		// Nothing to do
	}

	/**
	 * @param context
	 *            the Matrix context with the right to execute the commands
	 * @param eventMonitorName
	 *            the name of the event monitor to create
	 * @param eventTypes
	 *            the set of all event types to add to the event monitor
	 * @param useTransactionGrouping
	 *            if <code>true</code> the event monitor is created with transaction grouping
	 * @return <code>true</code> if the event monitor has been created ; <code>false</code> if the event monitor already existed and so not
	 *         created
	 *
	 * @throws NullPointerException
	 *             if one of the following argument is <code>null</code>:<br>
	 *             - context, eventMonitorName, eventTypes
	 * @throws IllegalArgumentException
	 *             if {@code eventMonitorName} is empty
	 * @throws MatrixException
	 *             if an error occurs while performing the MQL operation
	 */
	protected static boolean add(TenantDatabaseContext context,
			String eventMonitorName,
			Set<String> eventTypes,
			boolean useTransactionGrouping)
					throws MatrixException {
		Objects.requireNonNull(context, "tenantDbContext");
		Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");

		// '$1' and '$2' are placeholders bound to the extra runMQLCommand arguments. Example: with
		// grouping and types {a, b}, the text is "add eventmonitor '$1' $2 logbusreltypeon event a
		// event b", run with (name, "txgroup").
		final StringBuilder eventMonitorCreationMQLCmdBuilder = new StringBuilder().append("add eventmonitor '$1'");
		if (useTransactionGrouping) {
			// The transaction grouping keyword is given as the second MQL parameter
			eventMonitorCreationMQLCmdBuilder.append(" $2");
		}
		eventMonitorCreationMQLCmdBuilder.append(" logbusreltypeon");

		// Event types go into the command text itself, not as placeholders. A null set throws
		// NullPointerException here, before any command runs. An empty set adds no event clause.
		for (String eventType : eventTypes) {
			LOGGER.debug("Adding event '{}' to event monitor '{}'", eventType, eventMonitorName);

			eventMonitorCreationMQLCmdBuilder.append(" event ").append(eventType);
		}

		try {
			// The number of arguments must match the placeholders: '$2' exists only with grouping,
			// so "txgroup" is passed only in that case.
			if (useTransactionGrouping) {
				context.runMQLCommand(eventMonitorCreationMQLCmdBuilder.toString(), eventMonitorName, "txgroup");
			}
			else {
				context.runMQLCommand(eventMonitorCreationMQLCmdBuilder.toString(), eventMonitorName);
			}

			// The outer braces are literal, so the types print sorted, tab-indented, one per line,
			// inside a brace block.
			LOGGER.info("Added event monitor '{}' [tenant='{}', useTransactionGrouping='{}'] {{}{}{}}",
					eventMonitorName,
					context.getTenant(),
					useTransactionGrouping,
					System.lineSeparator(),
					eventTypes.stream().sorted().map(eventType -> "\t" + eventType).collect(Collectors.joining(System.lineSeparator())),
					System.lineSeparator());
		}
		catch (MatrixException e) {
			// A duplicate name is recognised only by the "not unique" text. It is reported as
			// false, so calling add on an existing monitor is not an error.
			if ((e.getMessage() != null) && e.getMessage().contains("not unique")) {
				// Read only for the debug message, but it runs at every log level. If it fails,
				// its MatrixException propagates instead of returning false.
				final String creationTime = context.runMQLCommand("print eventmonitor '$1' select originated dump", eventMonitorName);

				LOGGER.debug("Event monitor '{}' already exists on tenant '{}'. Creation time is '{}'",
						eventMonitorName,
						context.getTenant(),
						creationTime);

				return false;
			}
			else {
				// Any other creation failure reaches the caller unchanged.
				throw e;
			}
		}

		return true;
	}

	/**
	 * Clear the event monitor with the given name
	 * 
	 * @param context
	 *            the Matrix context with the right to execute the commands
	 * @param eventMonitorName
	 *            the name of the event monitor to clear
	 *
	 * @throws NullPointerException
	 *             if one of the following argument is <code>null</code>:<br>
	 *             - context, eventMonitorName
	 * @throws IllegalArgumentException
	 *             if {@code eventMonitorName} is null or empty
	 * @throws MatrixException
	 *             if an error occurs while performing the MQL operation
	 */
	public static void clear(TenantDatabaseContext context, String eventMonitorName) throws MatrixException {
		Objects.requireNonNull(context, "tenantDbContext");
		Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");

		// Runs without a check that the monitor exists, so a missing monitor surfaces as the
		// command's MatrixException.
		context.runMQLCommand("clear eventmonitor '$1'", eventMonitorName);

		LOGGER.info("Cleared event monitor '{}' [tenant='{}']", eventMonitorName, context.getTenant());
	}

	/**
	 * @param context
	 *            the Matrix context with the right to execute the commands
	 * @param eventMonitorName
	 *            the current name of the event monitor to rename
	 * @param newEventMonitorName
	 *            the new name to set to the event monitor
	 *
	 * @throws NullPointerException
	 *             if one of the following argument is <code>null</code>:<br>
	 *             - context, eventMonitorName, newEventMonitorName
	 * @throws IllegalArgumentException
	 *             if one of the following argument is null or empty:<br>
	 *             - eventMonitorName <br>
	 *             - newEventMonitorName
	 * @throws MatrixException
	 *             if an error occurs while performing the MQL operation
	 */
	public static void rename(TenantDatabaseContext context, String eventMonitorName, String newEventMonitorName)
			throws MatrixException {
		Objects.requireNonNull(context, "tenantDbContext");
		Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");
		Strings.requireNotNullOrEmpty(newEventMonitorName, "newEventMonitorName");

		// The new name is bound as a parameter like the old one. The log line is written only
		// after the command succeeds.
		context.runMQLCommand("mod eventmonitor '$1' name '$2'", eventMonitorName, newEventMonitorName);

		LOGGER.info("Renamed event monitor '{}' to '{}' [tenant='{}']", eventMonitorName, newEventMonitorName, context.getTenant());
	}

	/**
	 * @param context
	 *            the Matrix context with the right to execute the commands
	 * @param eventMonitorName
	 *            the name of the event monitor to delete
	 *
	 * @throws NullPointerException
	 *             if one of the following argument is <code>null</code>:<br>
	 *             - context, eventMonitorName
	 * @throws IllegalArgumentException
	 *             if {@code eventMonitorName} is null or empty
	 * @throws MatrixException
	 *             if an error occurs while performing the MQL operation
	 */
	public static void delete(TenantDatabaseContext context, String eventMonitorName) throws MatrixException {
		Objects.requireNonNull(context, "tenantDbContext");
		Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");

		// The log line is written only after the delete succeeds. A failure leaves no "Deleted"
		// entry.
		context.runMQLCommand("delete eventmonitor '$1'", eventMonitorName);

		LOGGER.info("Deleted event monitor '{}' [tenant='{}']", eventMonitorName, context.getTenant());
	}

	/**
	 * @param context
	 *            the Matrix context with the right to execute the commands
	 * @param eventMonitorName
	 *            the name of the event monitor to check
	 * @param propertyName
	 *            the name of the property to check
	 * @return <code>true</code> if the event monitor has the property
	 *
	 * @throws NullPointerException
	 *             if one of the following argument is <code>null</code>:<br>
	 *             - context, eventMonitorName, propertyName
	 * @throws IllegalArgumentException
	 *             if one of the following argument is null or empty:<br>
	 *             - eventMonitorName <br>
	 *             - propertyName
	 * @throws MatrixException
	 *             if an error occurs while performing the MQL operation
	 */
	public static boolean hasProperty(TenantDatabaseContext context, String eventMonitorName, String propertyName) throws MatrixException {
		Objects.requireNonNull(context, "tenantDbContext");
		Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");
		Strings.requireNotNullOrEmpty(propertyName, "propertyName");

		// Selects only the property name. Example: propertyName "p" gives "property[p].name".
		// Output appears only when the property is present.
		final String propertyFilterExpression = new StringBuilder(256).append("property[").append(propertyName).append("].name").toString();
		// Read-only lookups use the without-history variant, unlike the modifying commands in this
		// class.
		final String response = context.runMQLCommandWithoutHistory("print eventmonitor '$1' select '$2' dump '$3'",
				eventMonitorName,
				propertyFilterExpression,
				"%%%%");

		// Both null and empty output mean the property is absent.
		return (response != null) && !response.isEmpty();
	}

	/**
	 * @param context
	 *            the Matrix context with the right to execute the commands
	 * @param eventMonitorName
	 *            the name of the event monitor to check
	 * @param propertyName
	 *            the name of the property to read
	 * @return the property value if exists; <code>null</code> otherwise
	 *
	 * @throws NullPointerException
	 *             if one of the following argument is <code>null</code>:<br>
	 *             - context, eventMonitorName, propertyName
	 * @throws IllegalArgumentException
	 *             if one of the following argument is null or empty:<br>
	 *             - eventMonitorName <br>
	 *             - propertyName
	 * @throws MatrixException
	 *             if an error occurs while performing the MQL operation
	 */
	public static String getPropertyValue(TenantDatabaseContext context, String eventMonitorName, String propertyName) throws MatrixException {
		Objects.requireNonNull(context, "tenantDbContext");
		Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");
		Strings.requireNotNullOrEmpty(propertyName, "propertyName");

		// Checked first so a missing property yields null rather than whatever the value query
		// prints.
		if (!hasProperty(context, eventMonitorName, propertyName)) {
			return null;
		}

		final String propertyFilterExpression = new StringBuilder(256).append("property[").append(propertyName).append("].value").toString();
		String response = context.runMQLCommandWithoutHistory("print eventmonitor '$1' select '$2' dump '$3'",
				eventMonitorName,
				propertyFilterExpression,
				"@@@@");

		if (response != null) {
			// Surrounding whitespace is removed, so an all-blank value comes back as an empty
			// string, not null.
			response = response.trim();
		}

		return response;
	}

	/**
	 * Remove the property from the event monitor.
	 *
	 * @param context
	 *            the Matrix context with the right to execute the commands
	 * @param eventMonitorName
	 *            the name of the event monitor to update
	 * @param propertyName
	 *            the name of the event monitor property to remove
	 *
	 * @throws NullPointerException
	 *             if one of the following argument is <code>null</code>:<br>
	 *             - context, eventMonitorName, propertyName
	 * @throws IllegalArgumentException
	 *             if one of the following argument is null or empty:<br>
	 *             - eventMonitorName <br>
	 *             - propertyName
	 * @throws MatrixException
	 *             if an error occurs while performing the MQL operation
	 */
	public static void removeProperty(TenantDatabaseContext context, String eventMonitorName, String propertyName)
			throws MatrixException {
		Objects.requireNonNull(context, "tenantDbContext");
		Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");
		Strings.requireNotNullOrEmpty(propertyName, "propertyName");

		// Removal is attempted without checking that the property exists.
		context.runMQLCommand("modify eventmonitor '$1' remove property '$2'", eventMonitorName, propertyName);

		LOGGER.info("Removed Event monitor '{}' property '{}' [tenant='{}']", eventMonitorName, propertyName, context.getTenant());
	}

	/**
	 * Add the property to the event monitor
	 *
	 * @param context
	 *            the Matrix context with the right to execute the commands
	 * @param eventMonitorName
	 *            the name of the event monitor to update
	 * @param propertyName
	 *            the name of the event monitor property to add
	 * @param propertyValue
	 *            the value of the event monitor property to add
	 *
	 * @throws NullPointerException
	 *             if one of the following argument is <code>null</code>:<br>
	 *             - context, eventMonitorName, propertyName, propertyValue
	 * @throws IllegalArgumentException
	 *             if one of the following argument is null or empty:<br>
	 *             - eventMonitorName <br>
	 *             - propertyName<br>
	 *             - propertyValue
	 * @throws MatrixException
	 *             if an error occurs while performing the MQL operation
	 */
	public static void addProperty(TenantDatabaseContext context,
			String eventMonitorName,
			String propertyName,
			String propertyValue) throws MatrixException {
		Objects.requireNonNull(context, "tenantDbContext");
		Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");
		Strings.requireNotNullOrEmpty(propertyName, "propertyName");
		// An empty value is rejected, so properties added through this method always carry a
		// non-empty value.
		Strings.requireNotNullOrEmpty(propertyValue, "propertyValue");

		context.runMQLCommand("modify eventmonitor '$1' add property '$2' value '$3'",
				eventMonitorName,
				propertyName,
				propertyValue);

		LOGGER.info("Added event monitor '{}' property '{}' [tenant='{}', propertyValue='{}']",
				eventMonitorName,
				propertyName,
				context.getTenant(),
				propertyValue);
	}

	/**
	 * Check the event monitor exists. When it exists, its event types are aligned with the supported ones: unsupported event types are
	 * removed (and their events cleared) and missing supported event types are added.
	 * 
	 * @param context
	 *            the Matrix context with the right to execute the commands
	 * @param eventMonitorName
	 *            the name of the event monitor to check
	 * @return <code>true</code> if the event monitor exists on this {@code tenant}; <code>false</code> otherwise
	 *
	 * @throws NullPointerException
	 *             if one of the following argument is <code>null</code>:<br>
	 *             - context, eventMonitorName
	 * @throws IllegalArgumentException
	 *             if {@code eventMonitorName} is null or empty
	 * @throws MatrixException
	 *             if an error occurs while performing the MQL operation
	 */
	public static boolean hasEventMonitor(TenantDatabaseContext context, String eventMonitorName) throws MatrixException {
		Objects.requireNonNull(context, "tenantDbContext");
		Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");

		try {
			// The output is the monitor's event types joined by "@@@@", for example "a@@@@b".
			String response = context.runMQLCommandWithoutHistory("print eventmonitor '$1' select '$2' dump '$3'",
					eventMonitorName,
					"event",
					"@@@@");

			if (response != null) {
				// Guava's Splitter returns a lazy iterable that splits again on each loop, so both
				// loops below see the same list.
				Iterable<String> existingEventTypes = Splitter.on("@@@@").split(response);
				// Copied because entries are removed below. The shared constant must stay intact.
				Set<String> supportedEventTypes = new HashSet<>(ERCrawlerConstants.Crawler.EventMonitor.SUPPORTED_EVENT_TYPES);
				// Unsupported types are removed before missing ones are added. Example: existing
				// {a, x}, supported {a, b}: x is removed and its events cleared, then b is added.
				for (String etype : existingEventTypes) {
					if (!supportedEventTypes.contains(etype)) {
						LOGGER.info("Removing unsupported event type '{}' on event monitor '{}' and clear all related events...", etype, eventMonitorName);
						removeEventTypeSupportAndClearRelatedEvents(context, eventMonitorName, etype);
					}
				}
				// After this loop, the set holds only the supported types the monitor still lacks.
				for (String etype : existingEventTypes) {
					supportedEventTypes.remove(etype);
				}
				for (String etype : supportedEventTypes) {
					LOGGER.info("Adding supported event type '{}' on event monitor '{}'...", etype, eventMonitorName);
					addEventTypeSupport(context, eventMonitorName, etype);
				}
			}
			// Also reached when the output is null. The monitor then counts as existing and no
			// alignment is done.
			return true;
		}
		catch (MatrixException e) {
			// Only this error code means "not found". Every other MatrixException propagates.
			if (e.getMessage().contains("#1500178")) {
				// event monitor not found
				return false;
			}

			throw e;
		}
	}
	
	/**
	 * Remove the support of the event type from the event monitor and clear all related events.
	 *
	 * @param context
	 *            the Matrix context with the right to execute the commands
	 * @param eventMonitorName
	 *            the name of the event monitor to update
	 * @param eventType
	 *            the event type to remove from the event monitor
	 *
	 * @throws NullPointerException
	 *             if one of the following argument is <code>null</code>:<br>
	 *             - context, eventMonitorName
	 * @throws IllegalArgumentException
	 *             if {@code eventMonitorName} is null or empty
	 * @throws MatrixException
	 *             if an error occurs while performing the MQL operation
	 */
	public static void removeEventTypeSupportAndClearRelatedEvents(TenantDatabaseContext context, String eventMonitorName, String eventType)
			throws MatrixException {
		Objects.requireNonNull(context, "tenantDbContext");
		Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");

		// The type is removed before its events are cleared, so events of that type are not
		// recorded again between the two commands.
		context.runMQLCommand("modify eventmonitor '$1' remove event " + eventType, eventMonitorName);
		
		context.runMQLCommand("clear eventmonitor '$1' event " + eventType, eventMonitorName);
		
		LOGGER.info("Removed event type '{}' support on event monitor '{}' and cleared all related events", eventType, eventMonitorName);
		
	}
	
	/**
	 * Add the support of the event type to the event monitor.
	 *
	 * @param context
	 *            the Matrix context with the right to execute the commands
	 * @param eventMonitorName
	 *            the name of the event monitor to update
	 * @param eventType
	 *            the event type to add to the event monitor
	 *
	 * @throws NullPointerException
	 *             if one of the following argument is <code>null</code>:<br>
	 *             - context, eventMonitorName
	 * @throws IllegalArgumentException
	 *             if {@code eventMonitorName} is null or empty
	 * @throws MatrixException
	 *             if an error occurs while performing the MQL operation
	 */	
	public static void addEventTypeSupport(TenantDatabaseContext context, String eventMonitorName, String eventType)
			throws MatrixException {
		Objects.requireNonNull(context, "tenantDbContext");
		Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");

		// Adds the type only. Events of this type recorded earlier by other means are not touched.
		context.runMQLCommand("modify eventmonitor '$1' add event " + eventType, eventMonitorName);

		LOGGER.info("Added event type '{}' support on event monitor '{}'", eventType, eventMonitorName);
	}	
}
