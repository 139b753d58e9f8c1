/*
 * Builds one MQL where-clause condition that compares a date-time selectable with a fixed instant,
 * written as a quoted date in the database's format. ComparisonOperator supplies the operator
 * text, and asMqlWhereClause joins the selectable, the operator and the formatted date.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.util.Strings;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

/** MQL filter on a date time selectable */
public class MqlDateTimeFilter {

    /** MQL comparison operators */
    public enum ComparisonOperator {
	EQUAL("=="),
	NOT_EQUAL("!="),
	GREATER_THAN_OR_EQUAL(">="),
	GREATER_THAN(">"),
	LESS_THAN("<"),
	LESS_THAN_OR_EQUAL("<=");

	private final String op;

	ComparisonOperator(final String op) {
	    // An empty operator text is rejected when the enum class is initialised.
	    this.op = Strings.requireNotNullOrEmpty(op, "");
	}

	/** Returns this MQL comparison operator. */
	public String asMqlOperator() {
	    return op;
	}
    }

    private final String dateTimeSelectable;
    private final long timeInEpochMilli;
    private final ComparisonOperator comparisonOperator;

    /**
     * Constructs an {@code MqlDateTimeFilter}.
     */
    public MqlDateTimeFilter(final String dateTimeSelectable, final long timeInEpochMilli, final ComparisonOperator comparisonOperator) {

	// Zero and negative times are rejected, so the epoch itself cannot serve as a bound.
	if (timeInEpochMilli <= 0)
	    throw new IllegalArgumentException("timeInEpochMilli MUST BE greater than 0");

	this.dateTimeSelectable = Strings.requireNotNullOrEmpty(dateTimeSelectable, "dateTimeSelectable");
	this.timeInEpochMilli = timeInEpochMilli;
	this.comparisonOperator = Objects.requireNonNull(comparisonOperator, "comparisonOperator");
    }

    public String getDateTimeSelectable() {
	return dateTimeSelectable;
    }

    public long getTimeInEpochMilli() {
	return timeInEpochMilli;
    }

    public ComparisonOperator getComparisonOperator() {
	return comparisonOperator;
    }

    /** Returns this {@code MqlDateTimeFilter} as a valid MQL where clause. */
    public String asMqlWhereClause(final SimpleDateFormat standardFormat, final SimpleDateFormat genericDateFormat) {
	// For example, selectable "modified", operator GREATER_THAN and time 1000 give "modified > '",
	// then that instant formatted with standardFormat, then a closing quote.
	final StringBuilder retBuilder = new StringBuilder();

	retBuilder.append(dateTimeSelectable).append(' ');
	retBuilder.append(comparisonOperator.asMqlOperator()).append(' ');
	// selectables ending with ".generic" use the generic date format
	retBuilder.append('\'').append(transformInstantToMqlDateTime(Instant.ofEpochMilli(timeInEpochMilli),
		dateTimeSelectable.endsWith(".generic") ? genericDateFormat : standardFormat)).append('\'');

	return retBuilder.toString();
    }

    private static final String transformInstantToMqlDateTime(final Instant instant, final SimpleDateFormat sdf) {
	// The SimpleDateFormat's pattern and time zone are reused in a DateTimeFormatter, which
	// formats the Instant as a zoned date-time in that zone.
	return DateTimeFormatter.ofPattern(sdf.toPattern()).withZone(sdf.getTimeZone().toZoneId()).format(instant.atZone(sdf.getTimeZone().toZoneId()));
    }
}
