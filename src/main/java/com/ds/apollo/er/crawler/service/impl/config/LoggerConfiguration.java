/*
 * Holds one logger's name and level as a mutable bean. The fields are set through the setters or
 * the chained with* calls, duplicated by the copy constructor or copy(), and compared by value
 * over both fields in equals and hashCode.
 */
package com.ds.apollo.er.crawler.service.impl.config;

import java.util.Objects;

/**
 * The level of one logger.
 */
public class LoggerConfiguration {


    LogLevel level;

    String name;

    public LoggerConfiguration() {
    }

    /**
     * Copies both fields from that; a null argument throws NullPointerException.
     */
    public LoggerConfiguration(final LoggerConfiguration that) {
        this.level = that.getLevel();
        this.name = that.getName();
    }

    public LogLevel getLevel() {
        return level;
    }

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LoggerConfiguration copy() {
        return new LoggerConfiguration(this);
    }

    /**
     * Changes this instance and returns it rather than a copy, so call copy() first to keep the
     * original unchanged.
     */
    public LoggerConfiguration withLevel(LogLevel level) {
        this.level = level;
        return this;
    }

    public LoggerConfiguration withName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public int hashCode() {
        return Objects.hash( this.level, this.name );
    }

    @Override
    public boolean equals(Object testObject) {
        if( this == testObject) {
            return true;
        }

        if( !(testObject instanceof LoggerConfiguration) ) {
            return false;
        }

        final LoggerConfiguration that = (LoggerConfiguration) testObject;
        // Two configurations with a null level and a null name are equal, since Objects.equals
        // treats two nulls as equal.
        return Objects.equals( this.level, that.level) && Objects.equals( this.name, that.name);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("LoggerConfiguration{");
        builder.append("level=");
        builder.append(this.level);
        builder.append(", name=");
        builder.append(this.name);
        builder.append("}");
        return builder.toString();
    }
}
