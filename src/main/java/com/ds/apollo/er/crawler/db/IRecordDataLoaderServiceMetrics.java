/*
 * Read-only loader metrics: loaded and failure counts, total or per record kind, queue size, and
 * Dropwizard snapshots, also exposed as one MetricSet.
 */
package com.ds.apollo.er.crawler.db;

import com.codahale.metrics.MetricSet;
import com.codahale.metrics.Snapshot;
import com.ds.apollo.er.crawler.data.RecordKind;

public interface IRecordDataLoaderServiceMetrics {

  long getLoadedCount();

  long getLoadedCount(RecordKind recordKind);

  long getLoadingFailureCount();

  long getLoadingFailureCount(RecordKind recordKind);

  int getLoadRequestsQueueSize();

  Snapshot getLoadRequestsSizesSnapshot();

  Snapshot getLoadRequestsSnapshot();

  MetricSet asMetricSet();

}
