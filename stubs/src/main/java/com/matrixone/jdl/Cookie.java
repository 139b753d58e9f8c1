// Stand-in for the ENOVIA database client (com.matrixone.jdl): see matrix.db.stub.StubDatabase.
package com.matrixone.jdl;

import java.util.Date;

/**
 * An HTTP cookie of a remote session (not used in process).
 */
public class Cookie
{
    public final String domain;
    public final String name;
    public final String value;
    public final String path;
    public final Date expiry;
    public final boolean secure;

    public Cookie(String domain, String name, String value, String path, Date expiry, boolean secure)
    {
        this.domain = domain;
        this.name = name;
        this.value = value;
        this.path = path;
        this.expiry = expiry;
        this.secure = secure;
    }
}
