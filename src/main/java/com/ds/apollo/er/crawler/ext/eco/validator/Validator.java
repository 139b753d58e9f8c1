package com.ds.apollo.er.crawler.ext.eco.validator;

import java.util.Optional;

/**
 * The checks of the generated validators: each returns the issue found, or empty if the value is valid.
 */
public final class Validator {

    /** Issue: the value is null. */
    public static final String NOT_NULL = "NOT_NULL";

    /** Issue: the number is zero or negative. */
    public static final String POSITIVE = "POSITIVE";

    /** Issue: the string is null or empty. */
    public static final String NOT_EMPTY = "NOT_EMPTY";

    private Validator() {
    }

    /**
     * @return {@link #NOT_NULL} if <code>value</code> is null, empty otherwise
     */
    public static Optional<String> notNull(Object value) {
        return value == null ? Optional.of(NOT_NULL) : Optional.empty();
    }

    /**
     * @return {@link #POSITIVE} if <code>value</code> is zero or negative, empty otherwise (also when it is null: that
     *         is {@link #notNull(Object)}'s check)
     */
    public static Optional<String> positive(Number value) {
        return (value != null && !(value.doubleValue() > 0)) ? Optional.of(POSITIVE) : Optional.empty();
    }

    /**
     * @return {@link #NOT_EMPTY} if <code>value</code> is null or empty, empty otherwise
     */
    public static Optional<String> notEmpty(String value) {
        return (value == null || value.isEmpty()) ? Optional.of(NOT_EMPTY) : Optional.empty();
    }
}
