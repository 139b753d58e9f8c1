/*
 * Declares the operations that CrawlApiServiceServlet dispatches to by name. The servlet keeps
 * only non-static, non-default methods that take one parameter and return an ApiResponse, so any
 * method added here in that shape becomes reachable at POST <servlet path>/<method name>, and
 * renaming a method changes its path. The JSON body is read into the method's parameter type, and
 * an empty body passes null.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

import java.util.List;

/**
 * Crawl API v2: one method per operation, the method name being the operation name. Each operation takes its
 * parameters object and either answers an {@link ApiResponse} or throws an {@link ApiException} carrying the HTTP
 * status.
 */
public interface CrawlApi {

    /**
     * If an implementation returns null instead of an ApiResponse, the servlet answers 500. A Void
     * operation still returns a response, and its null entity is written as JSON.
     */
    ApiResponse<Void> deleteCrawlResources(DeleteCrawlResourcesParameters params) throws ApiException;

    ApiResponse<CrawlJobStatus> getCrawlJobStatus(GetCrawlJobStatusParameters params) throws ApiException;

    ApiResponse<List<CrawlJobStatus>> getCrawlJobsStatuses(GetCrawlJobsStatusesParameters params) throws ApiException;

    ApiResponse<IndexDataModel> getIndexDataModel(GetIndexDataModelParameters params) throws ApiException;

    /**
     * Although the declaration spans two lines, it still takes one parameter, so the servlet maps
     * it like the others.
     */
    ApiResponse<RegisteredCrawlConfiguration> getRegisteredCrawlConfiguration(
            GetRegisteredCrawlConfigurationParameters params) throws ApiException;

    ApiResponse<TenantStatus> getTenantStatus(GetTenantStatusParameters params) throws ApiException;

    ApiResponse<Boolean> isCrawlJobDone(IsCrawlJobDoneParameters params) throws ApiException;

    ApiResponse<Void> monitorCrawl(MonitorCrawlParameters params) throws ApiException;

    ApiResponse<Void> moveCrawlResources(MoveCrawlResourcesParameters params) throws ApiException;

    ApiResponse<Void> ping(PingParameters params) throws ApiException;

    ApiResponse<Void> registerOrUpdateCrawlConfiguration(RegisterOrUpdateCrawlConfigurationParameters params)
            throws ApiException;

    /**
     * The answer's crawlJobId is the same field that GetCrawlJobStatusParameters carries to query
     * the job later.
     */
    ApiResponse<StartCrawlAnswer> startCrawl(StartCrawlParameters params) throws ApiException;

    ApiResponse<StartCrawlAnswer> startMonitoredCrawl(StartMonitoredCrawlParameters params) throws ApiException;

    ApiResponse<Void> stopCrawl(StopCrawlParameters params) throws ApiException;

    ApiResponse<Void> unregisterCrawlConfiguration(UnregisterCrawlConfigurationParameters params) throws ApiException;
}
