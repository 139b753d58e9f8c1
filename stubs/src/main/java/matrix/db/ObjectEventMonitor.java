// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

import java.util.Set;

import matrix.db.stub.StubDatabase;
import matrix.util.MatrixException;

/**
 * Serves and purges the events of an event monitor of the context's tenant.
 */
public final class ObjectEventMonitor
{
    private ObjectEventMonitor()
    {
    }

    /**
     * Receives the events of a monitor, chunk by chunk.
     */
    public interface objectEventProcessor
    {
        void done(Context context);

        /**
         * @return false to stop
         */
        boolean processChunk(Context context, ObjectEventList events);

        /**
         * @return true to purge the served events once all are processed
         */
        boolean purgeAll();
    }

    /**
     * Hands the pending events, in order, to the processor in chunks of pageSize, with the selects asked for on
     * business objects and connections, then calls done().
     */
    public static void processObjectEvents(Context context, String monitorName, String pattern, int[] counts,
                                           int[] batchSizes, String[] boSelects, String[] coSelects,
                                           boolean flag1, boolean flag2, boolean flag3, int pageSize,
                                           objectEventProcessor processor) throws MatrixException
    {
        StubDatabase.get().processEvents(context, monitorName, boSelects, coSelects, pageSize, processor);
    }

    public static void purge(Context context, String monitorName, Set<String> transactionIds) throws MatrixException
    {
        StubDatabase.get().purgeEvents(context, monitorName, transactionIds);
    }
}
