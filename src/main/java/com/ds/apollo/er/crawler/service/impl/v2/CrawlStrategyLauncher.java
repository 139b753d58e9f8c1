/*
 * Turns each kind of crawl strategy into one start call on the crawler and returns the string that
 * call returns. It works as a visitor: each visit method gets one strategy type and picks the
 * matching crawler method. The tenant, activity and extra parameters fixed at construction go with
 * every call. Strategy filters pass through transformCrawlFilters from the parent class before
 * they are handed over. Of the five methods, only the ER maintenance one uses the end point
 * factory, and only when its strategy carries an end point configuration.
 */
package com.ds.apollo.er.crawler.service.impl.v2;

import com.ds.apollo.er.crawler.ICrawler;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.ERInitialCrawlStrategy;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.ERMaintenanceCrawlStrategy;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.IncrementalCrawlStrategy;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.InitialCrawlStrategy;
import com.ds.apollo.er.crawler.ext.crawler.service.v2.MaintenanceCrawlStrategy;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.Map;
import java.util.Objects;

/**
 * Crawl strategy launcher
 */
class CrawlStrategyLauncher extends AbstractCrawlStrategyLauncher {

  /**
   * Crawler
   */
  private final ICrawler crawler;

  /**
   * Tenant
   */
  private final String tenant;

  /**
   * Activity
   */
  private final String activity;

  /**
   * Crawl end point factory
   */
  private final CrawlEndPointFactory crawlEndPointFactory;

  /**
   * Ctor.
   *
   * @param crawler
   *          crawler
   * @param tenant
   *          tenant
   * @param activity
   *          activity
   * @param crawlEndPointFactory
   *          crawl end point factory
   * @param extraParameters
   *          extra parameters
   */
  public CrawlStrategyLauncher(final ICrawler crawler, final String tenant, final String activity,
      CrawlEndPointFactory crawlEndPointFactory, final Map<String, String> extraParameters) {
    // The parent keeps the extra parameters, and every start call below reads the inherited
    // extraParameters field.
    super(extraParameters);
    // The constructor rejects a null crawler or factory and a null or empty tenant or activity, so
    // the visit methods never check them again.
    this.crawler = Objects.requireNonNull(crawler, "crawler");
    this.tenant = Strings.requireNotNullOrEmpty(tenant, "tenant");
    this.activity = Strings.requireNotNullOrEmpty(activity, "activity");
    this.crawlEndPointFactory = Objects.requireNonNull(crawlEndPointFactory, "crawlEndPointFactory");
  }

  @Override
  public String visitIncrementalCrawlStrategy(IncrementalCrawlStrategy item) {
    // Nothing is read from the strategy item: an incremental crawl depends only on tenant,
    // activity and extra parameters.
    return crawler.startIncrementalCrawl(tenant, activity, extraParameters);
  }

  @Override
  public String visitInitialCrawlStrategy(InitialCrawlStrategy item) {
    // isReset() gives a Boolean that is unboxed here, so a strategy with a null reset flag throws
    // NullPointerException.
    return crawler.startInitialCrawl(item.isReset().booleanValue(), tenant, activity, extraParameters);
  }

  @Override
  public String visitMaintenanceCrawlStrategy(MaintenanceCrawlStrategy item) {
    // A plain maintenance strategy always passes false in the slot where the ER maintenance
    // strategy passes its clear-event-monitor flag.
    return crawler.startMaintenanceCrawl(transformCrawlFilters(item.getFilters()), tenant, activity, false,
        extraParameters);
  }

  @Override
  public String visitERInitialCrawlStrategy(ERInitialCrawlStrategy item) {
    // Unlike the plain initial strategy, the ER initial strategy also hands its transformed
    // filters to the crawler.
    return crawler.startInitialCrawl(item.isReset().booleanValue(), transformCrawlFilters(item.getFilters()),
        tenant, activity, extraParameters);
  }

  /**
   * The suppressed resource warning covers the end points made by the factory inside the lambda,
   * which this method never closes.
   */
  @SuppressWarnings("resource")
  @Override
  public String visitERMaintenanceCrawlStrategy(ERMaintenanceCrawlStrategy item) {
    // A custom end point configuration makes the crawl use end points built by the factory
    if (item.getCrawlEndPointConfiguration() != null) {
      // The crawler calls this lambda with an end point, and each call builds a new one from the
      // crawler id, that end point, the tenant and the strategy's configuration.
      return crawler.startMaintenanceCrawl(endPoint -> crawlEndPointFactory.make(crawler.getId(), endPoint, tenant,
          item.getCrawlEndPointConfiguration()), transformCrawlFilters(item.getFilters()), tenant, activity,
          item.isClearEventMonitor().booleanValue(), extraParameters);
    }
    // With no end point configuration, the overload without an end point function is used, with
    // the same filters and clear flag.
    return crawler.startMaintenanceCrawl(transformCrawlFilters(item.getFilters()), tenant, activity,
        item.isClearEventMonitor().booleanValue(), extraParameters);
  }

}
