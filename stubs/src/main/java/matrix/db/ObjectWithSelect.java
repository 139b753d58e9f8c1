// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import matrix.util.StringList;

/**
 * The selected values of one object, keyed by the expanded select name.
 */
public class ObjectWithSelect
{
    private final Map<String, List<String>> data;

    public ObjectWithSelect(Map<String, List<String>> data)
    {
        this.data = new LinkedHashMap<>(data);
    }

    /**
     * @return the value (several are joined with BEL), empty if the select has none
     */
    public String getSelectData(String select)
    {
        List<String> values = this.data.get(select);
        return values == null ? "" : String.join("\u0007", values);
    }

    public StringList getSelectDataList(String select)
    {
        List<String> values = this.data.get(select);
        return values == null ? new StringList() : new StringList(values);
    }

    public Vector<String> getSelectKeys()
    {
        return new Vector<>(this.data.keySet());
    }
}
