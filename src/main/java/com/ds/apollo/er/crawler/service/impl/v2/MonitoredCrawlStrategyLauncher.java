/*
 * Starts crawls the same way as the plain launcher, but each call goes to the crawler's monitored
 * variant and also passes a maximum monitor interval in milliseconds. As a visitor, each visit
 * method receives one strategy type and returns the string the crawler's start method gives back.
 * Tenant, activity, interval and extra parameters are fixed per instance and shared by all five
 * methods. Filters are transformed by the inherited transformCrawlFilters before use. Only the ER
 * maintenance strategy with an end point configuration routes end points through the factory.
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
 * Crawl strategy launcher that starts a crawl and monitor it's progression at the same time
 */
class MonitoredCrawlStrategyLauncher extends AbstractCrawlStrategyLauncher {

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
   * Maximum monitor interval in milliseconds
   */
  private final long maxMonitorIntervalInMilli;

  /**
   * Ctor.
   *
   * @param crawler
   *          crawler
   * @param tenant
   *          tenant
   * @param activity
   *          activity
   * @param maxMonitorIntervalInMilli
   *          Maximum monitor interval in milliseconds
   * @param crawlEndPointFactory
   *          crawl end point factory
   * @param extraParameters
   *          extra parameters
   */
  public MonitoredCrawlStrategyLauncher(final ICrawler crawler, final String tenant, final String activity,
      long maxMonitorIntervalInMilli, CrawlEndPointFactory crawlEndPointFactory,
      final Map<String, String> extraParameters) {
    // The inherited extraParameters field set here is passed on every monitored start call.
    super(extraParameters);
    // Crawler, factory, tenant and activity are validated here, so none of the visit methods needs
    // to check them.
    this.crawler = Objects.requireNonNull(crawler, "crawler");
    this.tenant = Strings.requireNotNullOrEmpty(tenant, "tenant");
    this.activity = Strings.requireNotNullOrEmpty(activity, "activity");
    // The interval is stored without a range check, so a zero or negative value reaches the
    // crawler unchanged.
    this.maxMonitorIntervalInMilli = maxMonitorIntervalInMilli;
    this.crawlEndPointFactory = Objects.requireNonNull(crawlEndPointFactory, "crawlEndPointFactory");
  }

  @Override
  public String visitIncrementalCrawlStrategy(IncrementalCrawlStrategy item) {
    // The incremental variant ignores the strategy item and needs only tenant, activity, interval
    // and extra parameters.
    return crawler.startMonitoredIncrementalCrawl(tenant, activity, maxMonitorIntervalInMilli, extraParameters);
  }

  @Override
  public String visitInitialCrawlStrategy(InitialCrawlStrategy item) {
    // The reset flag is unboxed from a Boolean, so a null reset value throws NullPointerException
    // before any crawl starts.
    return crawler.startMonitoredInitialCrawl(item.isReset().booleanValue(), tenant, activity,
        maxMonitorIntervalInMilli, extraParameters);
  }

  @Override
  public String visitMaintenanceCrawlStrategy(MaintenanceCrawlStrategy item) {
    // The fourth argument is always false here, while the ER maintenance methods below take that
    // value from isClearEventMonitor.
    return crawler.startMonitoredMaintenanceCrawl(transformCrawlFilters(item.getFilters()), tenant, activity, false,
        maxMonitorIntervalInMilli, extraParameters);
  }

  @Override
  public String visitERInitialCrawlStrategy(ERInitialCrawlStrategy item) {
    // Same as the plain initial case, but the ER strategy's transformed filters go in as the
    // second argument.
    return crawler.startMonitoredInitialCrawl(item.isReset().booleanValue(),
        transformCrawlFilters(item.getFilters()), tenant, activity, maxMonitorIntervalInMilli, extraParameters);
  }

  /**
   * Two overloads are chosen by whether the strategy carries an end point configuration; both pass
   * the same filters, clear flag and interval.
   */
  @Override
  public String visitERMaintenanceCrawlStrategy(ERMaintenanceCrawlStrategy item) {
    // A custom end point configuration makes the crawl use end points built by the factory
    if (item.getCrawlEndPointConfiguration() != null) {
      // Each time the crawler invokes the lambda, the factory makes a new end point from the
      // crawler id, the given end point, the tenant and the configuration.
      return crawler.startMonitoredMaintenanceCrawl(endPoint -> crawlEndPointFactory.make(crawler.getId(), endPoint, tenant,
          item.getCrawlEndPointConfiguration()), transformCrawlFilters(item.getFilters()), tenant, activity,
          item.isClearEventMonitor().booleanValue(), maxMonitorIntervalInMilli, extraParameters);
    }
    // Without a configuration, the overload without an end point function is used.
    return crawler.startMonitoredMaintenanceCrawl(transformCrawlFilters(item.getFilters()), tenant, activity,
        item.isClearEventMonitor().booleanValue(), maxMonitorIntervalInMilli, extraParameters);
  }

}
