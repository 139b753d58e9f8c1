package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.util.Strings;

/**
 * An enumeration to avoid String duplication manipulation and guaranty identifier unicity.
 */
public enum ConfigPage {
  /**
   * Config package pages usage : product package and binaries version.
   * <p>
   * <b>This is a static page and not configurable</b>
   */
  PKG_CONFIG("config_pkg.json", "ER Crawler config package", "application/json"),

  /**
   * Crawler configuration usage : set running crawler configuration.
   * <p>
   * <b>This is a configurable page</b>
   */
  CRAWLER_CONFIG("config.json", "ER Crawler crawl configuration", "application/json"),

  /**
   * Logging configuration usage : set running logging configuration when / if supported.
   * <p>
   * <b>This is a configurable page</b>
   */
  LOGGING_CONFIG("logging.json", "ER Crawler logging configuration", "application/json");

  /**
   * name is the page name, mimeType the content type of the page.
   */
  private final String name;
  private final String description;
  private final String mimeType;

  /**
   * Every field must be non-null and non-empty. The check runs when the enum is initialized, so a
   * bad constant fails on first use of ConfigPage.
   */
  ConfigPage(final String name, final String description, final String mimeType) {
    this.name = Strings.requireNotNullOrEmpty(name, "name");
    this.description = Strings.requireNotNullOrEmpty(description, "description");
    this.mimeType = Strings.requireNotNullOrEmpty(mimeType, "mimeType");
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @return the description
   */
  public String getDescription() {
    return description;
  }

  /**
   * @return the mimeType
   */
  public String getMimeType() {
    return mimeType;
  }
}
