package com.ds.apollo.er.crawler.bus;

/**
 * Thrown when an indexing order, or its content, cannot be serialized for the bus.
 */
public class SerializationException extends Exception {

    private static final long serialVersionUID = 1L;

    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
