package com.ds.apollo.er.crawler.config;

/**
 * Representation of the package configuration.
 */
public class PkgConfiguration {

	/** The name of the application package to be used by the crawler */
	private String pkg = null;

	/**
	 * Default constructor.
	 */
	public PkgConfiguration() {
	}
	
	/**
	 * Copy constructor.
	 * 
	 * @param pkgConfig the object to copy
	 */
	public PkgConfiguration(final PkgConfiguration pkgConfig) {
		// A null argument throws NullPointerException. Strings are immutable, so sharing the value
		// needs no deep copy.
		this.pkg = pkgConfig.pkg;
	}

	/**
	 * @return the name of the application package to be used by the crawler
	 */
	public String getPkg() {
		return this.pkg;
	}

	/**
	 * Sets the name of the application package to be used by the crawler.
	 * 
	 * @param newPkg the package to set
	 */
	public void setPkg(final String newPkg) {
		this.pkg = newPkg;
	}
}
