// Stand-in for the ENOVIA database client (com.matrixone.jdl): see matrix.db.stub.StubDatabase.
package com.matrixone.jdl;

/**
 * One loaded value: indexes into the strings table, and whether it is a date/time (type 4).
 */
public class bosSelectValueSt
{
    public int nameIndex;
    public int valueIndex;
    public int type;
    public long timeValue;
}
