/*
 * Calls the static pushContext and popContext methods of a class loaded by name through
 * reflection, so that class is needed only at run time. The class is looked up once and cached;
 * any lookup or invocation failure is rethrown as a RuntimeException carrying the cause.
 */
package com.ds.apollo.er.crawler.db.tenant;

import java.util.Objects;

import matrix.db.Context;

// TODO: Review api to push/pop context
class UserAgentAuthHelper {

    public static void popPrivileges( final Context context ) {
        Objects.requireNonNull( context, "context" );
        try {
            // The target given to invoke is ignored because the method is static; the Context is
            // its only argument.
            getOrCreateUAContextUtilClass().getMethod( "popContext", Context.class ).invoke( Context.class, context );
        }
        catch (final Exception e) {
            throw new RuntimeException( "An error happened while poping UA privileges: " + e.getMessage(), e );
        }
    }

    public static void pushPrivileges( final Context context ) {
        Objects.requireNonNull( context, "context" );
        try {
            getOrCreateUAContextUtilClass().getMethod( "pushContext", Context.class ).invoke( Context.class, context );
        }
        catch (final Exception e) {
            throw new RuntimeException( "An error happened while pushing UA privileges: " + e.getMessage(), e );
        }
    }

    //
    // Private
    //

    private static final String UA_CONTEXT_UTIL_CLASS_NAME = "com.matrixone.apps.domain.util.ContextUtil";

    /**
     * Volatile so the double-checked lookup below publishes the loaded class to other threads.
     */
    private static volatile Class<?> UA_CONTEXT_UTIL_CLASS = null;

    /** Noninstantiable */
    private UserAgentAuthHelper() {

    }

    private static final Class<?> getOrCreateUAContextUtilClass() throws ClassNotFoundException {

        Class<?> uaContextUtilClass = UA_CONTEXT_UTIL_CLASS;
        if (uaContextUtilClass == null) {
            synchronized (UserAgentAuthHelper.class) {
                uaContextUtilClass = UA_CONTEXT_UTIL_CLASS;
                if (uaContextUtilClass == null) {
                    // The second null check under the lock stops two threads that both saw null
                    // from each loading it; a ClassNotFoundException leaves the cache null, so the
                    // next call tries again.
                    uaContextUtilClass = UA_CONTEXT_UTIL_CLASS = Class.forName( UA_CONTEXT_UTIL_CLASS_NAME );
                }
            }
        }
        return uaContextUtilClass;
    }

}
