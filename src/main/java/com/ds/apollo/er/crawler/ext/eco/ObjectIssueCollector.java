package com.ds.apollo.er.crawler.ext.eco;

import java.util.List;

/**
 * Collects the issues a {@link Validator} finds in an object.
 */
public interface ObjectIssueCollector {

    /**
     * Reports an error.
     *
     * @param messageKey the human readable path of the attribute in error (see {@link BaseValidator#getHumanPath()})
     * @param messageParameters the JSON path of the attribute in error (see {@link BaseValidator#getJsonPath()})
     * @param objectName the issue, such as <code>NOT_NULL</code> (see {@link com.ds.apollo.er.crawler.ext.eco.validator.Validator})
     */
    void reportError(String messageKey, List<String> messageParameters, String objectName);
}
