package com.ds.apollo.er.crawler.util;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * String helpers shared by the whole crawler.
 */
public final class Strings
{
    private static final String[] DIGIT_NAMES = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight",
        "nine"};

    private static final String[] BYTE_UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

    /**
     * @return the given value
     * @throws NullPointerException if <code>value == null</code>
     * @throws IllegalArgumentException if <code>value</code> is empty
     */
    public static String requireNotNullOrEmpty(final String value, final String name)
    {
        Objects.requireNonNull(value, name);
        if (value.isEmpty())
        {
            throw new IllegalArgumentException("'" + name + "' can't be empty");
        }
        return value;
    }

    /**
     * @return true when the given value is null, empty or made of white spaces only
     */
    public static boolean isBlank(final String value)
    {
        return value == null || value.isBlank();
    }

    /**
     * @return the given duration in a human-readable form, such as <code>1h 2m 3.456s</code>
     */
    public static String nanosecondsToString(final long nanos)
    {
        final long absNanos = Math.abs(nanos);
        final StringBuilder sb = new StringBuilder(nanos < 0 ? "-" : "");
        final long hours = TimeUnit.NANOSECONDS.toHours(absNanos);
        final long minutes = TimeUnit.NANOSECONDS.toMinutes(absNanos) % 60;
        if (hours > 0)
        {
            sb.append(hours).append("h ");
        }
        if (hours > 0 || minutes > 0)
        {
            sb.append(minutes).append("m ");
        }
        final long secondNanos = absNanos % TimeUnit.MINUTES.toNanos(1);
        if (hours > 0 || minutes > 0 || secondNanos >= TimeUnit.SECONDS.toNanos(1))
        {
            return sb.append(String.format("%.3fs", secondNanos / 1e9)).toString();
        }
        return sb.append(String.format("%.3fms", secondNanos / 1e6)).toString();
    }

    /**
     * @return the given size in a human-readable form, such as <code>1.5 MB</code> (units of 1024 bytes)
     */
    public static String bytesToString(final long bytes)
    {
        if (Math.abs(bytes) < 1024)
        {
            return bytes + " B";
        }
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < BYTE_UNITS.length - 1)
        {
            value /= 1024;
            unit++;
        }
        return String.format("%.1f %s", value, BYTE_UNITS[unit]);
    }

    /**
     * @return the English name of the given digit (a field name can't start with a digit), or the character itself
     *         when it is not a digit
     */
    public static String digitCharToString(final char c)
    {
        return (c >= '0' && c <= '9') ? DIGIT_NAMES[c - '0'] : String.valueOf(c);
    }

    /**
     * @return the given value without its surrounding double quotes, if it has any
     */
    public static String stripDoubleQuotes(final String value)
    {
        if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
        {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    private Strings()
    {
        // Utility class
    }
}
