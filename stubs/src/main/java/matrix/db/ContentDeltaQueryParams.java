// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

/**
 * A query of content changes between branch iterations (MIB).
 */
public class ContentDeltaQueryParams extends QueryParamsBase<ContentDeltaQueryParams>
{
    private String module;
    private String branch;
    private String fromIteration;
    private String toIteration;
    private ContentDeltaQueryIterator.QueryKind queryKind;

    public static ContentDeltaQueryParams getParams()
    {
        return new ContentDeltaQueryParams();
    }

    public ContentDeltaQueryParams setModule(String module)
    {
        this.module = module;
        return this;
    }

    public String getModule()
    {
        return this.module;
    }

    public ContentDeltaQueryParams setBranch(String branch)
    {
        this.branch = branch;
        return this;
    }

    public String getBranch()
    {
        return this.branch;
    }

    public ContentDeltaQueryParams setFromIteration(String fromIteration)
    {
        this.fromIteration = fromIteration;
        return this;
    }

    public String getFromIteration()
    {
        return this.fromIteration;
    }

    public ContentDeltaQueryParams setToIteration(String toIteration)
    {
        this.toIteration = toIteration;
        return this;
    }

    public String getToIteration()
    {
        return this.toIteration;
    }

    public ContentDeltaQueryParams setQueryKind(ContentDeltaQueryIterator.QueryKind queryKind)
    {
        this.queryKind = queryKind;
        return this;
    }

    public ContentDeltaQueryIterator.QueryKind getQueryKind()
    {
        return this.queryKind;
    }
}
