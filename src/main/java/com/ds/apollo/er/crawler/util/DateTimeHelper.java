/*
 * Reparses a date-time string with one formatter and rewrites it with another, attaching the JVM's
 * default time zone in between.
 */
package com.ds.apollo.er.crawler.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class DateTimeHelper {

  public static final String formatLocalDateTimeValueToUTC(final String value, final DateTimeFormatter inputFormatter,
      final DateTimeFormatter formatter) {
    // If either formatter is null the value is returned unchanged and is never parsed.
    if (inputFormatter == null || formatter == null) {
      return value;
    }
    // A value that does not match inputFormatter throws DateTimeParseException.
    return LocalDateTime.parse(value, inputFormatter).atZone(ZoneId.systemDefault()).format(formatter);
  }

  private DateTimeHelper() {
    // Utility class
  }

}
