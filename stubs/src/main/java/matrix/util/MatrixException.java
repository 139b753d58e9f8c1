// Stand-in for the ENOVIA database client (matrix.util): see matrix.db.stub.StubDatabase.
package matrix.util;

/**
 * The checked error of the database client; callers test its message text.
 */
public class MatrixException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MatrixException(String message)
    {
        super(message);
    }
}
