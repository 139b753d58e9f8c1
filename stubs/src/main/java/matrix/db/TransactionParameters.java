// Stand-in for the ENOVIA database client (matrix.db): see matrix.db.stub.StubDatabase.
package matrix.db;

import matrix.util.MatrixException;

/**
 * The parameters of a transaction; the stand-in applies changes at once, so a transaction only brackets the work.
 */
public class TransactionParameters
{
    private boolean update;

    public static TransactionParameters getParams()
    {
        return new TransactionParameters();
    }

    /**
     * This flag and historyOff are ignored here; ENOVIA honours both.
     */
    public TransactionParameters setTriggerOff(boolean triggerOff)
    {
        return this;
    }

    public TransactionParameters setUpdate(boolean update)
    {
        this.update = update;
        return this;
    }

    public TransactionParameters setHistoryOff(boolean historyOff)
    {
        return this;
    }

    public SelfClosingTransaction start(Context context) throws MatrixException
    {
        context.start(this.update);
        return new SelfClosingTransaction();
    }

    /**
     * A started transaction, ended by close().
     */
    public static class SelfClosingTransaction implements AutoCloseable
    {
        @Override
        public void close() throws Exception
        {
            // nothing to commit
        }
    }
}
