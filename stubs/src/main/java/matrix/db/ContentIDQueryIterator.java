// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

import matrix.util.MatrixException;

/**
 * Content id queries (MIB) are not served by the stand-in: creating one fails.
 */
public class ContentIDQueryIterator implements AutoCloseable
{
    /**
     * The kinds of content.
     */
    public enum QueryKind
    {
        bocontent, rocontent, pathcontent
    }

    public ContentIDQueryIterator(Context context, ContentIDQueryParams params) throws MatrixException
    {
        throw new MatrixException("content id queries (MIB) are not supported by the ENOVIA stand-in");
    }

    public boolean hasNext()
    {
        return false;
    }

    public ContentID next()
    {
        throw new java.util.NoSuchElementException();
    }

    @Override
    public void close() throws MatrixException
    {
        // nothing held
    }
}
