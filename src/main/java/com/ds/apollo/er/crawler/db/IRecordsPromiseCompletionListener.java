/*
 * Single callback that receives a records promise once it is done.
 */
package com.ds.apollo.er.crawler.db;

public interface IRecordsPromiseCompletionListener {

  void onPromiseDone(IRecordsPromise promise);

}
