/*
 * Runs a QueryTask and turns each page of its results into record-loading promises on a shared
 * queue. The constructor wires a private result handler into the task, and _run calls the task.
 * The handler's callbacks each take one page of business objects, connections, paths, admin
 * records, search index configurations or content ids. Each page is built into a list of record
 * descriptions, handed to the loader, and the returned promise is put on the queue. When
 * ENABLE_CSL is on, business object and connection pages can also yield a second promise for their
 * links. The handler's end callback poisons the queue so the consumer knows this producer is done.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.data.AdminRecordHelper;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordHelper;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.query.IQueryTaskResultHandler;
import com.ds.apollo.er.crawler.db.query.QueryContext;
import com.ds.apollo.er.crawler.db.query.QueryTask;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModel.Package;
import com.ds.apollo.er.crawler.util.MDCAwareRunnable;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.ContentID;
import matrix.db.PathWithSelect;
import matrix.db.RelationshipWithSelect;

import org.slf4j.Logger;

public class ProduceRecordsPromisesFromQueryTask extends MDCAwareRunnable {
	private final QueryTask queryTask;
	
	/**
	 * Keeps only the values passed to its constructor; every callback builds its own lists, so no
	 * state is carried from one page to the next.
	 */
	private static final class IdQueryResultHandler implements IQueryTaskResultHandler {
		private final String originatorId;
		private final QueryContext queryContext;
		private final RecordDataLoaderService recordDataLoaderSvc;
		private final RecordsPromiseQueue promisesQueue;
		
		public IdQueryResultHandler(String originatorId, QueryContext queryContext,
				RecordDataLoaderService recordDataLoaderSvc, RecordsPromiseQueue promisesQueue) {
			super();

			this.originatorId = Strings.requireNotNullOrEmpty(originatorId, "originatorId");
			this.queryContext = Objects.requireNonNull(queryContext, "queryContext");
			this.recordDataLoaderSvc = Objects.requireNonNull(recordDataLoaderSvc, "recordDataLoaderSvc");
			this.promisesQueue = Objects.requireNonNull(promisesQueue, "promisesQueue");
		}

		@Override
		public void onEnd(long numberOfResultsRead) {
			// when we reach the end of a QueryTask execution we send the poison pill on the promises queue
			// to mark we're done.
			try {
				this.promisesQueue.poison();
			}
			catch(InterruptedException e) {
				// The interrupt flag is restored before wrapping, so code further up still sees
				// the interruption.
				Thread.currentThread().interrupt();
				throw new RuntimeException("interrupted", e);
			}
		}

		@Override
		public void onNewBusinessObjectResultPage(List<BusinessObjectWithSelect> pageResults) {
	        List<RecordDescription> boContentIdentifiers = new ArrayList<>();
	        List<RecordDescription> linkRecordIdentifiers;
	        // ENABLE_CSL is read once per page, so a change takes effect from the next page. A
	        // null list means links are neither collected in the loop nor queued afterwards.
	        if(CrawlerVariable.BooleanVariable.ENABLE_CSL.getValue()) {
	        	linkRecordIdentifiers = new ArrayList<>();
	        }
	        else {
	        	linkRecordIdentifiers = null;
	        }
	        for(final BusinessObjectWithSelect boResult : pageResults) {
	        	String objectId = boResult.getSelectData("id");
	        	String objectType = boResult.getSelectData("type");
	        	String physicalId = boResult.getSelectData("physicalid");
	        	String hasInvalidIov = boResult.getSelectData("hasinvalidiov");
	        	String hasInvalidDov = boResult.getSelectData("hasinvaliddov");
	        	// The flag is false only when both selects read "false", ignoring case. For
	        	// example, "FALSE" and "false" give false, while "false" and null give true, so a
	        	// missing select counts as invalid.
	        	boolean hasInvalidOwnershipVectors = ! (Boolean.FALSE.toString().equalsIgnoreCase(hasInvalidIov)
	        			&& Boolean.FALSE.toString().equalsIgnoreCase(hasInvalidDov));

	        	if(linkRecordIdentifiers != null) {
	        		List<String> objectLinkIds = boResult.getSelectDataList("links.link.id");
	        		List<String> objectLinkTypes = boResult.getSelectDataList("links.link.type");
	        		// Ids and types are paired by index, so links are used only when both lists
	        		// exist, are non-empty and are the same size. Otherwise every link of this
	        		// object is skipped.
	        		if(objectLinkIds != null && objectLinkTypes != null && objectLinkIds.size() > 0 && objectLinkTypes.size() == objectLinkIds.size()) {
	        			for(int i=0; i<objectLinkIds.size(); i++) {
	        				String boLinkId = objectLinkIds.get(i);
	        				String boLinkType = objectLinkTypes.get(i);
	        				// A link's external id is derived from the owning object's physical id
	        				// and the link id.
	        				linkRecordIdentifiers.add(new RecordDescription(boLinkId, boLinkType, 
	        						RecordHelper.createLinkExternalId(physicalId, boLinkId)));
	        			}
	        		}
	        	}
	        	boContentIdentifiers.add(new RecordDescription(objectId, objectType, physicalId, hasInvalidOwnershipVectors));
	        }
	        try {
		        // The loader is called even for an empty page. The content promise is put on the
		        // queue before the link promise.
		        IRecordsPromise promise = recordDataLoaderSvc.loadRecordsData(originatorId, 
		        		RecordKind.BUSINESS_OBJECT, queryContext.getTenant(), boContentIdentifiers, true);
		        this.promisesQueue.put(promise);
		        // A link promise is created only when at least one link was collected on this
		        // page.
		        if(linkRecordIdentifiers != null && linkRecordIdentifiers.size() > 0) {
					promise = recordDataLoaderSvc.loadRecordsData(originatorId, RecordKind.LINK, 
							queryContext.getTenant(), linkRecordIdentifiers, true);
					this.promisesQueue.put(promise);
		        }
	        }
	        catch(InterruptedException e) {
        		Thread.currentThread().interrupt();
        		throw new RuntimeException("interrupted", e);
	        }		
		}

		@Override
		public void onNewAdminResultPage(RecordKind kind, List<Record> adminRecords) {
			List<RecordDescription> recordIdentifiers = new ArrayList<>();
			for(final Record record : adminRecords) {
				 // The type string takes the form "package#class", built from the ER prefix and
				 // the record's own kind. The loader call below uses the callback's kind instead.
				 String recordType = Package.ER.getPrefix() + "#" + record.getKind().getERDataModelClassName();
				 // The description carries only an id and a type. The id comes from
				 // AdminRecordHelper rather than from a raw attribute.
				 recordIdentifiers.add(new RecordDescription(AdminRecordHelper.getQueryableIdentifier(record), recordType));
			}
	        try {
		        IRecordsPromise promise = recordDataLoaderSvc.loadRecordsData(originatorId, kind, 
		        		queryContext.getTenant(), recordIdentifiers, true);
		        this.promisesQueue.put(promise);
	        }
	        catch(InterruptedException e) {
        		Thread.currentThread().interrupt();
        		throw new RuntimeException("interrupted", e);
	        }
		}

		@Override
		public void onNewSearchIndexConfigResultPage(List<Record> searchIdxConfigRecords) {
			List<RecordDescription> recordIdentifiers = new ArrayList<>();
			for(final Record record : searchIdxConfigRecords) {
				String recordType = Package.ER.getPrefix() + "#" + record.getKind().getERDataModelClassName();
				// Search index configuration records are identified by their "id" attribute.
				recordIdentifiers.add(new RecordDescription(record.getAttributeValue("id"), recordType));
			}
	        try {
		        IRecordsPromise promise = recordDataLoaderSvc.loadRecordsData(originatorId, RecordKind.SEARCHINDEX_CONFIG, 
		        		queryContext.getTenant(), recordIdentifiers, true);
		        this.promisesQueue.put(promise);
	        }
	        catch(InterruptedException e) {
        		Thread.currentThread().interrupt();
        		throw new RuntimeException("interrupted", e);
	        }
		}

		@Override
		public void onNewConnectionResultPage(List<RelationshipWithSelect> pageResults) {
	        List<RecordDescription> relContentIdentifiers = new ArrayList<>();
	        List<RecordDescription> linkRecordIdentifiers;
	        if(CrawlerVariable.BooleanVariable.ENABLE_CSL.getValue()) {
	        	linkRecordIdentifiers = new ArrayList<>();
	        }
	        else {
	        	linkRecordIdentifiers = null;
	        }
	        // This loop follows the business object page step by step, but its content promise is
	        // loaded as CONNECTION rather than BUSINESS_OBJECT.
	        for(final RelationshipWithSelect relResult : pageResults) {
	        	String objectId = relResult.getSelectData("id");
	        	String objectType = relResult.getSelectData("type");
	        	String physicalId = relResult.getSelectData("physicalid");
	        	String hasInvalidIov = relResult.getSelectData("hasinvalidiov");
	        	String hasInvalidDov = relResult.getSelectData("hasinvaliddov");
	        	boolean hasInvalidOwnershipVectors = ! (Boolean.FALSE.toString().equalsIgnoreCase(hasInvalidIov)
	        			&& Boolean.FALSE.toString().equalsIgnoreCase(hasInvalidDov));
	        	
	        	if(linkRecordIdentifiers != null) {
	        		List<String> relLinkIds = relResult.getSelectDataList("links.link.id");
	        		List<String> relLinkTypes = relResult.getSelectDataList("links.link.type");
	        		if(relLinkIds != null && relLinkTypes != null && relLinkIds.size() > 0 && relLinkTypes.size() == relLinkIds.size()) {
	        			for(int i=0; i<relLinkIds.size(); i++) {
	        				String boLinkId = relLinkIds.get(i);
	        				String boLinkType = relLinkTypes.get(i);
	        				linkRecordIdentifiers.add(new RecordDescription(boLinkId, boLinkType, 
	        						RecordHelper.createLinkExternalId(physicalId, boLinkId)));
	        			}
	        		}           		
	        	}
	        	relContentIdentifiers.add(new RecordDescription(objectId, objectType, physicalId, hasInvalidOwnershipVectors));
	        }
	        try {
		        IRecordsPromise promise = recordDataLoaderSvc.loadRecordsData(originatorId, RecordKind.CONNECTION, 
		        		queryContext.getTenant(), relContentIdentifiers, true);
		        this.promisesQueue.put(promise);
		        if(linkRecordIdentifiers != null && linkRecordIdentifiers.size() > 0) {
					promise = recordDataLoaderSvc.loadRecordsData(originatorId, RecordKind.LINK, 
							queryContext.getTenant(), linkRecordIdentifiers, true);
					this.promisesQueue.put(promise);		        	
		        }
	        }
	        catch(InterruptedException e) {
        		Thread.currentThread().interrupt();
        		throw new RuntimeException("interrupted", e);
	        }			
		}

		@Override
		public void onNewPathResultPage(List<PathWithSelect> pathResults) {
	        List<RecordDescription> pathContentIdentifiers = new ArrayList<>();
	        for(final PathWithSelect pathResult : pathResults) {
           		String objectId = pathResult.getSelectData("id");
	        	String objectType = pathResult.getSelectData("type");
	        	// Path descriptions carry only an id and a type: no physical id, ownership flag or
	        	// links.
	        	pathContentIdentifiers.add(new RecordDescription(objectId, objectType));
	        }
	        try {
		        IRecordsPromise promise = recordDataLoaderSvc.loadRecordsData(originatorId, RecordKind.PATH, 
		        		queryContext.getTenant(), pathContentIdentifiers, true);
		        this.promisesQueue.put(promise);
	        }
	        catch(InterruptedException e) {
        		Thread.currentThread().interrupt();
        		throw new RuntimeException("interrupted", e);
	        }			
		}

		@Override
		public void onNewBusinessObjectContentIdResultPage(List<ContentID> contentIds) {
			// The three content-id callbacks differ only in the RecordKind they pass on, which
			// sets both the loader's kind and the record type string.
			this.onNewContentIdResultPage(contentIds, RecordKind.BUSINESS_OBJECT_CONTENT);			
		}
		
		@Override
		public void onNewConnectionContentIdResultPage(List<ContentID> contentIds) {
			this.onNewContentIdResultPage(contentIds, RecordKind.CONNECTION_CONTENT);			
		}

		@Override
		public void onNewPathContentIdResultPage(List<ContentID> contentIds) {
			this.onNewContentIdResultPage(contentIds, RecordKind.PATH_CONTENT);						
		}
		
		private void onNewContentIdResultPage(List<ContentID> contentIds, RecordKind recordKind) {
	        List<RecordDescription> contentIdentifiers = new ArrayList<>();
	        for(final ContentID contentIdResult : contentIds) {
           		String objectContentId = contentIdResult.getContentID();
           		// Every id on the page gets the same type, derived from recordKind, because
           		// ContentID supplies only the id.
           		String recordType = Package.ER.getPrefix() + "#" + recordKind.getERDataModelClassName();
           		contentIdentifiers.add(new RecordDescription(objectContentId, recordType));
	        }
	        try {
		        IRecordsPromise promise = recordDataLoaderSvc.loadRecordsData(originatorId, recordKind, 
		        		queryContext.getTenant(), contentIdentifiers, true);
		        this.promisesQueue.put(promise);
	        }
	        catch(InterruptedException e) {
        		Thread.currentThread().interrupt();
        		throw new RuntimeException("interrupted", e);
	        }					
		}
	}
	
	public ProduceRecordsPromisesFromQueryTask(Logger logger, String originatorId, QueryContext queryContext,
			ITenantDatabaseContextsProvider tenantDbContextProvider,
			RecordDataLoaderService recordDataLoaderSvc, RecordsPromiseQueue promisesQueue) {

		// The handler and the task share one queryContext, so promises are loaded for the same
		// tenant the query runs against.
		IQueryTaskResultHandler resultHandler = new IdQueryResultHandler(originatorId, 
				Objects.requireNonNull(queryContext, "queryContext"), recordDataLoaderSvc, promisesQueue);
		this.queryTask = new QueryTask(logger, tenantDbContextProvider, queryContext, resultHandler);
        
	}
	
	@Override
	public void _run() {
		try {
			// call() may throw checked exceptions, which _run cannot declare, so they are rethrown
			// as RuntimeException with the same message and cause.
			this.queryTask.call();
		}
		catch(Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
