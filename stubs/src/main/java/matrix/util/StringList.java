// Stand-in for the ENOVIA database client (matrix.util): see matrix.db.stub.StubDatabase.
package matrix.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of strings, as the database client passes selects and multi-values.
 */
public class StringList extends ArrayList<String>
{
    private static final long serialVersionUID = 1L;

    public StringList()
    {
        super();
    }

    public StringList(Collection<String> values)
    {
        super(values);
    }

    public static StringList create()
    {
        return new StringList();
    }

    public String join(String separator)
    {
        return String.join(separator, this);
    }
}
