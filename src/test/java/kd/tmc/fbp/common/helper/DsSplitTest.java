/*
 * Exercises DataSetHelper's split, copy and empty-set creation against a small in-memory DataSet
 * of four deals built by deals(). splitByFilter takes one filter expression per part and resolves
 * the names in each expression from a parameter map. When its last flag is true, it appends one
 * more part for rows that no filter matched. copy returns separate DataSets, each of which can be
 * read or closed on its own. The helpers billnos and total read a DataSet by iterating it, and
 * deals() is called anew for every use, so no test reads one DataSet twice.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.tmc.fbp.common.util.DateUtils;

public class DsSplitTest {

    /**
     * B4 has a null bizdate, so the date filter cannot match it, and org 2 is not in orgIds; it
     * therefore lands only in the leftover part.
     */
    private static DataSet deals() {
        RowMeta meta = RowMetaFactory.createRowMeta(new String[]{"billno", "orgid", "amount", "bizdate"},
                new DataType[]{DataType.StringType, DataType.LongType, DataType.BigDecimalType, DataType.DateType});
        DataSetBuilder builder = Algo.create("DsSplitTest").createDataSetBuilder(meta);
        builder.append(new Object[]{"B1", 1L, new BigDecimal("100.50"), DateUtils.stringToDate("2024-01-10", "yyyy-MM-dd")});
        builder.append(new Object[]{"B2", 2L, new BigDecimal("200"), DateUtils.stringToDate("2024-02-10", "yyyy-MM-dd")});
        builder.append(new Object[]{"B3", 3L, new BigDecimal("150"), DateUtils.stringToDate("2024-03-10", "yyyy-MM-dd")});
        builder.append(new Object[]{"B4", 2L, new BigDecimal("80"), null});
        return builder.build();
    }

    /**
     * Joins the billno values in iteration order, putting a comma before every value but the
     * first, e.g. "B1,B3".
     */
    private static String billnos(DataSet ds) {
        StringBuilder sb = new StringBuilder();
        for (Row row : ds) {
            sb.append(sb.length() > 0 ? "," : "").append(row.getString("billno"));
        }
        return sb.toString();
    }

    /**
     * Sums amount from zero; for deals() this is 100.50 + 200 + 150 + 80 = 530.50.
     */
    private static BigDecimal total(DataSet ds) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Row row : ds) {
            sum = sum.add(row.getBigDecimal("amount"));
        }
        return sum;
    }

    @Test
    public void splitsCopiesAndCreatesEmptyDataSets() {
        Map<String, Object> params = new HashMap<>();
        params.put("orgIds", Arrays.asList(1L, 3L));
        params.put("dateParam", DateUtils.stringToDate("2024-02-01", "yyyy-MM-dd"));
        // A row can fall into several parts. B1 is org 1 but dated before the cutoff, so it is in
        // part 0 only. B2 is org 2, later-dated and 200, so it is in part 1 only. B3 (org 3,
        // later, 150) matches both filters. B4 matches neither, and the true flag puts it in part
        // 2.
        DataSet[] parts = DataSetHelper.splitByFilter(deals(),
                new String[]{"orgid in orgIds", "bizdate > dateParam and amount >= 100"}, params, true);
        assertEquals(3, parts.length);
        assertEquals("B1,B3", billnos(parts[0]));
        assertEquals("B2,B3", billnos(parts[1]));
        assertEquals("B4", billnos(parts[2]));

        DataSet[] copies = DataSetHelper.copy(deals(), 3);
        assertEquals(3, copies.length);
        // Closing one copy must leave the others readable, which the totals below check.
        copies[0].close();
        // compareTo is used because BigDecimal.equals would also compare scale.
        assertEquals(0, new BigDecimal("530.50").compareTo(total(copies[1])));
        assertEquals(0, new BigDecimal("530.50").compareTo(total(copies[2])));
        // Without a count, copy returns two DataSets.
        assertEquals(2, DataSetHelper.copy(deals()).length);

        RowMeta meta = deals().getRowMeta();
        DataSet empty = DataSetHelper.createEmptyDataSet(meta);
        assertTrue(empty.isEmpty());
        assertArrayEquals(meta.getFieldNames(), empty.getRowMeta().getFieldNames());
        assertArrayEquals(meta.getDataTypes(), empty.getRowMeta().getDataTypes());
    }

    @Test
    public void rejectsOneCopyAndClosedDataSetsAndCanDropOtherRows() {
        try {
            DataSetHelper.copy(deals(), 1);
            fail();
        } catch (IllegalArgumentException expected) {
            // at least two copies
        }
        DataSet closed = deals();
        closed.close();
        try {
            DataSetHelper.splitByFilter(closed, new String[]{"true"}, new HashMap<>(), false);
            fail();
        } catch (AlgoException expected) {
            // a closed DataSet cannot be split
        }
        // With the leftover flag false, only the filter parts come back. amount < 150 keeps B1
        // (100.50) and B4 (80), and drops B3 because 150 is not below 150.
        DataSet[] parts = DataSetHelper.splitByFilter(deals(), new String[]{"amount < maxAmount"},
                java.util.Collections.singletonMap("maxAmount", new BigDecimal("150")), false);
        assertEquals(1, parts.length);
        assertEquals("B1,B4", billnos(parts[0]));
    }
}
