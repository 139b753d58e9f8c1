/*
 * Callbacks that receive query results one page at a time, with one method per kind of result,
 * plus a final call that reports how many records were counted.
 */
package com.ds.apollo.er.crawler.db.query;

import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.List;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.ContentID;
import matrix.db.PathWithSelect;
import matrix.db.RelationshipWithSelect;

public interface IQueryTaskResultHandler {

	void onNewBusinessObjectResultPage(List<BusinessObjectWithSelect> records);

	void onNewConnectionResultPage(List<RelationshipWithSelect> records);

	void onNewPathResultPage(List<PathWithSelect> records);

	void onNewAdminResultPage(RecordKind recordKind, List<Record> records);

	void onNewSearchIndexConfigResultPage(List<Record> records);

	void onNewBusinessObjectContentIdResultPage(List<ContentID> records);

	void onNewConnectionContentIdResultPage(List<ContentID> records);

	void onNewPathContentIdResultPage(List<ContentID> records);

	/**
	 * QueryTask calls this from a finally block, so it runs after the last page and also after a
	 * failure or interruption, with the count reached so far.
	 */
	void onEnd(long recordCount);
}
