package com.ds.apollo.er.crawler.ext.crawler.service.v2;

import com.ds.apollo.er.crawler.util.ObjectMapper;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Crawl API v2 servlet: dispatches each request to the {@link CrawlApi} operation its path names.
 * <ul>
 * <li>request: <code>POST &lt;servlet path&gt;/&lt;operation&gt;</code> (path info <code>"/startCrawl"</code> etc.,
 * an operation being a {@link CrawlApi} method name), with the operation's parameters object as JSON body; an empty
 * body gives <code>null</code> parameters, which the operations that need parameters refuse with 400;</li>
 * <li>answer: the {@link ApiResponse}'s status and entity as JSON (<code>null</code> for <code>Void</code>);</li>
 * <li>failure: the {@link ApiException}'s code as status, with the JSON <code>{"code":…,"message":…}</code>; an
 * unknown operation is 404, a body that is not the parameters' JSON 400, any other method than POST 405.</li>
 * </ul>
 * The subclass provides the {@link CrawlApi} of each request.
 */
public abstract class CrawlApiServiceServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(CrawlApiServiceServlet.class);

    private static final String JSON_CONTENT_TYPE = "application/json";

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper(false);

    /**
     * The {@link CrawlApi} operations, by name.
     */
    private static final Map<String, Method> OPERATIONS = makeOperations();

    /**
     * @param httpRequest the HTTP request
     * @return the {@link CrawlApi} that serves <code>httpRequest</code>
     * @throws ApiException if the request can't be served, such as 503 if the service is not available
     */
    protected abstract CrawlApi getCrawlApi(HttpServletRequest httpRequest) throws ApiException;

    @Override
    protected void doPost(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
            throws ServletException, IOException {
        String pathInfo = httpRequest.getPathInfo();
        Method operation = (pathInfo != null && pathInfo.startsWith("/")) ? OPERATIONS.get(pathInfo.substring(1)) : null;
        if (operation == null) {
            writeError(httpResponse, HttpServletResponse.SC_NOT_FOUND, "Unknown operation: '" + pathInfo + "'");
            return;
        }

        try {
            CrawlApi crawlApi = getCrawlApi(httpRequest);
            Object parameters = readParameters(httpRequest, operation.getParameterTypes()[0]);
            ApiResponse<?> apiResponse = (ApiResponse<?>) invoke(operation, crawlApi, parameters);
            writeJson(httpResponse, apiResponse.getStatus(), apiResponse.getEntity());
        } catch (ApiException e) {
            if (e.getCode() >= HttpServletResponse.SC_INTERNAL_SERVER_ERROR && e.getCause() != null) {
                LOGGER.error("Operation '{}' failed: {}", operation.getName(), e.getMessage(), e);
            } else if (e.getCode() >= HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
                LOGGER.warn("Operation '{}' failed: {}", operation.getName(), e.getMessage());
            } else {
                LOGGER.debug("Operation '{}' refused: {}", operation.getName(), e.getMessage());
            }
            writeError(httpResponse, e.getCode(), e.getMessage());
        }
    }

    /**
     * @return the JSON body as an object of <code>parametersClass</code>, <code>null</code> if the body is empty
     * @throws ApiException 400 if the body is not JSON of <code>parametersClass</code>
     */
    private static Object readParameters(HttpServletRequest httpRequest, Class<?> parametersClass)
            throws ApiException, IOException {
        String body;
        try (InputStream in = httpRequest.getInputStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (body.isBlank()) {
            return null;
        }
        try {
            return OBJECT_MAPPER.deserialize(body, parametersClass);
        } catch (IOException e) {
            throw new ApiException(HttpServletResponse.SC_BAD_REQUEST,
                    "Invalid parameters, expected " + parametersClass.getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return what <code>operation</code> answers
     * @throws ApiException what <code>operation</code> throws, or 500 if it fails otherwise
     */
    private static Object invoke(Method operation, CrawlApi crawlApi, Object parameters) throws ApiException {
        Object answer;
        try {
            answer = operation.invoke(crawlApi, parameters);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof ApiException) {
                throw (ApiException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new ApiException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(cause), cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (answer == null) {
            throw new ApiException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Operation '" + operation.getName() + "' answered nothing");
        }
        return answer;
    }

    private static void writeError(HttpServletResponse httpResponse, int code, String message) throws IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", Integer.valueOf(code));
        error.put("message", message);
        writeJson(httpResponse, code, error);
    }

    private static void writeJson(HttpServletResponse httpResponse, int status, Object entity) throws IOException {
        httpResponse.setStatus(status);
        httpResponse.setContentType(JSON_CONTENT_TYPE);
        httpResponse.setCharacterEncoding(StandardCharsets.UTF_8.name());
        httpResponse.getWriter().write(OBJECT_MAPPER.serialize(entity));
    }

    private static Map<String, Method> makeOperations() {
        Map<String, Method> operations = new LinkedHashMap<>();
        for (Method method : CrawlApi.class.getMethods()) {
            if (!method.isDefault() && !Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1
                    && ApiResponse.class.isAssignableFrom(method.getReturnType())) {
                operations.put(method.getName(), method);
            }
        }
        return Collections.unmodifiableMap(operations);
    }
}
