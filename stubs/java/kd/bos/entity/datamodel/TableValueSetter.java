// Stand-in of the host platform's batch row values. Fields are added row by row; adding a field that the
// current row already holds starts the next row, and a field left out of a row keeps its default there.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public void addField(String field, Object value) {
        if (rows.isEmpty() || rows.get(rows.size() - 1).containsKey(field)) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(rows.size() - 1).put(field, value);
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
