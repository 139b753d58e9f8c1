/*
 * Adds one callback receiving a partition's promised record descriptions once processed.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.RecordDescription;

import java.util.List;

public interface IDataSetPartitionRecordIteratorEventListener extends IRecordIteratorEventListener {

  void onPartitionRecordsProcessed( List<RecordDescription> promisedRecords );

}
