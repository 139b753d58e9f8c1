/*
 * Serves the version 2 crawl API for one tenant. It turns each request into a call on the shared
 * crawl services, passing them the tenant fixed at construction wherever they take one. Every
 * endpoint follows the same order: log the parameters, validate them (null check, field validator,
 * then activity-name check), call the services, and wrap the result in an OK response. Anything
 * thrown on the way goes through one handler that logs it. That handler keeps an ApiException with
 * its own status (such as 400 from validation), wraps other exceptions as 500, and rethrows errors
 * unchanged.
 */
package com.ds.apollo.er.crawler.service.impl.v2;

import com.ds.apollo.er.crawler.ITenantStatus;
import com.ds.apollo.er.crawler.UnknownCrawlJobException;
import com.ds.apollo.er.crawler.db.tenant.TenantStats;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.ActivityAware;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.ApiException;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.ApiResponse;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlApi;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlJobStatus;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.CrawlableItemCount;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.DeleteCrawlResourcesParameters;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.ERTenantStatus;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.GetCrawlJobStatusParameters;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.GetCrawlJobsStatusesParameters;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.GetIndexDataModelParameters;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.GetRegisteredCrawlConfigurationParameters;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.GetTenantStatusParameters;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.IndexDataModel;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.IsCrawlJobDoneParameters;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.MonitorCrawlParameters;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.MoveCrawlResourcesParameters;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.PingParameters;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.RegisterOrUpdateCrawlConfigurationParameters;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.RegisteredCrawlConfiguration;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.StartCrawlAnswer;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.StartCrawlParameters;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.StartMonitoredCrawlParameters;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.StopCrawlParameters;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.TenantStatus;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.UnregisterCrawlConfigurationParameters;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.Validator;
import com.ds.apollo.er.crawler.job.status.ICrawlStatus;
import com.ds.apollo.er.crawler.service.impl.config.TenantCrawlConfiguration;
import com.ds.apollo.er.crawler.util.EcoObjectHelper;
import com.ds.apollo.er.crawler.util.NamingHelper;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default {@link CrawlApi} implementation.
 */
public class CrawlApiImpl implements CrawlApi {

	private static final Logger LOGGER = LoggerFactory.getLogger(CrawlApiImpl.class);

	/**
	 * Tenant that every endpoint reports on and passes to the services; never null or empty, and
	 * fixed for the life of the instance.
	 */
	private final String tenant;

	private final CrawlServices crawlServices;

	/**
	 * Fails fast on a null or empty tenant or missing services, so the endpoints never have to
	 * check them again.
	 */
	public CrawlApiImpl(String tenant, CrawlServices crawlServices) {
		this.tenant = Strings.requireNotNullOrEmpty(tenant, "tenant");
		this.crawlServices = Objects.requireNonNull(crawlServices, "crawlServices");
	}

	@Override
	public ApiResponse<Void> deleteCrawlResources(final DeleteCrawlResourcesParameters params) throws ApiException {
		try {
			LOGGER.debug("Received 'deleteCrawlResources' command [params='{}']", params);
			// Null parameters are refused here with 400. A present but null activity is also
			// refused by the activity-name check, so the default activity name is not reached on
			// this path.
			assertParamsAreValid(new Validator.DeleteCrawlResourcesParametersValidator(), params, false);
			crawlServices.deleteCrawlResources(this.tenant, getActivityNameOrDefault(params));
			return ApiResponse.ok(null);
		} catch (Throwable e) {
			throw logErrorAndCreateApiException(e);
		}
	}

	@Override
	public ApiResponse<CrawlJobStatus> getCrawlJobStatus(final GetCrawlJobStatusParameters params) throws ApiException {
		try {
			LOGGER.debug("Received 'getCrawlJobStatus' command [params='{}']", params);
			assertParamsAreValid(new Validator.GetCrawlJobStatusParametersValidator(), params, false);
			// Fully qualified because the API's CrawlJobStatus is imported under the same simple
			// name; this is the internal job status that gets converted below.
			com.ds.apollo.er.crawler.job.status.CrawlJobStatus crawlJobStatus = crawlServices
					.getCrawlJobStatus(params.getCrawlJobId());
			// An unknown job id is raised as an exception and reaches the caller through the
			// shared handler.
			if (crawlJobStatus == null) {
				throw new UnknownCrawlJobException(params.getCrawlJobId());
			} else {
				// A job can cover several tenants. The first status whose tenant equals this one
				// is converted, so a job covering tenants A and B, asked from B, returns B's view.
				for (ICrawlStatus tenantStatus : crawlJobStatus.getTenantStatuses()) {
					if (this.tenant.equals(tenantStatus.getTenant())) {
						return ApiResponse
								.ok(CrawlApiAnswerFactory.makeCrawlJobStatus(crawlJobStatus, tenantStatus));
					}
				}
				// The job exists but does not include this tenant; as a plain runtime exception
				// this becomes a 500 response.
				throw new RuntimeException("Tenant '" + this.tenant + "' is not crawled by crawl job id '"
						+ params.getCrawlJobId() + "'");
			}
		} catch (Throwable e) {
			throw logErrorAndCreateApiException(e);
		}
	}

