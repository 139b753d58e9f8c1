// Stand-in for the ENOVIA database client (matrix.util): see matrix.db.stub.StubDatabase.
package matrix.util;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;

/**
 * An MQL command with bound arguments and selects; the JSON select form is run by the caller.
 */
public class MQLExecWithBindParams
{
    private String cmd;
    private String[] args = new String[0];
    private String[] selects = new String[0];
    private boolean historyOff;
    private boolean triggerOff;

    public static MQLExecWithBindParams getParams()
    {
        return new MQLExecWithBindParams();
    }

    public MQLExecWithBindParams useStreaming(boolean streaming)
    {
        return this;
    }

    public MQLExecWithBindParams setCmd(String cmd)
    {
        this.cmd = cmd;
        return this;
    }

    public String getCmd()
    {
        return this.cmd;
    }

    public MQLExecWithBindParams setArgs(String[] args)
    {
        this.args = args == null ? new String[0] : args;
        return this;
    }

    public String[] getArgs()
    {
        return this.args;
    }

    public MQLExecWithBindParams setSelects(String[] selects)
    {
        this.selects = selects == null ? new String[0] : selects;
        return this;
    }

    public MQLExecWithBindParams setSelects(StringList selects)
    {
        return setSelects(selects.toArray(new String[0]));
    }

    /**
     * @return the selects as MQL text, each one double-quoted
     */
    public String getSelectSpec()
    {
        return Stream.of(this.selects).map(s -> "\"" + s + "\"").collect(Collectors.joining(" "));
    }

    public MQLExecWithBindParams setHistoryOff(boolean historyOff)
    {
        this.historyOff = historyOff;
        return this;
    }

    public boolean isHistoryOff()
    {
        return this.historyOff;
    }

    public MQLExecWithBindParams setTriggerOff(boolean triggerOff)
    {
        this.triggerOff = triggerOff;
        return this;
    }

    public boolean isTriggerOff()
    {
        return this.triggerOff;
    }

    /**
     * Content commands (MIB) are not served by the stand-in.
     */
    @SuppressWarnings("rawtypes")
    public List<Map> execList(Context context) throws MatrixException
    {
        throw new MatrixException("'" + this.cmd + "': content commands (MIB) are not supported by the ENOVIA stand-in");
    }
}
