package com.ds.apollo.er.crawler.servlets;

import com.ds.apollo.er.crawler.util.ObjectMapper;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Health check servlet: GET runs the checks and answers them as a JSON array of {@link HealthCheck}, with status 200
 * if all are healthy, 503 otherwise.
 */
public abstract class AbstractHealthCheckServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractHealthCheckServlet.class);

	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper(false);

	/**
	 * @param servletContext
	 *            the servlet context.
	 * @return the health checks, run at each call.
	 */
	protected abstract List<HealthCheck> getHealthChecks(ServletContext servletContext);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		List<HealthCheck> healthChecks = getHealthChecks(getServletContext());
		boolean healthy = healthChecks.stream().allMatch(HealthCheck::isHealthy);
		if (!healthy) {
			LOGGER.debug("Unhealthy: {}", healthChecks);
		}

		response.setStatus(healthy ? HttpServletResponse.SC_OK : HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		response.setContentType("application/json");
		response.setCharacterEncoding(StandardCharsets.UTF_8.name());
		response.setHeader("Cache-Control", "no-store");
		response.getWriter().write(OBJECT_MAPPER.serialize(healthChecks));
	}
}
