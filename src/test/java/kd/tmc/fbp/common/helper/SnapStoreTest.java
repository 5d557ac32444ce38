/*
 * Tests storing a report DataSet as an fcs_datasnap record with SnapDataHelper.saveDataSet and
 * restoring it with createCacheDataSet. setUp stores one org and a decision-analysis version V1
 * whose query date becomes the snapshot date. Each test saves under its own form number, so
 * snapshots from different tests never share a form. Restores return a tag and a cached DataSet:
 * "snapdata" when read from the record, "cached" when an earlier restore is reused.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.service.tda.TadSysParamService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/** SNAP1, SNAP2: a report DataSet saved as snapshot and restored as a cached DataSet (one form per test). */
public class SnapStoreTest {

    /**
     * The org id shared by every test, set once in setUp.
     */
    private static long org;

    @BeforeClass
    public static void setUp() throws Exception {
        org = BaseData.save("bos_org", "number", "O1");
        // The query date of 2024-06-30 is what snapshots saved under batch V1 take as their
        // snapdate.
        BaseData.save("tda_decisanlsversion", "number", "V1", "querydate", BaseData.d("2024-06-30"));
    }

    /**
     * Registers a form with the given number and the name 资金报表, then saves two rows under it: CNY
     * 1200.50 and USD 300. Returns the form id so callers can compare it with the snapshot's
     * formid_id.
     */
    private static long save(String form, String batch) throws Exception {
        long id = BaseData.save("bos_formmeta", "number", form, "name", "资金报表");
        DataSetBuilder b = Algo.create("snap").createDataSetBuilder(RowMetaFactory.createRowMeta(
                new String[]{"currency", "amount"}, new DataType[]{DataType.StringType, DataType.BigDecimalType}));
        b.append(new Object[]{"CNY", new BigDecimal("1200.50")}).append(new Object[]{"USD", new BigDecimal("300")});
        SnapDataHelper.saveDataSet(form, org, batch, b.build(), null);
        return id;
    }

    private static DynamicObject snap(String form) {
        return BusinessDataServiceHelper.loadSingle("fcs_datasnap", new QFilter("formid.number", "=", form).toArray());
    }

    private static List<?> untag(DynamicObject snap, String tag) throws Exception {
        // Reverses the storage encoding of a snapshot field: the text is gzip-uncompressed as
        // UTF-8 and then Base64-deserialised into a list of rows.
        return (List<?>) SerializationUtils.deSerializeFromBase64(GzipUtils.uncompress(snap.getString(tag), "UTF-8"));
    }

    @Test
    public void savesDataSetAsSnapshotOfTheVersionDate() throws Exception {
        long form = save("r1", "V1");
        DynamicObject snap = snap("r1");
        assertEquals("V1", snap.getString("number"));
        // The name is "snap-" plus the form name plus today's date as yyyyMMdd.
        assertEquals("snap-资金报表-" + DateUtils.formatString(new Date(), "yyyyMMdd"), snap.getString("name"));
        assertEquals(form, snap.getLong("formid_id"));
        assertEquals(BaseData.d("2024-06-30"), snap.getDate("snapdate"));
        // Row order is kept through serialisation, so index 1 is the USD row.
        assertEquals("USD", ((Row) untag(snap, "snap_tag").get(1)).getString("currency"));
    }

    @Test
    public void withoutBatchTodaysSnapshotIsReused() throws Exception {
        save("r2", null);
        DynamicObject first = snap("r2");
        String number = first.getString("number");
        // Without a batch, the number is "Snap-" plus today's date, "000000-", and one to three
        // digits, and the snapdate is today.
        assertTrue(number, number.matches("Snap-" + DateUtils.formatString(new Date(), "yyyyMMdd") + "000000-\\d{1,3}"));
        assertEquals(DateUtils.getCurrentDate(), first.getDate("snapdate"));

        // An empty batch on the same day reuses the existing record instead of adding one. Its
        // stored rows are replaced by the empty DataSet, which the assertions below check.
        SnapDataHelper.saveDataSet("r2", org, "", DataSetHelper.createEmptyDataSet(new String[]{"a"},
                new DataType[]{DataType.StringType}), null);
        DynamicObject[] all = BusinessDataServiceHelper.load("fcs_datasnap", "id", new QFilter("formid.number", "=", "r2").toArray());
        assertEquals(1, all.length);
        assertEquals(first.getPkValue(), all[0].getPkValue());
        assertTrue(untag(all[0], "snap_tag").isEmpty());
    }

    @Test
    public void restoresSnapshotOnceThenServesTheCache() throws Exception {
        save("r3", "V1");
        // The query date matches the snapshot's 2024-06-30, so the data comes from the stored
        // record.
        Pair<String, CachedDataSet> restored = SnapDataHelper.createCacheDataSet("r3", org, "V1", BaseData.d("2024-06-30"));
        assertEquals("snapdata", restored.getLeft());
        List<Row> rows = restored.getRight().getList(0, 10);
        assertEquals(2, rows.size());
        // compareTo ignores scale, so the stored 1200.50 equals 1200.5.
        assertEquals(0, new BigDecimal("1200.5").compareTo(rows.get(0).getBigDecimal("amount")));

        // A repeat for the same form, org and item, even with a null date, returns the same cached
        // object.
        Pair<String, CachedDataSet> again = SnapDataHelper.createCacheDataSet("r3", org, "V1", null);
        assertEquals("cached", again.getLeft());
        assertSame(restored.getRight(), again.getRight());
    }

    @Test
    public void restoreLookupCacheTimeAndLoadErrors() throws Exception {
        save("r4", "V1");
        // A query date other than the snapshot's 2024-06-30 finds nothing, so the cached side is
        // null.
        assertNull(SnapDataHelper.createCacheDataSet("r4", org, "V1", BaseData.d("2024-07-01")).getRight());
        // "default" and no org: the form's latest snapshot, cached under form + item
        CachedDataSet latest = SnapDataHelper.createCacheDataSet("r4", null, "default", null).getRight();
        // The cache key is the form number followed by the item, "r4" plus "default".
        assertSame(latest, Algo.getCacheDataSet("r4default"));
        assertEquals(2, latest.getRowCount());
        // parameter cachetime in minutes, 10 when not set
        assertEquals(600_000L, SnapDataHelper.getHint("r4", org, "V1").getTimeout());
        TadSysParamService.setSysParamValue("cachetime", 30);
        assertEquals(1_800_000, SnapDataHelper.getSnapCacheTime());

        DynamicObject snap = snap("r4");
        // The tag is overwritten with text that is not gzip data. The next restore must surface
        // the gzip error as a KDBizException.
        snap.set("snap_tag", "bm90emlw");
        SaveServiceHelper.save(new DynamicObject[]{snap});
        try {
            SnapDataHelper.createCacheDataSet("r4", org, "V1", null);
            fail();
        } catch (KDBizException e) {
            assertEquals("Not in GZIP format", e.getMessage());
        }
    }
}
