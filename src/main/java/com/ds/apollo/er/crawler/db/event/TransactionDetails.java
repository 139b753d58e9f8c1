package com.ds.apollo.er.crawler.db.event;

import java.util.Objects;

/**
 * Details about a specific event monitor transaction.
 */
public class TransactionDetails
{
  private final String eventMonitorName;

  private final String transactionId;

  private final String tenant;

  private final long timestamp;

  private final int nbEvents;

  /**
   * Constructor for TransactionDetails.
   *
   * @param eventMonitorName : String
   * @param transactionId : String
   * @param tenant : String
   * @param timestamp : long
   * @param nbEvents : int
   */
  public TransactionDetails(String eventMonitorName, String transactionId, String tenant, long timestamp, int nbEvents)
  {
	super();
	this.eventMonitorName = Objects.requireNonNull(eventMonitorName, "eventMonitorName");
	this.transactionId = Objects.requireNonNull(transactionId, "transactionId");
	this.tenant = Objects.requireNonNull(tenant, "tenant");
	// Timestamp and event count are stored as given, with no range check, so zero or negative
	// values are accepted.
	this.timestamp = timestamp;
	this.nbEvents = nbEvents;
  }

  /**
   * Getter for eventMonitorName property.
   *
   * @return the eventMonitorName.
   */
  public String getEventMonitorName()
  {
	return this.eventMonitorName;
  }

  /**
   * Getter for nbEvents property.
   *
   * @return the nbEvents.
   */
  public int getNbEvents()
  {
	return this.nbEvents;
  }

  /**
   * Getter for tenant property.
   *
   * @return the tenant.
   */
  public String getTenant()
  {
	return this.tenant;
  }

  /**
   * Getter for timestamp property.
   *
   * @return the timestamp.
   */
  public long getTimestamp()
  {
	return this.timestamp;
  }

  /**
   * Getter for transactionId property.
   *
   * @return the transactionId.
   */
  public String getTransactionId()
  {
	return this.transactionId;
  }

  @Override
  public String toString()
  {
	StringBuilder sb = new StringBuilder();
	sb.append("TransactionDetails [transactionId='");
	sb.append(this.transactionId);
	sb.append("', eventMonitorName='");
	sb.append(this.eventMonitorName);
	sb.append("', tenant='");
	sb.append(this.tenant);
	sb.append("', timestamp='");
	sb.append(this.timestamp);
	sb.append("', nbEvents='");
	sb.append(this.nbEvents);
	sb.append("']");
	return sb.toString();
  }
}
