// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.util.StringList;

/**
 * The selected values of one path; keys and values are parallel lists.
 */
public class PathWithSelect extends ObjectWithSelect
{
    public PathWithSelect(Map<String, List<String>> data)
    {
        super(data);
    }

    public StringList getSelectValues()
    {
        List<String> values = new ArrayList<>();
        for (String key : getSelectKeys())
        {
            values.add(getSelectData(key));
        }
        return new StringList(values);
    }
}
