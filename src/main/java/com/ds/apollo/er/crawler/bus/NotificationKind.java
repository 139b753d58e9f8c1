/*
 * Severity of a NotificationOrder: success, error or warning.
 */
package com.ds.apollo.er.crawler.bus;

public enum NotificationKind {
  SUCCESS,
  ERROR,
  WARNING
}
