package com.ds.apollo.er.crawler.ext.eco;

/**
 * Validates objects of one type, reporting each issue found to an {@link ObjectIssueCollector}.
 *
 * @param <T> the type of the validated objects
 */
public interface Validator<T> {

    /**
     * Validates the given object.
     *
     * @param object the object to validate
     * @param issueCollector the collector to report the issues to
     */
    void validate(T object, ObjectIssueCollector issueCollector);
}
