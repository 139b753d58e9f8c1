package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.db.IRecordIteratorEventListener;

/**
 * Interface of the Observer in charge of responding to crawl loading events.
 */
public interface ICrawlEventListener extends IRecordIteratorEventListener {
}
