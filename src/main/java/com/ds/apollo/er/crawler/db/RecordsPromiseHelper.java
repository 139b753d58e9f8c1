/*
 * Logs a promise processing error at warn level together with the promised record ids, capping the
 * id string for large batches.
 */
package com.ds.apollo.er.crawler.db;

import org.slf4j.Logger;

public class RecordsPromiseHelper {
	private RecordsPromiseHelper() {}

	public final static void logPromiseProcessingExceptionAsWarning(Logger logger, IRecordsPromise promise,
			Throwable e) {

		if (logger.isWarnEnabled()) {
			String ids = promise.getPromisedRecordsIdsAsString();
			if (ids.length() > (5 * 1000)) {
				// Keeps the first 5000 characters and appends "...".
				ids = ids.substring(0, 5000) + "...";
			}
			logger.warn("An issue was encountered while processing a chunk of objects: '{}' [ids='{}']", e.getMessage(),
					ids, e);
		}
	}
}
