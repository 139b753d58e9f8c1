package com.ds.apollo.er.crawler.ext.crawler.service.v2;

/**
 * Failure of a Crawl API operation; {@link #getCode()} is the HTTP status to answer with
 * (400 invalid request, 500 internal error, 503 service not available).
 */
public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ApiException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