	@Override
	public ApiResponse<List<CrawlJobStatus>> getCrawlJobsStatuses(final GetCrawlJobsStatusesParameters params)
			throws ApiException {
		try {
			LOGGER.debug("Received 'getCrawlJobsStatuses' command [params='{}']", params);
			// Null parameters are accepted, and the services are queried with this tenant alone.
			assertParamsAreValid(new Validator.GetCrawlJobsStatusesParametersValidator(), params, true);
			return ApiResponse.ok(CrawlApiAnswerFactory
					.makeCrawlJobsStatuses(this.crawlServices.getCrawlJobsStatuses(this.tenant), this.tenant));
		} catch (Throwable e) {
			throw logErrorAndCreateApiException(e);
		}
	}

	@Override
	public ApiResponse<IndexDataModel> getIndexDataModel(GetIndexDataModelParameters params) throws ApiException {
		try {
			LOGGER.debug("Received 'getIndexDataModel' command [params='{}']", params);
			assertParamsAreValid(new Validator.GetIndexDataModelParametersValidator(), params, true);
			// Without parameters the text fragment is left out of the data model.
			boolean includeTextFragment = false;
			if (params != null) {
				includeTextFragment = params.isUseText();
			}
			return ApiResponse.ok(new IndexDataModel()
					.withFragments(this.crawlServices.getDataModelFragments(this.tenant, includeTextFragment)));
		} catch (Throwable e) {
			throw logErrorAndCreateApiException(e);
		}
	}

	@Override
	public ApiResponse<RegisteredCrawlConfiguration> getRegisteredCrawlConfiguration(
			final GetRegisteredCrawlConfigurationParameters params) throws ApiException {
		try {
			LOGGER.debug("Received 'getRegisteredCrawlConfiguration' command [params='{}']", params);
			assertParamsAreValid(new Validator.GetRegisteredCrawlConfigurationParametersValidator(), params, true);
			// With null parameters this falls back to the activity named default; otherwise
			// validation has already required a valid name.
			String activity = getActivityNameOrDefault(params);
			TenantCrawlConfiguration config = crawlServices.getRegisteredCrawlConfiguration(this.tenant, activity);
			return ApiResponse.ok(new RegisteredCrawlConfiguration().withActivity(config.getActivity())
					.withCrawlConfiguration(config.getCrawlConfiguration()).withTenant(config.getTenant()));
		} catch (Throwable e) {
			throw logErrorAndCreateApiException(e);
		}
	}

	@Override
	public ApiResponse<TenantStatus> getTenantStatus(final GetTenantStatusParameters params) throws ApiException {
		try {
			LOGGER.debug("Received 'getTenantStatus' command [params='{}']", params);
			assertParamsAreValid(new Validator.GetTenantStatusParametersValidator(), params, true);
			String activity = getActivityNameOrDefault(params);
			ITenantStatus status = crawlServices.getTenantStatus(this.tenant, activity);
			// A null status means the services do not know the tenant, which leads to a 500
			// response.
			if (status == null) {
				throw new RuntimeException("Unknown tenant '" + this.tenant + "'");
			}
			// Note the argument order here is activity then tenant, the reverse of getTenantStatus
			// above. Stats may be null, in which case no item counts are set.
			TenantStats stats = crawlServices.getTenantStats(activity, this.tenant);
			ERTenantStatus tmpStatus = new ERTenantStatus().withTenant(status.getTenant())
					.withActive(status.isActive()).withRegistered(status.isRegistered())
					.withActivity(status.getActivity()).withCrawlableEventCount(status.getCrawlableEventCount())
					.withCrawlInitialized(status.isCrawlInitialized());
			if (stats != null) {
				List<CrawlableItemCount> crawlableItemCounts = new ArrayList<>();
				for (String crawlableItemCountType : stats.getCrawlableItemCountTypes()) {
					// A type whose count lookup throws NoSuchElementException is skipped, so the
					// list can be shorter than the type list: types A and B where B throws give
					// one entry.
					try {
						crawlableItemCounts.add(new CrawlableItemCount()
								.withCount(Long.valueOf(stats.getCrawlableItemCount(crawlableItemCountType)))
								.withType(crawlableItemCountType));
					} catch (NoSuchElementException e) {
						// ignore
					}

				}
				// Set only when stats exist; without them the status carries no item counts at
				// all.
				tmpStatus.withCrawlableItemCounts(crawlableItemCounts);
			}
			return ApiResponse.ok(tmpStatus);
		} catch (Throwable e) {
			throw logErrorAndCreateApiException(e);
		}
	}

