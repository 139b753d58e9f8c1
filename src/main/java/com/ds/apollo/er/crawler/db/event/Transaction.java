package com.ds.apollo.er.crawler.db.event;

import com.google.common.collect.Lists;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * <p>
 * Transaction Object.
 * </p>
 */
public class Transaction
{
  private final String transactionId;

  private final Instant transactionInstant;

  private final String tenant;

  private final List<ITransactionEvent> events;

  /**
   * Builder of {@link Transaction}.
   */
  public static class Builder
  {
	private final List<ITransactionEvent> events;

	private int processedEventsCount;

	private int expectedEventsCount;

	private Instant transactionInstant;

	/**
	 * Constructor for Transaction.Builder.
	 */
	public Builder()
	{
	  super();
	  this.events = new ArrayList<>();
	  this.processedEventsCount = 0;
	  // MIN_VALUE marks "not set". canBuild stays false until a positive expected count is given.
	  this.expectedEventsCount = Integer.MIN_VALUE;
	  // The instant defaults to the builder's creation time. withTransactionInstant ignores null,
	  // so the default survives a null argument.
	  this.transactionInstant = Instant.now();
	}

	/**
	 * Construct a Transaction Object with given identifier and tenant and the registered events.
	 *
	 * @param transactionId : String
	 * @param tenant : String
	 *
	 * @return Transaction
	 */
	public Transaction build(String transactionId, String tenant)
	{
	  Objects.requireNonNull(transactionId, "transactionId");
	  Objects.requireNonNull(tenant, "tenant");
	  // The builder's own list is passed in, so events added to the builder after build also
	  // appear in the built transaction.
	  return new Transaction(transactionId, this.transactionInstant, tenant, this.events);
	}

	/**
	 * Check if transaction can be built: it is considered as built if the number of processed events corresponds to the expected number of events in the
	 * transaction.
	 *
	 * @return true if all events are processed, else false.
	 */
	public boolean canBuild()
	{
	  // An expected count of zero or below never builds. For example, expected 3 with 3 or more
	  // processed gives true, and processed may exceed expected.
	  return this.expectedEventsCount > 0 && this.processedEventsCount >= this.expectedEventsCount;
	}

	/**
	 * Getter for expectedEventsCount property.
	 *
	 * @return the expectedEventsCount.
	 */
	public int getExpectedEventsCount()
	{
	  return this.expectedEventsCount;
	}

	/**
	 * Getter for processedEventsCount property.
	 *
	 * @return the processedEventsCount.
	 */
	public int getProcessedEventsCount()
	{
	  return this.processedEventsCount;
	}

	/**
	 * Allow to define transaction instant.
	 *
	 * @param transactionInstant : Instant
	 */
	public Builder withTransactionInstant(Instant transactionInstant)
	{
	  if (transactionInstant != null)
	  {
		this.transactionInstant = transactionInstant;
	  }
	  return this;
	}

	/**
	 * Allow to increase the number of processed events.
	 */
	public Builder increaseProcessedEventsCount()
	{
	  this.processedEventsCount++;
	  return this;
	}

	/**
	 * Register a new {@link ITransactionEvent}.
	 *
	 * @param event : {@link ITransactionEvent}
	 */
	public Builder withEvent(ITransactionEvent event)
	{
	  this.events.add(event);
	  return this;
	}

	/**
	 * Define the number of events expected for this transaction.
	 *
	 * @return this: {@link Builder}
	 */
	public Builder withExpectedEventsCount(int expectedEventsCount)
	{
	  this.expectedEventsCount = expectedEventsCount;
	  return this;
	}
  }

  /**
   * Constructor for Transaction.
   *
   * @param transactionId : String
   * @param transactionInstant : Instant
   * @param tenant : String
   * @param events : List&lt;ITransactionEvent&gt;
   */
  private Transaction(String transactionId, Instant transactionInstant, String tenant, List<ITransactionEvent> events)
  {
	super();
	this.transactionId = Objects.requireNonNull(transactionId, "transactionId");
	this.transactionInstant = Objects.requireNonNull(transactionInstant, "transactionInstant");
	this.tenant = Objects.requireNonNull(tenant, "tenant");
	this.events = Objects.requireNonNull(events, "events");
  }

