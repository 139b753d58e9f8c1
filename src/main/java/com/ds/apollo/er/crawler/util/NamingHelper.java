package com.ds.apollo.er.crawler.util;

import java.util.regex.Pattern;

/**
 * Checks the names that the crawl API receives: a tenant name becomes part of a database user name and a data set name,
 * an activity name part of an event monitor name and a folder name.
 */
public final class NamingHelper
{
    private static final Pattern VALID_NAME_PATTERN = Pattern.compile("[A-Za-z0-9_-]+");

    public static boolean isTenantNameValid(final String tenant)
    {
        return tenant != null && VALID_NAME_PATTERN.matcher(tenant).matches();
    }

    public static boolean isActivityNameValid(final String activity)
    {
        return activity != null && VALID_NAME_PATTERN.matcher(activity).matches();
    }

    private NamingHelper()
    {
        // Utility class
    }
}
