/*
 * Supplies record identifiers for crawl error rows, reading the record id and physical id straight
 * from the row and flagging every row as having invalid ownership vectors.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.dset.CrawlError;

public class CrawlErrorPartitionValueToIdentifierTransformer implements IPartitionValueToIdentifierTransformer<CrawlError> {

  @Override
  public String transformPartitionValueToRecordId(CrawlError crawlErrorRow) {
    return crawlErrorRow.getRecordId();
  }

  @Override
  public boolean transformPartitionValueToHasInvalidOwnershipVectors(CrawlError crawlErrorRow) {
    // The result ignores the row's content, so every crawl error row is flagged.
    return true;
  }

  @Override
  public String transformPartitionValueToRecordPhysicalId( CrawlError crawlErrorRow ) {
    return crawlErrorRow.getRecordPhysicalId();
  }

}
