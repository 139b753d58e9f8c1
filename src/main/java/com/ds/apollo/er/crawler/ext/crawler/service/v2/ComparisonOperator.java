package com.ds.apollo.er.crawler.ext.crawler.service.v2;

/**
 * Comparison of a date-time selectable with a time (the "THEN" spelling is part of the API).
 */
public enum ComparisonOperator {
    EQUAL,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL,
    LESS_THAN,
    LESS_THEN_OR_EQUAL,
    NOT_EQUAL
}
