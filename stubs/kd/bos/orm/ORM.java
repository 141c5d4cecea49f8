// Plain stand-in of the platform's ORM: queries selected columns of stored objects into a DataSet.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** Columns `a`, or `a.b as c` read through the object referenced by a. */
    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : DataStore.find(entity, filters, orderBy)) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String field : selectFields.split(",")) {
                String[] parts = field.trim().split("(?i)\\s+as\\s+");
                Object v = obj;
                for (String name : parts[0].split("\\.")) {
                    v = v == null ? null : ((DynamicObject) v).get(name);
                }
                row.put(parts[parts.length - 1], v);
            }
            rows.add(row);
        }
        return new DataSet(rows);
    }
}
