// Stand-in for the ENOVIA database client (com.matrixone.apps.domain.util): see matrix.db.stub.StubDatabase.
package com.matrixone.apps.domain.util;

import matrix.db.Context;

/**
 * Pushes and pops the user agent privileges of a context; the stand-in grants every context the same rights.
 */
public final class ContextUtil
{
    private ContextUtil()
    {
    }

    public static void pushContext(Context context)
    {
        // every context has full rights on the stand-in
    }

    public static void popContext(Context context)
    {
        // every context has full rights on the stand-in
    }
}
