/*
 * Tests SnapDataHelper.ChangeRowToColDataSet. It turns rows into one column per distinct value of
 * a field, with one result row per combination of the group fields. Small in-memory DataSets go
 * in, and each result is flattened into sorted text so assertions do not depend on row or column
 * order.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMetaFactory;

/** SNAP5: rows pivoted to one column per value of a field (columns come in no fixed order: read by name). */
public class SnapPivotTest {

    private static final DataType S = DataType.StringType;
    private static final DataType I = DataType.IntegerType;

    /**
     * Appends each row in the order given. Every row array must match the field names and types in
     * length and order.
     */
    private static DataSet ds(String[] fields, DataType[] types, Object[]... rows) {
        DataSetBuilder b = Algo.create("pivot").createDataSetBuilder(RowMetaFactory.createRowMeta(fields, types));
        for (Object[] row : rows) {
            b.append(row);
        }
        return b.build();
    }

    /** "group values=pivoted values" of each result row, sorted. */
    private static String pivot(DataSet ds, String group, String... columns) {
        // The TreeSet sorts the lines, so the expected string does not depend on the order of the
        // result rows.
        Set<String> rows = new TreeSet<>();
        for (Row row : ds) {
            StringBuilder text = new StringBuilder();
            for (String f : group.split(",")) {
                text.append(row.getString(f));
            }
            for (String c : columns) {
                // The first pivoted value follows "=" and later ones follow ",", so group A with
                // s_C=3 and s_D=1 prints "A=3,1". Group values are joined with no separator, so
                // "A" and "CNY" give "ACNY".
                text.append(text.indexOf("=") < 0 ? "=" : ",").append(row.get(c));
            }
            rows.add(text.toString());
        }
        return rows.toString();
    }

    @Test
    public void countsOfEachStatusBecomeColumns() {
        DataSet bills = ds(new String[]{"org", "status", "count"}, new DataType[]{S, S, I},
                new Object[]{"A", "C", 3}, new Object[]{"A", "D", 1}, new Object[]{"B", "C", 2});
        DataSet result = SnapDataHelper.ChangeRowToColDataSet(bills, "status", "org", "s_");
        // The result has three fields: org, s_C and s_D. The status and count fields do not
        // survive as columns of their own.
        assertEquals(3, result.getRowMeta().getFieldCount());
        // B has no row with status D, so its s_D column is null.
        assertEquals("[A=3,1, B=2,null]", pivot(result, "org", "s_C", "s_D"));
    }

    @Test
    public void numericValuesAndSeveralGroupFields() {
        DataSet terms = ds(new String[]{"org", "cur", "term", "count"}, new DataType[]{S, S, I, I},
                new Object[]{"A", "CNY", 1, 5}, new Object[]{"A", "USD", 1, 2}, new Object[]{"A", "CNY", 3, 4});
        assertEquals("[ACNY=5,4, AUSD=2,null]",
                pivot(SnapDataHelper.ChangeRowToColDataSet(terms, "term", "org,cur", "t"), "org,cur", "t1", "t3"));
    }
}
