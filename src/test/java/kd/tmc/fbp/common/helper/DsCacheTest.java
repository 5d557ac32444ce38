/*
 * Checks DataSetCacheManagerHelper: a DataSet put under a key is read back with its field names
 * and rows intact. When the system parameter cachemaxdatasize is too low, the set is not stored
 * and its key is marked as uncached for the batch named in ThreadCache. The parameter is global,
 * so the second test sets it to null again right after its puts.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMetaFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.service.tda.TadSysParamService;

/** DS2: a DataSet kept in the distributed cache and read back; too large ones are marked per batch instead. */
public class DsCacheTest {

    /**
     * Builds rows A1..An whose balance is i * 100.
     */
    private static DataSet balances(int rows) {
        DataSetBuilder b = Algo.create("ds").createDataSetBuilder(RowMetaFactory.createRowMeta(
                new String[]{"acct", "balance"}, new DataType[]{DataType.StringType, DataType.BigDecimalType}));
        for (int i = 1; i <= rows; i++) {
            b.append(new Object[]{"A" + i, new BigDecimal(i * 100)});
        }
        return b.build();
    }

    @Test
    public void dataSetReadBackFromCache() throws Exception {
        DataSetCacheManagerHelper.putDataSetToCache("bal", balances(3), 60);

        DataSet ds = DataSetCacheManagerHelper.getDataSetFromCache("read", "bal");
        assertArrayEquals(new String[]{"acct", "balance"}, ds.getRowMeta().getFieldNames());
        String rows = "";
        for (Row row : ds) {
            rows += row.getString("acct") + "=" + row.getBigDecimal("balance").intValue() + ";";
        }
        assertEquals("A1=100;A2=200;A3=300;", rows);
        // A key whose set was stored is not marked as uncached.
        assertFalse(DataSetCacheManagerHelper.isNoCache("bal"));
    }

    @Test
    public void tooLargeMarkedForItsBatchAndRemovedKeysGone() throws Exception {
        // With the limit at 2, the two-row set is expected to be refused and the one-row set to be
        // stored.
        TadSysParamService.setSysParamValue("cachemaxdatasize", 2);
        // The batch is read from the ThreadCache key "bathno", spelled as it stands.
        ThreadCache.put("bathno", "B1");
        DataSetCacheManagerHelper.putDataSetToCache("big", balances(2), 60);
        DataSetCacheManagerHelper.putDataSetToCache("small", balances(1), 60);
        // Only the puts above see the lowered limit; resetting it keeps it from reaching other
        // tests.
        TadSysParamService.setSysParamValue("cachemaxdatasize", null);
        assertNull(DataSetCacheManagerHelper.getDataSetFromCache("read", "big"));
        assertTrue(DataSetCacheManagerHelper.isNoCache("big"));
        // The mark belongs to batch B1, so under B2 the same key is no longer marked.
        ThreadCache.put("bathno", "B2");
        assertFalse(DataSetCacheManagerHelper.isNoCache("big"));

        assertEquals("A1", DataSetCacheManagerHelper.getDataSetFromCache("read", "small").next().getString("acct"));
        // remove takes an array of keys; afterwards the key reads back as null.
        DataSetCacheManagerHelper.remove(new String[]{"small"});
        assertNull(DataSetCacheManagerHelper.getDataSetFromCache("read", "small"));
    }
}
