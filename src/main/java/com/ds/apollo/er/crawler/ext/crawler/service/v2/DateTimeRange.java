/*
 * Describes a time span by start and end instants in epoch milliseconds, either of which may be
 * null, with setters, chaining with-methods and a toString that prints both bounds.
 */
package com.ds.apollo.er.crawler.ext.crawler.service.v2;

public class DateTimeRange {

    /**
     * No check ties the bounds: a start after the end, or a missing bound, is stored as given, and
     * whether the ends are inclusive is left to the code that reads the range.
     */
    Long startTimeInEpochMilli;

    Long endTimeInEpochMilli;

    public DateTimeRange() {
    }

    public Long getStartTimeInEpochMilli() {
        return startTimeInEpochMilli;
    }

    public void setStartTimeInEpochMilli(Long startTimeInEpochMilli) {
        this.startTimeInEpochMilli = startTimeInEpochMilli;
    }

    public Long getEndTimeInEpochMilli() {
        return endTimeInEpochMilli;
    }

    public void setEndTimeInEpochMilli(Long endTimeInEpochMilli) {
        this.endTimeInEpochMilli = endTimeInEpochMilli;
    }

    public DateTimeRange withStartTimeInEpochMilli(Long startTimeInEpochMilli) {
        this.startTimeInEpochMilli = startTimeInEpochMilli;
        return this;
    }

    public DateTimeRange withEndTimeInEpochMilli(Long endTimeInEpochMilli) {
        this.endTimeInEpochMilli = endTimeInEpochMilli;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DateTimeRange{");
        builder.append("startTimeInEpochMilli=");
        builder.append(this.startTimeInEpochMilli);
        builder.append(", endTimeInEpochMilli=");
        builder.append(this.endTimeInEpochMilli);
        builder.append("}");
        return builder.toString();
    }
}
