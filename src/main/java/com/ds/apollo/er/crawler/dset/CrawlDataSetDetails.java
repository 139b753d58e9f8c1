/*
 * Immutable summary of one crawl data set: its id, a last-modified date string, and per-type
 * counts of keys, values and partitions. equals and hashCode depend only on the id, while
 * compareTo orders by the date string first and by the id only on a tie.
 */
package com.ds.apollo.er.crawler.dset;

import java.util.Collections;
import java.util.Objects;
import java.util.SortedMap;

/**
 * Provides details for a crawl data set.
 */
public class CrawlDataSetDetails implements Comparable<CrawlDataSetDetails> {

  private final String id;

  private final String lastModifiedDate;

  private final SortedMap<String, Integer> nbKeysPerType;

  private final SortedMap<String, Integer> nbValuesPerType;

  private final SortedMap<String, Integer> nbPartitionsPerType;

  public CrawlDataSetDetails(String id, String lastModifiedDate, 
      SortedMap<String, Integer> nbKeysPerType, 
      SortedMap<String, Integer> nbValuesPerType,
      SortedMap<String, Integer> nbPartitionsPerType) {

    this.id = Objects.requireNonNull(id, "id");
    // A null date becomes "", so compareTo never dereferences null, and undated entries sort
    // before every dated one because "" precedes any non-empty string.
    this.lastModifiedDate = lastModifiedDate == null ? "" : lastModifiedDate;
    // Each map is wrapped in an unmodifiable view rather than copied, so the getters cannot change
    // it, but later changes to the caller's original map still show through.
    this.nbKeysPerType = Collections.unmodifiableSortedMap(Objects.requireNonNull(nbKeysPerType, "nbKeysPerType"));
    this.nbValuesPerType = Collections.unmodifiableSortedMap(Objects.requireNonNull(nbValuesPerType, "nbValuesPerType"));
    this.nbPartitionsPerType = Collections.unmodifiableSortedMap(Objects.requireNonNull(nbPartitionsPerType, "nbPartitionsType"));
  }

  @Override
  public int compareTo(CrawlDataSetDetails other) {
    // Dates compare as plain strings, so the order is chronological only if the strings are
    // written in a sortable form; for example "10" sorts before "9".
    int cmp = this.lastModifiedDate.compareTo(other.lastModifiedDate);
    if (cmp == 0) {
      cmp = this.id.compareTo(other.id);
    }
    return cmp;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof CrawlDataSetDetails)) {
      return false;
    }

    CrawlDataSetDetails other = (CrawlDataSetDetails) obj;

    // Only the id counts; two details for the same id with different counts or dates are equal.
    if (!this.id.equals(other.id)) {
      return false;
    }

    return true;
  }

  public String getId() {
    return id;
  }

  public String getLastModifiedDate() {
    return lastModifiedDate;
  }

  public SortedMap<String, Integer> getNbKeysPerType() {
    return nbKeysPerType;
  }

  public SortedMap<String, Integer> getNbPartitionsPerType() {
    return nbPartitionsPerType;
  }

  public SortedMap<String, Integer> getNbValuesPerType() {
    return nbValuesPerType;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Hashes only the id, matching equals, giving 31 + id.hashCode().
    result = prime * result + this.id.hashCode();
    return result;
  }
}
