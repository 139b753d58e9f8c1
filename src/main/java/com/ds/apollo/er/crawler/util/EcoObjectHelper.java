/*
 * Runs a validator on an object with a fresh issue collector and throws RuntimeException if any
 * issue was reported, with all issue messages appended to the caller's message.
 */
package com.ds.apollo.er.crawler.util;

import com.ds.apollo.er.crawler.ext.eco.Validator;

import java.util.Objects;

public class EcoObjectHelper {

  public static final <T> void validateAndThrowOnError(Validator<T> ecoObjectValidator, T ecoObject, String message) {
    Objects.requireNonNull(ecoObjectValidator, "ecoObjectValidator");
    Objects.requireNonNull(ecoObject, "ecoObject");

    // A new collector per call keeps issues from earlier validations out of this result.
    EcoValidationIssueCollector issueCollector = new EcoValidationIssueCollector();
    ecoObjectValidator.validate(ecoObject, issueCollector);

    // For message "Bad config" and issues "a: <x>" and "b: <y>", the text thrown is "Bad config
    // [issues='a: <x>, b: <y>']".
    if (issueCollector.hasValidationIssueMessages()) {
      throw new RuntimeException(
          message + " [issues='" + String.join(", ", issueCollector.getValidationIssueMessages()) + "']");
    }
  }

  private EcoObjectHelper() {
    // Utility class
  }
}
