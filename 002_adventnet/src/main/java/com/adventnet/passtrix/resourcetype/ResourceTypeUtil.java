package com.adventnet.passtrix.resourcetype;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The resource types (Ptrx_ResourceSystem), each in one category: os, cisco, database, network,
 * cloud or other.
 */
public class ResourceTypeUtil {
    /** The names of the resource types of each category; every category is present. */
    public static Map<String, List<String>> getCategorisedResourceTypes() throws Exception {
        Map<String, List<String>> types = new LinkedHashMap<>();
        for (String category : new String[]{"os", "cisco", "database", "network", "cloud", "other"}) {
            types.put(category, new ArrayList<>());
        }
        Iterator it = PersistenceHandler.getTable("Ptrx_ResourceSystem").getRows("Ptrx_ResourceSystem");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            types.get(row.get("CATEGORY")).add((String) row.get("OPERATINGSYSTEM"));
        }
        return types;
    }
}
