// Stand-in for the ENOVIA database client (matrix.util): see matrix.db.stub.StubDatabase.
package matrix.util;

import matrix.db.stub.StubDatabase;

/**
 * The client version, as set by the stand-in data file ("version"), "V6R2023x" by default.
 */
public final class Version
{
    private Version()
    {
    }

    public static String getVersionString()
    {
        return StubDatabase.get().version();
    }
}