	@Override
	public ApiResponse<Boolean> isCrawlJobDone(final IsCrawlJobDoneParameters params) throws ApiException {
		try {
			LOGGER.debug("Received 'isCrawlJobDone' command [params='{}']", params);
			assertParamsAreValid(new Validator.IsCrawlJobDoneParametersValidator(), params, false);
			// The job id and this tenant go to the services together, so the answer concerns this
			// tenant's part of the job.
			return ApiResponse.ok(crawlServices.isCrawlJobDone(params.getCrawlJobId(), this.tenant));
		} catch (Throwable e) {
			throw logErrorAndCreateApiException(e);
		}
	}

	@Override
	public ApiResponse<Void> monitorCrawl(final MonitorCrawlParameters params) throws ApiException {
		try {
			LOGGER.debug("Received 'monitorCrawl' command [params='{}']", params);
			assertParamsAreValid(new Validator.MonitorCrawlParametersValidator(), params, false);
			crawlServices.monitorCrawl(params.getCrawlJobId(), this.tenant);
			return ApiResponse.ok(null);
		} catch (Throwable e) {
			throw logErrorAndCreateApiException(e);
		}
	}

	@Override
	public ApiResponse<Void> moveCrawlResources(final MoveCrawlResourcesParameters params) throws ApiException {
		try {
			LOGGER.debug("Received 'moveCrawlResources' command [params='{}']", params);
			assertParamsAreValid(new Validator.MoveCrawlResourcesParametersValidator(), params, false);
			// Both source and destination activity names have been checked by the validator helper
			// before this call.
			crawlServices.moveCrawlResources(this.tenant, params.getSourceActivity(), params.getDestActivity());
			return ApiResponse.ok(null);
		} catch (Throwable e) {
			throw logErrorAndCreateApiException(e);
		}
	}

	@Override
	public ApiResponse<Void> ping(final PingParameters params) throws ApiException {
		try {
			LOGGER.debug("Received 'ping' command [params='{}']", params);
			// Performs no work beyond validation; a 200 reply shows the servlet, tenant resolution
			// and session check all succeeded.
			assertParamsAreValid(new Validator.PingParametersValidator(), params, true);
			return ApiResponse.ok(null);
		} catch (Throwable e) {
			throw logErrorAndCreateApiException(e);
		}
	}

	@Override
	public ApiResponse<Void> registerOrUpdateCrawlConfiguration(final RegisterOrUpdateCrawlConfigurationParameters params)
			throws ApiException {
		try {
			LOGGER.debug("Received 'registerOrUpdateCrawlConfiguration' command [params='{}']", params);
			assertParamsAreValid(new Validator.RegisterOrUpdateCrawlConfigurationParametersValidator(), params, false);
			// The stored configuration is built from this instance's tenant, not from anything in
			// the request, so a request cannot register for another tenant.
			TenantCrawlConfiguration config = new TenantCrawlConfiguration();
			config.withTenant(this.tenant);
			config.withActivity(params.getActivity());
			config.withCrawlConfiguration(params.getCrawlConfiguration());
			crawlServices.registerOrUpdateTenant(config);
			return ApiResponse.ok(null);
		} catch (Throwable e) {
			throw logErrorAndCreateApiException(e);
		}
	}

	@Override
	public ApiResponse<StartCrawlAnswer> startCrawl(final StartCrawlParameters params) throws ApiException {
		try {
			LOGGER.debug("Received 'startCrawl' command [params='{}']", params);
			assertParamsAreValid(new Validator.StartCrawlParametersValidator(), params, false);
			// No extra crawl properties are passed; an empty map is given rather than null.
			String crawlJobId = crawlServices.startCrawl(this.tenant, params.getActivity(), params.getCrawlStrategy(),
					Collections.emptyMap());
			return ApiResponse.ok(new StartCrawlAnswer().withCrawlJobId(crawlJobId));
		} catch (Throwable e) {
			throw logErrorAndCreateApiException(e);
		}
	}

