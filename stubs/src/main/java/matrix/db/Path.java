// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.db.stub.StubDatabase;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Loads paths by id.
 */
public final class Path
{
    private Path()
    {
    }

    /**
     * @return the paths found among the given ids, with the given selects
     */
    public static PathWithSelectList getSelectPathData(Context context, String[] pathIds, StringList selects)
    throws MatrixException
    {
        PathWithSelectList list = new PathWithSelectList();
        for (Map<String, List<String>> data : StubDatabase.get().loadPaths(context, pathIds, selects))
        {
            list.add(new PathWithSelect(data));
        }
        return list;
    }
}
