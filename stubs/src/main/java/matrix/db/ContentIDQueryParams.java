// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

/**
 * A query of content ids (MIB).
 */
public class ContentIDQueryParams extends QueryParamsBase<ContentIDQueryParams>
{
    private ContentIDQueryIterator.QueryKind kind;

    public static ContentIDQueryParams getParams()
    {
        return new ContentIDQueryParams();
    }

    public ContentIDQueryParams setKind(ContentIDQueryIterator.QueryKind kind)
    {
        this.kind = kind;
        return this;
    }

    public ContentIDQueryIterator.QueryKind getKind()
    {
        return this.kind;
    }
}
