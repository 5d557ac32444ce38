package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMetaFactory;

/** SNAP5: rows pivoted to one column per value of a field (columns come in no fixed order: read by name). */
public class SnapPivotTest {

    private static DataSet ds(String[] fields, DataType[] types, Object[]... rows) {
        DataSetBuilder b = Algo.create("pivot").createDataSetBuilder(RowMetaFactory.createRowMeta(fields, types));
        for (Object[] row : rows) {
            b.append(row);
        }
        return b.build();
    }

    /** Rows by the values of the group fields, joined with "/". */
    private static Map<String, Row> byGroup(DataSet ds, String... groupFields) {
        Map<String, Row> rows = new HashMap<>();
        for (Row row : ds) {
            StringBuilder key = new StringBuilder();
            for (String f : groupFields) {
                key.append(key.length() > 0 ? "/" : "").append(row.getString(f));
            }
            rows.put(key.toString(), row);
        }
        return rows;
    }

    @Test
    public void countsOfEachStatusBecomeColumns() {
        DataSet bills = ds(new String[]{"org", "status", "count"},
                new DataType[]{DataType.StringType, DataType.StringType, DataType.IntegerType},
                new Object[]{"A", "C", 3}, new Object[]{"A", "D", 1}, new Object[]{"B", "C", 2});

        DataSet pivot = SnapDataHelper.ChangeRowToColDataSet(bills, "status", "org", "s_");
        assertEquals(new HashSet<>(Arrays.asList("org", "s_C", "s_D")), new HashSet<>(Arrays.asList(pivot.getRowMeta().getFieldNames())));
        Map<String, Row> rows = byGroup(pivot, "org");
        assertEquals(2, rows.size());
        assertEquals(Integer.valueOf(3), rows.get("A").getInteger("s_C"));
        assertEquals(Integer.valueOf(1), rows.get("A").getInteger("s_D"));
        assertEquals(Integer.valueOf(2), rows.get("B").getInteger("s_C"));
        assertNull(rows.get("B").get("s_D"));
    }

    @Test
    public void numericValuesAndSeveralGroupFields() {
        DataSet terms = ds(new String[]{"org", "cur", "term", "count"},
                new DataType[]{DataType.StringType, DataType.StringType, DataType.IntegerType, DataType.IntegerType},
                new Object[]{"A", "CNY", 1, 5}, new Object[]{"A", "USD", 1, 2}, new Object[]{"A", "CNY", 3, 4});

        Map<String, Row> rows = byGroup(SnapDataHelper.ChangeRowToColDataSet(terms, "term", "org,cur", "t"), "org", "cur");
        assertEquals(2, rows.size());
        assertEquals(Integer.valueOf(5), rows.get("A/CNY").getInteger("t1"));
        assertEquals(Integer.valueOf(4), rows.get("A/CNY").getInteger("t3"));
        assertEquals(Integer.valueOf(2), rows.get("A/USD").getInteger("t1"));
        assertNull(rows.get("A/USD").get("t3"));
    }
}
