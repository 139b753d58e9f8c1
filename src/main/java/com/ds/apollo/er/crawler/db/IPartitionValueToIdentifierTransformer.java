/*
 * Maps a partition value to the record id, physical id and invalid-ownership-vectors flag;
 * implementations must be thread-safe.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface IPartitionValueToIdentifierTransformer<ValueType> {

  String transformPartitionValueToRecordId( ValueType partitionValue );

  String transformPartitionValueToRecordPhysicalId( ValueType partitionValue );

  boolean transformPartitionValueToHasInvalidOwnershipVectors( ValueType partitionValue );
  
}
