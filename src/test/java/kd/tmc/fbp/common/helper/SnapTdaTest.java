package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.IPageCache;
import kd.bos.mq.MQFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.bean.TdaLog;
import kd.tmc.fbp.common.util.DateUtils;

/** SNAP6, SNAP7: the decision-analysis page, its active version, and logs sent to MQ. */
public class SnapTdaTest {

    private static long view;

    @BeforeClass
    public static void setUp() throws Exception {
        view = BaseData.save("fbd_companysysviewsch", "number", "V01", "name", "资金视图");
        Date day = BaseData.d("2024-06-30");
        BaseData.save("tda_decisanlsversion", "number", "DA0", "orgview", view, "querydate", day, "versionstate", "active",
                "enable", true, "isupdate", true);
        BaseData.save("tda_decisanlsversion", "number", "DA1", "orgview", view, "querydate", day, "versionstate", "active",
                "enable", true, "isupdate", false);
        RequestContext.get().setUserId("7");
    }

    /** A decision-analysis page showing the org view and date (time of day included). */
    private static BillView mainPage() throws Exception {
        BillView page = BillView.create("tda_decisanlsversion");
        page.getModel().setValue("orgview", view);
        page.getModel().setValue("querydate", DateUtils.stringToDate("2024-06-30 15:30", "yyyy-MM-dd HH:mm"));
        return page;
    }

    private static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    public void childPageFindsActiveVersionOfMainPage() throws Exception {
        BillView main = mainPage();
        IPageCache cache = BillView.create("cfm_loanbill").getService(IPageCache.class);
        cache.put("mainpageid", main.getPageId());

        assertSame(main, SnapDataHelper.getParantView(cache));
        assertEquals("DA1", SnapDataHelper.getSnapVersion(SnapDataHelper.getParantView(cache), true).getString("number"));
        String number = SnapDataHelper.createDecisAnlsVersion(load("fbd_companysysviewsch", view));
        String now = DateUtils.formatString(new Date(), "yyyyMMdd");
        assertTrue(number, number.matches("DecAnls-V01-" + now + "\\d{6}-\\d{1,4}"));
    }

    @Test
    public void mainPageFromUserCacheAndMissingContext() throws Exception {
        BillView main = mainPage();
        IPageCache cache = BillView.create("cfm_loanbill").getService(IPageCache.class);
        AppCache.get("tda").put("7mainpageid", main.getPageId(), 60);
        assertSame(main, SnapDataHelper.getParantView(cache));
        assertEquals(main.getPageId(), cache.get("mainpageid"));

        RequestContext.get().setUserId("8");
        assertNull(SnapDataHelper.getParantView(BillView.create("cfm_loanbill").getService(IPageCache.class)));
        assertNull(SnapDataHelper.getParantView(null));
        RequestContext.get().setUserId("7");
        BillView noView = BillView.create("tda_decisanlsversion");
        noView.getModel().setValue("querydate", BaseData.d("2024-06-30"));
        assertNull(SnapDataHelper.getSnapVersion(noView, false));
        assertNull(SnapDataHelper.getSnapVersion(view, BaseData.d("2024-07-01")));

        long org = BaseData.save("bos_org", "number", "O1");
        Pair<Long, Long> ids = SnapDataHelper.getOrgAndOrgViewId(new QFilter[]{new QFilter("org", "=", load("bos_org", org)),
            new QFilter("orgview", "=", load("fbd_companysysviewsch", view)), new QFilter("amountunit", "=", "wan")});
        assertEquals(Pair.of(org, view), ids);
        assertEquals(view, ThreadCache.get("orgViewId"));
    }

    @Test
    public void scheduleAndRunLogsGoToTheLogQueue() throws Exception {
        long report = BaseData.save("bos_formmeta", "number", "fcs_rpt1", "name", "资金报表");
        long org = BaseData.save("bos_org", "number", "O2");
        DynamicObject schedule = load("fcs_snapschedule", BaseData.save("fcs_snapschedule", "number", "S1"));

        SnapDataHelper.saveLog(SnapDataHelper.createScheduleLog("fcs_rpt1", schedule, "V1", Pair.of(org, view)));
        Map<?, ?> msg = (Map<?, ?>) MQFactory.get().poll("tmc", "fcs.log");
        assertEquals("tdalog", msg.get("type"));
        TdaLog log = (TdaLog) ((List<?>) msg.get("data")).get(0);
        assertEquals("snapschedule", log.getType());
        assertEquals("V01", log.getOrgView().getString("number"));
        assertEquals("O2", log.getOrg().getString("number"));
        assertEquals(report, log.getReport().getPkValue());
        assertEquals("S1", log.getSchedule().getString("number"));
        assertEquals("V1", log.getSnapitem());
        assertEquals(RequestContext.get().getTraceId(), log.getTraceid());

        TdaLog run = SnapDataHelper.createRunLog("fcs_rpt1");
        assertEquals("querydata", run.getType());
        assertEquals(report, run.getReport().getPkValue());
        assertNull(run.getSnapitem());
        assertNull(run.getOrg());
    }
}
