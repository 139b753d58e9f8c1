/*
 * Reports an activity name that is not recognised and keeps the name for callers.
 */
package com.ds.apollo.er.crawler;

import java.util.Objects;

public class UnknownActivityException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private final String activity;

    public UnknownActivityException(final String activity) {
        super("Unknown activity '" + activity + "'");
        // The message is built before this check, so a null activity still throws
        // NullPointerException.
        this.activity = Objects.requireNonNull(activity, "activity");
    }

    public String getActivity() {
        return activity;
    }
}
