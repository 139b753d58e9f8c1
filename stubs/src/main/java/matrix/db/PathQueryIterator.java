// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

/**
 * The results of a PathQueryParams query.
 */
public class PathQueryIterator implements AutoCloseable
{
    private final Iterator<Map<String, List<String>>> results;

    PathQueryIterator(List<Map<String, List<String>>> results)
    {
        this.results = results.iterator();
    }

    public boolean hasNext()
    {
        return this.results.hasNext();
    }

    public PathWithSelect next()
    {
        return new PathWithSelect(this.results.next());
    }

    @Override
    public void close() throws MatrixException
    {
        // nothing held
    }
}
