package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.util.Strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Details about a specific transaction identifier.
 * </p>
 */
public class TransactionIdDetails
{
  /**
   * Because the greedy first group takes everything up to the last suffix,
   * "a_partition_1_2_partition_3_4" parses as "a_partition_1_2", partition 3 of 4.
   */
  private static final Pattern TRANSACTION_ID_PARTITION_PATTERN = Pattern.compile("^(.+)_partition_(\\d+)_(\\d+)$");

  private final String transactionId;

  private final String physicalTransactionId;

  private final int partitionId;

  private final int nbPartitions;

  /**
   * Constructor for TransactionIdDetails.
   *
   * @param transactionId : the TXN identifier to analyze, may or may not contains the partitioning pattern.
   */
  public TransactionIdDetails(String transactionId)
  {
	super();
	// Null or empty ids are rejected before matching.
	this.transactionId = Strings.requireNotNullOrEmpty(transactionId, "transactionId");
	// Detect partition syntax in transaction identifier
	Matcher partitionMatcher = TRANSACTION_ID_PARTITION_PATTERN.matcher(transactionId);
	// This pattern always has three groups, so only matches() decides the branch.
	if (partitionMatcher.matches() && partitionMatcher.groupCount() >= 3)
	{
	  this.physicalTransactionId = partitionMatcher.group(1);
	  // A digit run too long for an int makes the constructor throw NumberFormatException.
	  this.partitionId = Integer.parseInt(partitionMatcher.group(2));
	  this.nbPartitions = Integer.parseInt(partitionMatcher.group(3));
	}
	else
	{
	  // An id without a suffix counts as partition 1 of 1 and is its own physical id.
	  this.physicalTransactionId = transactionId;
	  this.nbPartitions = 1;
	  this.partitionId = 1;
	}
  }

  /**
   * Getter for nbPartitions property.
   *
   * @return the nbPartitions.
   */
  public int getNbPartitions()
  {
	return this.nbPartitions;
  }

  /**
   * Getter for partitionId property.
   *
   * @return the partitionId.
   */
  public int getPartitionId()
  {
	return this.partitionId;
  }

  /**
   * Getter for physicalTransactionId property.
   *
   * @return the physicalTransactionId.
   */
  public String getPhysicalTransactionId()
  {
	return this.physicalTransactionId;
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
	return "TransactionIdDetails [transactionId=" + this.transactionId + ", physicalTransactionId=" + this.physicalTransactionId + ", partitionId="
		+ this.partitionId + ", nbPartitions=" + this.nbPartitions + "]";
  }
}
