// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

import matrix.util.MatrixException;

/**
 * Content change queries (MIB) are not served by the stand-in: creating one fails.
 */
public class ContentDeltaQueryIterator implements AutoCloseable
{
    /**
     * The kinds of content.
     */
    public enum QueryKind
    {
        bocontent, rocontent, pathcontent
    }

    public ContentDeltaQueryIterator(Context context, ContentDeltaQueryParams params, String module, String branch,
                                     String fromIteration, String toIteration) throws MatrixException
    {
        throw new MatrixException("content delta queries (MIB) are not supported by the ENOVIA stand-in");
    }

    public boolean hasNext()
    {
        return false;
    }

    public ContentDelta next()
    {
        throw new java.util.NoSuchElementException();
    }

    @Override
    public void close() throws MatrixException
    {
        // nothing held
    }
}
