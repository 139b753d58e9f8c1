// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

import matrix.db.stub.StubDatabase;
import matrix.util.MatrixException;

/**
 * A query of the stand-in database over its paths.
 */
public class PathQueryParams extends QueryParamsBase<PathQueryParams>
{
    public static PathQueryParams getParams()
    {
        return new PathQueryParams();
    }

    public PathQueryIterator exec(Context context) throws MatrixException
    {
        return new PathQueryIterator(StubDatabase.get().query(context, "path", this.typePattern, this.vaultPattern,
                                                this.whereExpression, this.selects));
    }
}
