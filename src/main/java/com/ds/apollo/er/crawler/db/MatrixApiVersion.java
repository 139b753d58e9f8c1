package com.ds.apollo.er.crawler.db;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The releases of the Matrix API that change what the crawler may ask, in release order.
 */
public enum MatrixApiVersion
{
    R2020X(2020),
    R2023X(2023),
    R2024X(2024),
    R2025X(2025);

    private static final Pattern RELEASE_PATTERN = Pattern.compile("R(\\d{4})[xX]");

    private final int year;

    MatrixApiVersion(final int year)
    {
        this.year = year;
    }

    /**
     * @param matrixVersion the Matrix API version string, such as <code>V6R2024x</code>
     * @return the latest release of this enum that is not after the given one
     * @throws IllegalArgumentException if the version names no release, or one before the first of this enum
     */
    public static MatrixApiVersion fromMatrixVersion(final String matrixVersion)
    {
        final Matcher matcher = RELEASE_PATTERN.matcher(String.valueOf(matrixVersion));
        if (matcher.find())
        {
            final int releaseYear = Integer.parseInt(matcher.group(1));
            MatrixApiVersion result = null;
            for (MatrixApiVersion version : values())
            {
                if (version.year <= releaseYear)
                {
                    result = version;
                }
            }
            if (result != null)
            {
                return result;
            }
        }
        throw new IllegalArgumentException("Unsupported Matrix API version '" + matrixVersion + "'");
    }

    public boolean isGreaterThanOrEqualsTo(final MatrixApiVersion other)
    {
        return compareTo(other) >= 0;
    }

    public boolean isLowerThan(final MatrixApiVersion other)
    {
        return compareTo(other) < 0;
    }
}
