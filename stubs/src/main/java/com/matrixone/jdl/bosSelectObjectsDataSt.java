// Stand-in for the ENOVIA database client (com.matrixone.jdl): see matrix.db.stub.StubDatabase.
package com.matrixone.jdl;

/**
 * The result of a load: an error message, or one value array per requested object over a shared strings table.
 */
public class bosSelectObjectsDataSt
{
    public String errmsg;
    public Objects objects = new Objects();

    /**
     * The loaded objects.
     */
    public static class Objects
    {
        public bosSelectArraySt[] list = new bosSelectArraySt[0];
        public String[] strings = new String[0];
    }
}
