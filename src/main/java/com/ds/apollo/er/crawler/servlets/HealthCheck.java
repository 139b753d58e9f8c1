package com.ds.apollo.er.crawler.servlets;

/**
 * The health of one component, as reported by an {@link AbstractHealthCheckServlet}.
 */
public class HealthCheck {

	private String component;
	private boolean healthy;
	private String message;

	public HealthCheck() {
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	public boolean isHealthy() {
		return healthy;
	}

	public void setHealthy(boolean healthy) {
		this.healthy = healthy;
	}

	/**
	 * @return why the component is not healthy, or <code>null</code>.
	 */
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "HealthCheck{component=" + component + ", healthy=" + healthy + ", message=" + message + "}";
	}
}
