// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

import java.util.ArrayList;

/**
 * The paths returned by a path load.
 */
public class PathWithSelectList extends ArrayList<PathWithSelect>
{
    private static final long serialVersionUID = 1L;
}
