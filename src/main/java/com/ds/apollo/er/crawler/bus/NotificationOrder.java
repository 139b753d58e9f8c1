/*
 * An indexing order that carries a crawl notification instead of data. It holds a required type
 * and kind, plus an optional message, user, activity and crawl job id, and is stamped with its
 * creation time. Visitors reach it through accept. It is built through the one-argument
 * IndexingOrder constructor and takes no transaction id of its own. getIdentifier returns the
 * inherited transactionId field, whatever that constructor leaves there.
 */
package com.ds.apollo.er.crawler.bus;

import com.ds.apollo.er.crawler.CrawlActivity;

import java.time.Instant;
import java.util.Objects;

public class NotificationOrder extends IndexingOrder {
  private final NotificationType type;
  private final NotificationKind kind;
  private final String message;
  private final String user;
  private final CrawlActivity activity;
  private final String crawlJobId;
  private final Instant instant;

  /**
   * type and kind must be non-null, or a NullPointerException naming the parameter is thrown; the
   * other arguments may be null.
   */
  public NotificationOrder(NotificationType type, NotificationKind kind, String tenant, String message, String user, CrawlActivity activity, String crawlJobId) {

    super(tenant);
    this.type = Objects.requireNonNull(type, "type");
    this.kind = Objects.requireNonNull(kind, "kind");
    // The timestamp is taken at construction, not when the order is handled.
    this.instant = Instant.now();
    this.message = message;
    this.user = user;
    this.activity = activity;
    this.crawlJobId = crawlJobId;
  }

  public NotificationType getType() { return type; }

  public NotificationKind getKind() {
    return kind;
  }

  public String getMessage() { return message; }

  @Override
  public String getIdentifier() {
    return transactionId;
  }

  public String getUser() {
    return user;
  }

  public Instant getInstant() {
      return instant;
  }

  public String getCrawlJobId() { return crawlJobId; }

  public CrawlActivity getActivity() { return activity; }

  @Override
  public String toString() {
     // The user is not included in this text.
     return "NotificationOrder [tenant='" + tenant
              + "', type='" + type
              + "', kind='" + kind
              + "', message='" + message
              + "', activity='" + activity
              + "', crawlJobId='" + crawlJobId
              + "', instant='" + instant
              + "']";
  }

  @Override
    public <C, R> R accept(IndexingOrderVisitor<C, R> visitor, C context) {
        return visitor.visit(this, context);
    }
}
