// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

import java.io.Reader;
import java.io.StringReader;
import java.util.List;

import matrix.db.stub.StubDatabase;
import matrix.util.MatrixException;

/**
 * Runs an MQL command and streams its output.
 */
public final class MQLCommand
{
    private MQLCommand()
    {
    }

    public static Reader runCommandStream(Context context, String cmd) throws MatrixException
    {
        return new StringReader(StubDatabase.get().mql(context, cmd, new String[0]));
    }

    public static Reader runCommandStream(Context context, String cmd, List<String> args) throws MatrixException
    {
        return new StringReader(StubDatabase.get().mql(context, cmd, args.toArray(new String[0])));
    }
}
