// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

import java.util.ArrayList;

/**
 * One chunk of events handed to an event processor.
 */
public class ObjectEventList extends ArrayList<ObjectEvent>
{
    private static final long serialVersionUID = 1L;
}
