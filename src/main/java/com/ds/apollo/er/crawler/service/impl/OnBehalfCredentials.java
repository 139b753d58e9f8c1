package com.ds.apollo.er.crawler.service.impl;

import com.ds.apollo.er.crawler.util.Strings;

/**
 * A pair of On-Behalf service credentials (service name + service secret key).
 */
class OnBehalfCredentials {
	/**
	 * Both values are fixed at construction and have no setters.
	 */
	private final String serviceName;
	private final String serviceSecKey;

	/**
	 * Constructor with service credentials.
	 *
	 * @param serviceName   the service name for On-Behalf-Of
	 * @param serviceSecKey the service secret key for On-Behalf-Of
	 * @throws IllegalArgumentException if a given parameter is null or empty
	 */
	public OnBehalfCredentials(String serviceName, String serviceSecKey) {
		// Validated here, so every instance holds a non-empty name and key; null or empty input
		// throws IllegalArgumentException.
		this.serviceName = Strings.requireNotNullOrEmpty(serviceName, "serviceName");
		this.serviceSecKey = Strings.requireNotNullOrEmpty(serviceSecKey, "serviceSecKey");
	}

	/**
	 * Get the On-Behalf-Of service name
	 *
	 * @return the On-Behalf-Of service name
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * Get the On-Behalf-Of service secret key
	 *
	 * @return the On-Behalf-Of service secret key
	 */
	public String getServiceSecKey() {
		return serviceSecKey;
	}
}
