package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.List;

public interface IRecordIteratorEventListener {

  void onRecordDataLoaded(String requestId, List<Record> records);

  void onDependentRecordsLoaded(String requestId, List<Record> records);

  void onRecordDataLoadingFailure(String requestId, RecordKind recordKind, List<RecordDescription> records, Throwable cause);

  void onRecordDataLoadingFailure(String requestId, RecordKind recordKind, RecordDescription record, Throwable cause);

}
