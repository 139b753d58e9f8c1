package com.ds.apollo.er.crawler.db;

import matrix.util.Version;

/**
 * Memoizes the Matrix#API version to avoid to run the matrix util jar for each new {@link TenantDatabaseContext}. The version should be constant
 * and available only if the crawler is executed on the compatible environment.
 */
public class MatrixApiVersionHolder {

	/**
	 * volatile is required by the double-checked locking below, so other threads never see a
	 * partly built version.
	 */
	private static volatile MatrixApiVersion VERSION;

	public static MatrixApiVersion get() {
		if (VERSION == null) {
			synchronized (MatrixApiVersionHolder.class) {
				if (VERSION == null) {
					// Runs at most once per class loader. Later calls reuse the memoized version.
					VERSION = MatrixApiVersion.fromMatrixVersion(Version.getVersionString());
				}
			}
		}
		return VERSION;
	}

	private MatrixApiVersionHolder() {
	    // Utility class
    }
}
