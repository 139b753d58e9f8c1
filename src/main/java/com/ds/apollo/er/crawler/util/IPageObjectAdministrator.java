/*
 * Contract for keeping one typed object under a named page: name, check, read, write and delete.
 */
package com.ds.apollo.er.crawler.util;

public interface IPageObjectAdministrator<T> {

  public String getPageName();

  public boolean pageExists();

  public T readPageContent();

  public void writePageContent(T pageContent);

  public void deletePage();
}
