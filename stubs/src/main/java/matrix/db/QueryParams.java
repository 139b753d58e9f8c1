// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

import matrix.db.stub.StubDatabase;
import matrix.util.MatrixException;

/**
 * A query of the stand-in database over its businessobjects.
 */
public class QueryParams extends QueryParamsBase<QueryParams>
{
    public static QueryParams getParams()
    {
        return new QueryParams();
    }

    public QueryIterator exec(Context context) throws MatrixException
    {
        return new QueryIterator(StubDatabase.get().query(context, "businessobject", this.typePattern, this.vaultPattern,
                                                this.whereExpression, this.selects));
    }
}
