/*
 * A single-method callback that receives one line of text per call, so a lambda or method
 * reference can implement it.
 */
package com.ds.apollo.er.crawler.db;

@FunctionalInterface
public interface MQLCommandResultStreamLineProcessor {

	void processLine(String line);
}
