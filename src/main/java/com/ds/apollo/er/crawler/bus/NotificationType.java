/*
 * The crawl lifecycle stage a NotificationOrder reports: start, stop or ongoing crawling.
 */
package com.ds.apollo.er.crawler.bus;

public enum NotificationType {
  START_CRAWL,
  STOP_CRAWL,
  CRAWLING
}