  /**
   * Getter for events property.
   *
   * @return the events.
   */
  public List<ITransactionEvent> getEvents()
  {
	return this.events;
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
   * Getter for transactionId property.
   *
   * @return the transactionId.
   */
  public String getTransactionId()
  {
	return this.transactionId;
  }

  /**
   * Getter for transactionInstant property.
   *
   * @return the transactionInstant.
   */
  public Instant getTransactionInstant()
  {
	return this.transactionInstant;
  }

  /**
   * Split the transaction in several parts, each one containing at most given number of <em>maxNbEvents</em>.
   *
   * @param maxNbEvents : the maximum number of events allowed per transaction
   */
  public List<Transaction> split(int maxNbEvents)
  {
	return split(maxNbEvents, false);
  }

  /**
   * Split the transaction in several parts, each one containing at most given number of <em>maxNbEvents</em> return the result a list of partitioned
   * {@link Transaction} s.
   *
   * @param maxNbEvents : the maximum number of events allowed per transaction
   * @param separateDataModelEvents : flag indicating if data-model events must be separated from other events
   */
  public List<Transaction> split(int maxNbEvents, boolean separateDataModelEvents)
  {
	if (maxNbEvents <= 0)
	{
	  throw new IllegalArgumentException("maxNbEvents MUST BE greater than 0");
	}

	// maxNbEvents is validated even for an empty transaction.
	if (this.events.isEmpty())
	{
	  // An empty transaction comes back unsplit with its original id and no partition suffix, in a
	  // fixed-size list.
	  return Arrays.asList(this);
	}

	List<ITransactionEvent> dataModelEvents;
	List<ITransactionEvent> otherEvents;
	if (separateDataModelEvents)
	{
	  dataModelEvents = new ArrayList<>(this.events.size());
	  otherEvents = new ArrayList<>(this.events.size());
	  this.events.forEach(e ->
	  {
		if (e.hasDataModelImpact())
		{
		  dataModelEvents.add(e);
		}
		else
		{
		  otherEvents.add(e);
		}
	  });
	}
	else
	{
	  // Without separation, events keep their original order across partitions.
	  otherEvents = this.events;
	  dataModelEvents = Collections.emptyList();
	}

	List<Transaction> result = new ArrayList<>();

	List<List<ITransactionEvent>> partitions = new ArrayList<>();
	// Data-model partitions always come before the others, and no partition mixes the two kinds.
	if (dataModelEvents.size() > 0)
	{
	  partitions.addAll(Lists.partition(dataModelEvents, maxNbEvents));
	}
	if (otherEvents.size() > 0)
	{
	  partitions.addAll(Lists.partition(otherEvents, maxNbEvents));
	}
	for (int iIdx = 0; iIdx < partitions.size(); iIdx++)
	{
	  // The suffix is the 1-based index and the total, as parsed by TransactionIdDetails. For
	  // example, 25 events with max 10 give "_partition_1_3" to "_partition_3_3". With separation,
	  // 3 data-model and 12 other events give 1 + 2 = 3 partitions.
	  String partitionTransactionId = this.transactionId + "_partition_" + (iIdx + 1) + "_" + partitions.size();
	  // Each part keeps the parent's instant and tenant. Its events are a Guava partition view of
	  // the source list, not a copy.
	  result.add(new Transaction(partitionTransactionId, this.transactionInstant, this.tenant, partitions.get(iIdx)));
	}

	return result;
  }

  @Override
  public String toString()
  {
	StringBuilder sb = new StringBuilder();
	sb.append("Transaction [transactionId='");
	sb.append(this.transactionId);
	sb.append("', transactionInstant='");
	sb.append(this.transactionInstant);
	sb.append("', tenant='");
	sb.append(this.tenant);
	sb.append("'] {");
	sb.append(System.lineSeparator());
	for (ITransactionEvent event : this.events)
	{
	  sb.append("\t");
	  sb.append(event.toString());
	  sb.append(System.lineSeparator());
	}
	sb.append("}");
	sb.append(System.lineSeparator());

	return sb.toString();
  }
}
