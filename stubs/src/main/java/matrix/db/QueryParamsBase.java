// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

import matrix.util.StringList;

/**
 * The parameters common to the queries: patterns, where clause, selects and page size.
 */
public abstract class QueryParamsBase<T extends QueryParamsBase<T>>
{
    /**
     * The scope of a query.
     */
    public enum QueryScope
    {
        ALL, TENANT_ONLY
    }

    protected int pageSize = 1000;
    protected boolean substitute;
    protected StringList selects = new StringList();
    protected QueryScope queryScope = QueryScope.ALL;
    protected String whereExpression = "";
    protected String typePattern = "*";
    protected String vaultPattern = "*";

    @SuppressWarnings("unchecked")
    private T self()
    {
        return (T) this;
    }

    public T setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
        return self();
    }

    public T setSubstitute(boolean substitute)
    {
        this.substitute = substitute;
        return self();
    }

    public T setSelectStatements(StringList selects)
    {
        this.selects = selects == null ? new StringList() : selects;
        return self();
    }

    public T setQueryScope(QueryScope queryScope)
    {
        this.queryScope = queryScope;
        return self();
    }

    public T setWhereExpression(String whereExpression)
    {
        this.whereExpression = whereExpression == null ? "" : whereExpression;
        return self();
    }

    public T setTypePattern(String typePattern)
    {
        this.typePattern = typePattern == null ? "*" : typePattern;
        return self();
    }

    public T setVaultPattern(String vaultPattern)
    {
        this.vaultPattern = vaultPattern == null ? "*" : vaultPattern;
        return self();
    }
}
