/*
 * Mutable, Java-serializable record of one crawl failure, holding a record id, a physical id and a
 * stack trace. Identity and ordering rest on recordId alone: equals and hashCode compare it and
 * treat null as a value, while compareTo compares it directly. CrawlErrorSerializer stores
 * instances through Java serialization, so the fields and serialVersionUID determine whether
 * stored error partitions can still be read.
 */
package com.ds.apollo.er.crawler.dset;

import java.io.Serializable;
import java.util.Objects;

/**
 * A crawler error.
 *
 */
public class CrawlError implements Comparable<CrawlError>, Serializable {
  /**
   * Must stay fixed for Java serialization to accept error values written earlier with this class.
   */
  private static final long serialVersionUID = 1L;

  private String recordId;

  private String recordPhysicalId;

  private String errorStackTrace;

  /**
   * Leaves all three fields null; compareTo then throws NullPointerException until a record id is
   * set.
   */
  public CrawlError() {
  }

  /**
   * The argument order is record id, stack trace, then physical id, which differs from the field
   * order, so callers must not swap the last two.
   */
  public CrawlError(String docNo, String errorStackTrace, String docPhysicalNo) {
    this.recordId = docNo;
    this.errorStackTrace = errorStackTrace;
    this.recordPhysicalId = docPhysicalNo;
  }

  @Override
  public int compareTo(CrawlError o) {
    // DataSet collects each key's values in a TreeSet, so two errors with the same recordId under
    // one key keep only the first. A null recordId on either side throws NullPointerException.
    return this.recordId.compareTo(o.recordId);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof CrawlError)) {
      return false;
    }
    CrawlError other = (CrawlError) obj;
    // Two errors whose record ids are both null are equal.
    if (this.recordId == null) {
      if (other.recordId != null) {
        return false;
      }
    } else if (!this.recordId.equals(other.recordId)) {
      return false;
    }
    return true;
  }

  public String getErrorStackTrace() {
    return errorStackTrace;
  }

  public String getRecordId() {
    return recordId;
  }

  public String getRecordPhysicalId() {
    return recordPhysicalId;
  }

  @Override
  public int hashCode() {
    return Objects.hash(recordId);
  }

  public void setErrorStackTrace(String errorStackTrace) {
    this.errorStackTrace = errorStackTrace;
  }

  public void setRecordId(String docNo) {
    this.recordId = docNo;
  }

  public void setRecordPhysicalId(String docPhysicalNo) {
    this.recordPhysicalId = docPhysicalNo;
  }

  @Override
  public String toString() {
    return "CrawlError [recordId='" + recordId + "', recordPhysicalId='" + recordPhysicalId
        + "', errorStackTrace='" + errorStackTrace + "']";
  }
}
