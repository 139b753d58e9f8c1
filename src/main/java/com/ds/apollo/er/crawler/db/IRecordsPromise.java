/*
 * Describes a pending load of records of one kind for a tenant. It carries an id, creation
 * instant, originator, optional transaction id, and flags for loading dependents and using the
 * cache. It is finished through setSuccess, setFailure or cancel, and its outcome is read through
 * getResult, which declares the same checked exceptions as waiting on a Future.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

public interface IRecordsPromise {

  int getId();

  Instant getCreationInstant();

  String getOriginatorId();

  Optional<String> getTransactionId();

  boolean mustLoadDependents();

  List<RecordDescription> getPromisedRecords();

  RecordKind getPromisedRecordsKind();

  String getPromisedRecordsIdsAsString();

  Result getResult() throws InterruptedException, ExecutionException;

  String getTenant();

  boolean isDone();
  
  boolean isSuccess();

  void cancel();

  void cancel(String reason);

  void setFailure(Throwable failure);

  void setSuccess(List<Record> loadedRecords, List<Record> loadedDependentRecords);

  /**
   * The three-argument form also records failures for single records alongside the records that
   * did load.
   */
  void setSuccess(List<Record> loadedRecords, List<Record> loadedDependentRecords, List<Throwable> loadingFailures);

  boolean useCache();

  /**
   * Immutable holder of a promise outcome: loaded records, loaded dependent records and per-record
   * failures.
   */
  final class Result {

    private final List<Record> loadedRecords;
    private final List<Record> loadedDependentRecords;
    private final List<Throwable> loadingFailures;

    public Result(List<Record> loadedRecords, final List<Record> loadedDependentRecords, final List<Throwable> loadingFailures) {
      this.loadedRecords = Objects.requireNonNull(loadedRecords, "loadedRecords");
      this.loadedDependentRecords = Objects.requireNonNull(loadedDependentRecords, "loadedDependentRecords");
      // Nulls are rejected with the parameter name. Only the failures list is wrapped as a
      // read-only view; both record lists are stored as passed.
      this.loadingFailures = Collections.unmodifiableList(Objects.requireNonNull(loadingFailures, "loadingFailures"));
    }

    public List<Record> getLoadedRecords() {
      return loadedRecords;
    }

    public List<Record> getLoadedDependentRecords() {
      return loadedDependentRecords;
    }

    public List<Throwable> getLoadingFailures() {
      return loadingFailures;
    }

  }

}
