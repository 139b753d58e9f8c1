// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

import matrix.db.stub.StubDatabase;
import matrix.util.MatrixException;

/**
 * A query of the stand-in database over its connections.
 */
public class RelationshipQueryParams extends QueryParamsBase<RelationshipQueryParams>
{
    public static RelationshipQueryParams getParams()
    {
        return new RelationshipQueryParams();
    }

    public RelationshipQueryIterator exec(Context context) throws MatrixException
    {
        return new RelationshipQueryIterator(StubDatabase.get().query(context, "connection", this.typePattern, this.vaultPattern,
                                                this.whereExpression, this.selects));
    }
}
