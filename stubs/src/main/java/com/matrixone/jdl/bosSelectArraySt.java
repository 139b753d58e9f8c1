// Stand-in for the ENOVIA database client (com.matrixone.jdl): see matrix.db.stub.StubDatabase.
package com.matrixone.jdl;

/**
 * The loaded values of one object.
 */
public class bosSelectArraySt
{
    public bosSelectValueSt[] array;
}
