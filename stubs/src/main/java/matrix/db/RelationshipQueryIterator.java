// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

/**
 * The results of a RelationshipQueryParams query.
 */
public class RelationshipQueryIterator implements AutoCloseable
{
    private final Iterator<Map<String, List<String>>> results;

    RelationshipQueryIterator(List<Map<String, List<String>>> results)
    {
        this.results = results.iterator();
    }

    public boolean hasNext()
    {
        return this.results.hasNext();
    }

    public RelationshipWithSelect next()
    {
        return new RelationshipWithSelect(this.results.next());
    }

    @Override
    public void close() throws MatrixException
    {
        // nothing held
    }
}
