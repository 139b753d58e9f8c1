// Stand-in for the ENOVIA database client (com.matrixone.jdl): see matrix.db.stub.StubDatabase.
package com.matrixone.jdl;

/**
 * Which selects to load for which types ({""} for every type).
 */
public class bosSelectableMapSt
{
    public final String[] types;
    public final String[] selectables;

    public bosSelectableMapSt(String[] types, String[] selectables)
    {
        this.types = types;
        this.selectables = selectables;
    }
}