	@Override
	public ApiResponse<StartCrawlAnswer> startMonitoredCrawl(final StartMonitoredCrawlParameters params)
			throws ApiException {
		try {
			LOGGER.debug("Received 'startMonitoredCrawl' command [params='{}']", params);
			assertParamsAreValid(new Validator.StartMonitoredCrawlParametersValidator(), params, false);
			// Same as startCrawl, but also hands on the caller's maximum monitoring interval in
			// milliseconds.
			String crawlJobId = crawlServices.startMonitoredCrawl(this.tenant, params.getActivity(),
					params.getCrawlStrategy(), params.getMaxMonitorIntervalInMilli(), Collections.emptyMap());
			return ApiResponse.ok(new StartCrawlAnswer().withCrawlJobId(crawlJobId));
		} catch (Throwable e) {
			throw logErrorAndCreateApiException(e);
		}
	}

	@Override
	public ApiResponse<Void> stopCrawl(final StopCrawlParameters params) throws ApiException {
		try {
			LOGGER.debug("Received 'stopCrawl' command [params='{}']", params);
			assertParamsAreValid(new Validator.StopCrawlParametersValidator(), params, false);
			// Stops the given job for this tenant only; the job id must be present, as parameters
			// cannot be null.
			crawlServices.stopCrawl(params.getCrawlJobId(), this.tenant);
			return ApiResponse.ok(null);
		} catch (Throwable e) {
			throw logErrorAndCreateApiException(e);
		}
	}

	@Override
	public ApiResponse<Void> unregisterCrawlConfiguration(final UnregisterCrawlConfigurationParameters params)
			throws ApiException {
		try {
			LOGGER.debug("Received 'unregisterCrawlConfiguration' command [params='{}']", params);
			assertParamsAreValid(new Validator.UnregisterCrawlConfigurationParametersValidator(), params, false);
			// Removes the registration for the given activity of this tenant.
			crawlServices.unregisterTenant(this.tenant, params.getActivity());
			return ApiResponse.ok(null);
		} catch (Throwable e) {
			throw logErrorAndCreateApiException(e);
		}
	}

	/**
	 * Applies the checks in a fixed order: null handling, the field validator, then activity
	 * names. Any failure becomes an ApiException with status 400 carrying the validator's message.
	 * Null parameters allowed by canBeNull return early and skip the activity check entirely.
	 */
	private static final <T> void assertParamsAreValid(com.ds.apollo.er.crawler.ext.eco.Validator<T> validator,
			T params, boolean canBeNull) throws ApiException {
		if (params == null) {
			if (canBeNull) {
				return;
			}
			throw new ApiException(400, "Invalid parameters: can't be null");
		} else {
			try {
				EcoObjectHelper.validateAndThrowOnError(validator, params, "Invalid parameters");
			} catch (Exception e) {
				throw new ApiException(400, e.getMessage());
			}
		}
		// Activity-aware parameters have their one activity checked, while move parameters carry
		// two names and both must pass.
		if (params instanceof ActivityAware) {
			assertActivityNameIsValid(((ActivityAware) params).getActivity());
		} else if (params instanceof MoveCrawlResourcesParameters) {
			assertActivityNameIsValid(((MoveCrawlResourcesParameters) params).getSourceActivity());
			assertActivityNameIsValid(((MoveCrawlResourcesParameters) params).getDestActivity());
		}
	}

	private static final void assertActivityNameIsValid(String activity) throws ApiException {
		// Null, empty and names the naming helper rejects all give the same 400 error, which
		// echoes the offending name.
		if (activity == null || activity.isEmpty() || (!NamingHelper.isActivityNameValid(activity))) {
			throw new ApiException(400, "Invalid activity name: '" + activity + "'.");
		}
	}

	/**
	 * Returns the given activity, or default when the parameters or their activity are null.
	 */
	private static final String getActivityNameOrDefault(ActivityAware params) {
		String activity = null;
		if (params != null) {
			activity = params.getActivity();
		}
		if (activity == null) {
			activity = "default";
		}
		return activity;
	}

	/**
	 * Every failure is logged at error level with its stack trace, including 400 validation
	 * failures, before being mapped to the response exception.
	 */
	private static final ApiException logErrorAndCreateApiException(Throwable t) {
		LOGGER.error(t.getMessage(), t);
		// Errors are rethrown as they are rather than wrapped, so they escape the API layer and
		// never become a 500 reply.
		if (t instanceof Error) {
			throw (Error) t;
		} else if (t instanceof ApiException) {
			return (ApiException) t;
		} else {
			return new ApiException(500, t.getMessage(), t);
		}
	}
}
