/*
 * Unchecked error naming the tenant that is not registered, with the activity added to the message
 * when given.
 */
package com.ds.apollo.er.crawler;

import java.util.Objects;

public class TenantNotRegisteredException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String tenant;

    public TenantNotRegisteredException( String tenant ) {
        super( "Tenant '" + tenant + "' not registered" );
        // The message is built first, so a null tenant makes this constructor throw
        // NullPointerException instead.
        this.tenant = Objects.requireNonNull( tenant, "tenant" );
    }

    public TenantNotRegisteredException( String tenant, String activity ) {
        // For tenant t1 and activity a1 the message reads Tenant 't1' not registered
        // [activity='a1']; the activity is not stored.
        super( "Tenant '" + tenant + "' not registered [activity='" + activity + "']" );
        this.tenant = Objects.requireNonNull( tenant, "tenant" );
    }

    public String getTenant() {
        return tenant;
    }

}
