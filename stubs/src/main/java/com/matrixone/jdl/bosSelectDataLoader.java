// Stand-in for the ENOVIA database client (com.matrixone.jdl): see matrix.db.stub.StubDatabase.
package com.matrixone.jdl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import matrix.db.Context;
import matrix.db.stub.StubDatabase;

/**
 * Loads business objects or connections by id with the selects it was initialized with.
 */
public class bosSelectDataLoader
{
    private final Context context;
    private boolean businessObjects;
    private final List<bosSelectableMapSt> maps = new ArrayList<>();

    public bosSelectDataLoader(Context context)
    {
        this.context = context;
    }

    public void init(boolean isBusinessObject, bosSelectableMapSt[] selectableMaps, boolean flag)
    {
        this.businessObjects = isBusinessObject;
        this.maps.clear();
        this.maps.addAll(List.of(selectableMaps));
    }

    /**
     * @param idTypePairs id0, type0, id1, type1, ...
     */
    public bosSelectObjectsDataSt load(String[] idTypePairs)
    {
        return StubDatabase.get().loadByIds(this.context, this.businessObjects, idTypePairs, this::selectsFor);
    }

    private Set<String> selectsFor(String type)
    {
        Set<String> selects = new LinkedHashSet<>();
        for (bosSelectableMapSt map : this.maps)
        {
            for (String t : map.types)
            {
                if (t.isEmpty() || t.equals(type))
                {
                    selects.addAll(List.of(map.selectables));
                    break;
                }
            }
        }
        return selects;
    }
}
