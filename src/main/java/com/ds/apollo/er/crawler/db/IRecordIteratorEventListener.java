/*
 * Callbacks per tenant for loaded records and loaded dependent records, and for load failures.
 * Failures are reported either for a batch of descriptions or for a single description, with the
 * cause.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.List;

public interface IRecordIteratorEventListener {

  void onRecordDataLoaded(String tenant, List<Record> records);

  void onDependentRecordsLoaded(String tenant, List<Record> records);

  void onRecordDataLoadingFailure(String tenant, RecordKind recordKind, List<RecordDescription> records, Throwable cause);

  void onRecordDataLoadingFailure(String tenant, RecordKind recordKind, RecordDescription record, Throwable cause);

}
