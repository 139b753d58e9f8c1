// Stand-in for the ENOVIA database client (com.dassault_systemes.enovia.db): see matrix.db.stub.StubDatabase.
package com.dassault_systemes.enovia.db;

import java.nio.charset.Charset;

import matrix.db.Context;
import matrix.db.stub.StubDatabase;
import matrix.util.MatrixException;

/**
 * Runs an MQL command in process and hands its output to a callback.
 */
public final class MQLResultStream
{
    private MQLResultStream()
    {
    }

    /**
     * Receives the output, in one or more chunks.
     */
    @FunctionalInterface
    public interface Callback
    {
        /**
         * @return false to stop
         */
        boolean onData(Context context, byte[] data);
    }

    public static void runCommand(Context context, Callback callback, boolean historyOff, boolean triggerOff,
                                  String cmd, String... args) throws MatrixException
    {
        String output = StubDatabase.get().mql(context, cmd, args == null ? new String[0] : args);
        callback.onData(context, output.getBytes(Charset.defaultCharset()));
    }
}
