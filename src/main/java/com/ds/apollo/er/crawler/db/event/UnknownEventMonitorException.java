package com.ds.apollo.er.crawler.db.event;

import java.util.Objects;

/**
 * <b>Checked</b> exception describing the fact that the loading of an event monitor configuration from database
 * failed, the configuration wasn't found. <br>
 *
 */
public class UnknownEventMonitorException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String tenant;

    private final String eventMonitorName;

    /**
     *
     * @param tenant
     *            tenant the event monitor configuration loading failed on
     * @param eventMonitorName
     *            name of the event monitor that wasn't found
     *
     * @throws NullPointerException
     *             if any of the given parameter was {@code null}
     */
    public UnknownEventMonitorException(String tenant, String eventMonitorName) {

        // No message is passed, so getMessage() returns null. Details are available only through
        // the getters.
        super();

        this.tenant = Objects.requireNonNull(tenant, "tenant");
        this.eventMonitorName = Objects.requireNonNull(eventMonitorName, "eventMonitorName");
    }

    public String getEventMonitorName() {

        return eventMonitorName;
    }

    public String getTenant() {

        return tenant;
    }
}
