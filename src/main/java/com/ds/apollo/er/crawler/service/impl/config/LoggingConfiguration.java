/*
 * Holds an ordered list of logger entries that starts empty; copies go deep down to each entry,
 * while setLoggers and withLoggers keep the caller's list or values.
 */
package com.ds.apollo.er.crawler.service.impl.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LoggingConfiguration {


    List<LoggerConfiguration> loggers = new ArrayList<>();

    public LoggingConfiguration() {
    }

    /**
     * Builds a fresh list holding copy() of each non-null entry, keeps null entries as null at the
     * same index, and leaves loggers null when that has none.
     */
    public LoggingConfiguration(final LoggingConfiguration that) {
        if( that.getLoggers() != null ) {
            this.loggers = new ArrayList<>();
            for( LoggerConfiguration elem: that.getLoggers() ) {
                this.loggers.add( (elem != null) ? elem.copy() : null );
            }
        } else {
            this.loggers = null;
        }

    }

    public List<LoggerConfiguration> getLoggers() {
        return loggers;
    }

    public void setLoggers(List<LoggerConfiguration> loggers) {
        this.loggers = loggers;
    }

    public LoggingConfiguration copy() {
        return new LoggingConfiguration(this);
    }

    /**
     * Replaces the list with a new one holding the given entries in order and returns this for
     * chaining; no arguments give an empty list, while a null array throws a NullPointerException
     * in the loop.
     */
    public LoggingConfiguration withLoggers(LoggerConfiguration... loggers) {
        this.loggers = new ArrayList<>();
        for( LoggerConfiguration elem: loggers ) {
            this.loggers.add(elem);
        }
        return this;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public LoggingConfiguration withLoggers(List<LoggerConfiguration> loggers) {
        this.loggers = loggers;
        return this;
    }

    @Override
    public int hashCode() {
        return Objects.hash( this.loggers );
    }

    @Override
    public boolean equals(Object testObject) {
        if( this == testObject) {
            return true;
        }

        if( !(testObject instanceof LoggingConfiguration) ) {
            return false;
        }

        final LoggingConfiguration that = (LoggingConfiguration) testObject;
        return Objects.equals( this.loggers, that.loggers);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("LoggingConfiguration{");
        builder.append("loggers=");
        builder.append(this.loggers);
        builder.append("}");
        return builder.toString();
    }
}
