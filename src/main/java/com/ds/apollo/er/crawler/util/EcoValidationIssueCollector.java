/*
 * Collects validation errors as text for EcoObjectHelper. Each reported parameter becomes one
 * message pairing the parameter with the lower-cased object name. The list is created on the first
 * report, so its presence alone signals that an error was reported.
 */
package com.ds.apollo.er.crawler.util;

import com.ds.apollo.er.crawler.ext.eco.ObjectIssueCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class EcoValidationIssueCollector implements ObjectIssueCollector {

  /**
   * Null means no error has been reported yet.
   */
  private List<String> validationIssueMessages = null;

  @Override
  public void reportError(String messageKey, List<String> messageParameters, String objectName) {
    // The list is created even when no parameters come with the error, so
    // hasValidationIssueMessages turns true while the message list can stay empty.
    if (validationIssueMessages == null) {
      validationIssueMessages = new ArrayList<>();
    }

    if (messageParameters != null) {
      for (String parameter : messageParameters) {
        // Parameter "name" with object name "Person" gives "name: <person>"; Locale.ENGLISH keeps
        // the lower-casing the same whatever the default locale, and a null object name throws
        // NullPointerException.
        validationIssueMessages.add(parameter + ": " + "<" + objectName.toLowerCase(Locale.ENGLISH) + ">");
      }
    }
  }

  public boolean hasValidationIssueMessages() {
    return validationIssueMessages != null;
  }

  public List<String> getValidationIssueMessages() {
    // The unmodifiable view still shows errors reported after it was returned.
    return validationIssueMessages == null ? Collections.emptyList() : Collections.unmodifiableList(
        validationIssueMessages);
  }

}
