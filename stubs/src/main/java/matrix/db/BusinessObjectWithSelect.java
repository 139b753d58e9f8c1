// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

import java.util.List;
import java.util.Map;

/**
 * The selected values of one businessobject returned by a query.
 */
public class BusinessObjectWithSelect extends ObjectWithSelect
{
    public BusinessObjectWithSelect(Map<String, List<String>> data)
    {
        super(data);
    }
}
