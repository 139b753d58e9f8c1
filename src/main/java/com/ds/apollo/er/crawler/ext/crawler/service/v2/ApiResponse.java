package com.ds.apollo.er.crawler.ext.crawler.service.v2;

/**
 * Successful answer of a Crawl API operation.
 *
 * @param <T> type of the entity ({@link Void} for operations that answer nothing)
 */
public class ApiResponse<T> {

    private final int status;

    private final T entity;

    public ApiResponse(int status, T entity) {
        this.status = status;
        this.entity = entity;
    }

    /**
     * @param entity the entity to answer (may be <code>null</code>)
     * @return a 200 answer holding <code>entity</code>
     */
    public static <T> ApiResponse<T> ok(T entity) {
        return new ApiResponse<>(200, entity);
    }

    public int getStatus() {
        return status;
    }

    public T getEntity() {
        return entity;
    }

    @Override
    public String toString() {
        return "ApiResponse{status=" + status + ", entity=" + entity + "}";
    }
}
