// Stand-in for the ENOVIA database client (matrix.util): see matrix.db.stub.StubDatabase.
package matrix.util;

import matrix.db.Context;
import matrix.db.stub.StubDatabase;

/**
 * One MQL command with its $n arguments, run against the stand-in database.
 */
public class MQLExecParams
{
    private String cmd;
    private String[] args = new String[0];

    public static MQLExecParams getParams()
    {
        return new MQLExecParams();
    }

    public MQLExecParams setCmd(String cmd)
    {
        this.cmd = cmd;
        return this;
    }

    public MQLExecParams setArgs(String[] args)
    {
        this.args = args == null ? new String[0] : args;
        return this;
    }

    public MQLExecParams setHistoryOff(boolean historyOff)
    {
        return this;
    }

    public MQLExecParams setTriggerOff(boolean triggerOff)
    {
        return this;
    }

    public MQLExecParams useStreaming(boolean streaming)
    {
        return this;
    }

    public String exec(Context context) throws MatrixException
    {
        return StubDatabase.get().mql(context, this.cmd, this.args);
    }
}
