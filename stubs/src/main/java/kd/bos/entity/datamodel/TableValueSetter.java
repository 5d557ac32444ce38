// Stand-in for the platform's kd.bos.entity.datamodel.TableValueSetter: entry rows given column by column.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final Map<String, List<Object>> columns = new LinkedHashMap<>();

    /** Appends the values to the field's column: the n-th value of a field goes to the n-th new row. */
    public void addField(String fieldKey, Object... values) {
        columns.computeIfAbsent(fieldKey, k -> new ArrayList<>()).addAll(Arrays.asList(values));
    }

    public int getCount() {
        int count = 0;
        for (List<Object> values : columns.values()) {
            count = Math.max(count, values.size());
        }
        return count;
    }

    public Map<String, List<Object>> getColumns() {
        return columns;
    }
}
