// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

import matrix.db.stub.StubDatabase;
import matrix.util.MatrixException;

/**
 * Environment variables of the database ("environment" in the data file, and those set by MQL).
 */
public final class Environment
{
    private Environment()
    {
    }

    public static String getEnv(Context context, String name)
    {
        return StubDatabase.get().environment(name);
    }

    public static String getValue(Context context, String name) throws MatrixException
    {
        return StubDatabase.get().environment(name);
    }
}
