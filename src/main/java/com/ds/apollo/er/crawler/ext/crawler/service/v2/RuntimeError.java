/*
 * Carries an error as two strings, a message and a stack trace, with chaining with-methods that
 * set fields on this same instance.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class RuntimeError {

    String message;

    String stackTrace;

    public RuntimeError() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public RuntimeError withMessage(String message) {
        this.message = message;
        return this;
    }

    public RuntimeError withStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
        return this;
    }

    /**
     * A fresh instance prints RuntimeError{message=null, stackTrace=null}; a multi-line trace is
     * appended as it is, line breaks included.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RuntimeError{");
        builder.append("message=");
        builder.append(this.message);
        builder.append(", stackTrace=");
        builder.append(this.stackTrace);
        builder.append("}");
        return builder.toString();
    }
}
