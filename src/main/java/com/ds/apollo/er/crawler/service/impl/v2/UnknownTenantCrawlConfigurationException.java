package com.ds.apollo.er.crawler.service.impl.v2;

import java.util.Objects;

/**
 * Exception that is raised when the crawler service does not recognize a tenant crawl configuration
 */
public class UnknownTenantCrawlConfigurationException extends RuntimeException {

  /**
   * Version
   */
  private static final long serialVersionUID = 1L;

  /**
   * Unknown tenant
   */
  private final String tenant;

  /**
   * Ctor.
   *
   * @param tenant
   *          Tenant
   */
  public UnknownTenantCrawlConfigurationException(String tenant) {
    // The super call must come first, so the message is built before the null check; a null tenant
    // still ends in NullPointerException.
    super("Unknown tenant crawl configuration [tenant='" + tenant + "']");
    this.tenant = Objects.requireNonNull(tenant, "tenant");
  }

  /**
   * @return the tenant
   */
  public String getTenant() {
    return tenant;
  }

}
