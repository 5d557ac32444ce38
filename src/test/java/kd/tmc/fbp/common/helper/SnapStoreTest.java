package kd.tmc.fbp.common.helper;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.algo.*;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.service.tda.TadSysParamService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/** SNAP1, SNAP2: a report DataSet saved as snapshot and restored as a cached DataSet (each test has its own form). */
public class SnapStoreTest {

    private static long org;

    static class Col extends AbstractReportColumn {
        String key = "amount";
    }

    @BeforeClass
    public static void setUp() throws Exception {
        org = BaseData.save("bos_org", "number", "O1");
        BaseData.save("tda_decisanlsversion", "number", "V1", "querydate", BaseData.d("2024-06-30"));
        RequestContext.get().setUserId("7");
    }

    private static long save(String form, String batch, List<Col> cols) throws Exception {
        long id = BaseData.save("bos_formmeta", "number", form, "name", "资金报表");
        DataSetBuilder b = Algo.create("snap").createDataSetBuilder(RowMetaFactory.createRowMeta(
                new String[]{"currency", "amount"}, new DataType[]{DataType.StringType, DataType.BigDecimalType}));
        b.append(new Object[]{"CNY", new BigDecimal("1200.50")}).append(new Object[]{"USD", new BigDecimal("300")});
        SnapDataHelper.saveDataSet(form, org, batch, b.build(), (List) cols);
        return id;
    }

    private static DynamicObject[] snaps(String form) {
        return BusinessDataServiceHelper.load("fcs_datasnap", "id", new QFilter("formid.number", "=", form).toArray());
    }

    private static Object untag(DynamicObject snap, String tag) throws Exception {
        return SerializationUtils.deSerializeFromBase64(GzipUtils.uncompress(snap.getString(tag), "UTF-8"));
    }

    @Test
    public void savesDataSetAsSnapshotOfTheVersionDate() throws Exception {
        long form = save("fcs_rpt1", "V1", null);
        DynamicObject snap = snaps("fcs_rpt1")[0];
        assertEquals("V1", snap.getString("number"));
        assertEquals("snap-资金报表-" + DateUtils.formatString(new Date(), "yyyyMMdd"), snap.getString("name"));
        assertEquals(form, snap.getLong("formid_id"));
        assertEquals(BaseData.d("2024-06-30"), snap.getDate("snapdate"));
        List<?> rows = (List<?>) untag(snap, "snap_tag");
        assertEquals(2, rows.size());
        assertEquals("USD", ((Row) rows.get(1)).getString("currency"));
    }

    @Test
    public void withoutBatchTodaysSnapshotIsReusedAndColumnsKept() throws Exception {
        save("fcs_rpt2", null, null);
        DynamicObject first = snaps("fcs_rpt2")[0];
        String number = first.getString("number");
        assertTrue(number, number.matches("Snap-" + DateUtils.formatString(new Date(), "yyyyMMdd") + "000000-\\d{1,3}"));
        assertEquals(DateUtils.getCurrentDate(), first.getDate("snapdate"));

        SnapDataHelper.saveDataSet("fcs_rpt2", org, "", DataSetHelper.createEmptyDataSet(new String[]{"a"},
                new DataType[]{DataType.StringType}), Collections.singletonList(new Col()));
        DynamicObject[] all = snaps("fcs_rpt2");
        assertEquals(1, all.length);
        assertEquals(first.getPkValue(), all[0].getPkValue());
        assertEquals("amount", ((Col) ((List<?>) untag(all[0], "columns_tag")).get(0)).key);
    }

    @Test
    public void restoresSnapshotOnceThenServesTheCache() throws Exception {
        save("fcs_rpt3", "V1", null);
        Pair<String, CachedDataSet> restored = SnapDataHelper.createCacheDataSet("fcs_rpt3", org, "V1", BaseData.d("2024-06-30"));
        assertEquals("snapdata", restored.getLeft());
        List<Row> rows = restored.getRight().getList(0, 10);
        assertEquals("CNY", rows.get(0).getString("currency"));
        assertEquals(0, new BigDecimal("1200.5").compareTo(rows.get(0).getBigDecimal("amount")));
        assertEquals(2, rows.size());

        Pair<String, CachedDataSet> again = SnapDataHelper.createCacheDataSet("fcs_rpt3", org, "V1", BaseData.d("2024-06-30"));
        assertEquals("cached", again.getLeft());
        assertSame(restored.getRight(), again.getRight());
    }

    @Test
    public void restoreKeysLookupCacheTimeAndLoadErrors() throws Exception {
        save("fcs_rpt4", "V1", null);
        assertNull(SnapDataHelper.createCacheDataSet("fcs_rpt4", org, "V1", BaseData.d("2024-07-01")).getRight());
        // "default" and no org: the form's latest snapshot, cached under form + item
        CachedDataSet latest = SnapDataHelper.createCacheDataSet("fcs_rpt4", null, "default", null).getRight();
        assertEquals(2, latest.getRowCount());
        assertSame(latest, Algo.getCacheDataSet("fcs_rpt4default"));

        // cache time: parameter cachetime in minutes, 10 minutes when not set
        CacheHint hint = SnapDataHelper.getHint("fcs_rpt4", org, "V1");
        assertEquals("fcs_rpt4" + org + "V1", hint.getCacheId());
        assertEquals(600_000L, hint.getTimeout());
        TadSysParamService.setSysParamValue("cachetime", 30);
        assertEquals(1_800_000, SnapDataHelper.getSnapCacheTime());

        // a snapshot that cannot be read reports the read error, not the cache miss
        DynamicObject snap = BusinessDataServiceHelper.loadSingle(snaps("fcs_rpt4")[0].getPkValue(), "fcs_datasnap");
        snap.set("snap_tag", "bm90emlw");
        SaveServiceHelper.save(new DynamicObject[]{snap});
        try {
            SnapDataHelper.createCacheDataSet("fcs_rpt4", org, "V1", null);
            fail();
        } catch (KDBizException e) {
            assertEquals("Not in GZIP format", e.getMessage());
        }
    }
}
