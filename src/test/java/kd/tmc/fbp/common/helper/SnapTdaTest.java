/*
 * Tests how a child page finds the decision-analysis main page and its version, how version
 * numbers and org/org-view ids are derived, and how schedule and run logs reach MQ. setUp stores
 * org view V01 and two active versions with the same query date, marks only DA0 as isupdate, and
 * sets user 7. The main page's id reaches a child through its page cache key "mainpageid" or
 * through the app cache key made of user id plus "mainpageid". The second test depends on that
 * user id.
 */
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

/** SNAP6, SNAP7: the decision-analysis main page and its active version; logs sent to MQ. */
public class SnapTdaTest {

    /**
     * Id of the org view V01, shared by all tests.
     */
    private static long view;

    @BeforeClass
    public static void setUp() throws Exception {
        view = BaseData.save("fbd_companysysviewsch", "number", "V01");
        for (String number : new String[]{"DA0", "DA1"}) {
            BaseData.save("tda_decisanlsversion", "number", number, "orgview", view, "querydate", BaseData.d("2024-06-30"),
                    "versionstate", "active", "enable", true, "isupdate", "DA0".equals(number));
        }
        RequestContext.get().setUserId("7");
    }

    /** The main page, showing the org view (if given) and a query date with time of day. */
    private static BillView mainPage(Long orgView) {
        BillView page = BillView.create("tda_decisanlsversion");
        page.getModel().setValue("orgview", orgView);
        // The page's query date carries 15:30. Versions stored for 2024-06-30 must still match it.
        page.getModel().setValue("querydate", DateUtils.stringToDate("2024-06-30 15:30", "yyyy-MM-dd HH:mm"));
        return page;
    }

    private static IPageCache childCache() {
        // A loan bill page stands in as the child whose page cache is searched.
        return BillView.create("cfm_loanbill").getService(IPageCache.class);
    }

    @Test
    public void childPageFindsActiveVersionOfMainPage() {
        BillView main = mainPage(view);
        IPageCache cache = childCache();
        cache.put("mainpageid", main.getPageId());

        assertSame(main, SnapDataHelper.getParantView(cache));
        assertEquals("DA1", SnapDataHelper.getSnapVersion(main, true).getString("number"));
        String number = SnapDataHelper.createDecisAnlsVersion(BusinessDataServiceHelper.loadSingle(view, "fbd_companysysviewsch"));
        // The number is "DecAnls-" plus the org view number, today's date as yyyyMMdd followed by
        // six digits, then "-" and one to four digits.
        assertTrue(number, number.matches("DecAnls-V01-" + DateUtils.formatString(new Date(), "yyyyMMdd") + "\\d{6}-\\d{1,4}"));
    }

    @Test
    public void mainPageFromUserCacheAndMissingContext() throws Exception {
        BillView main = mainPage(view);
        IPageCache cache = childCache();
        // The key is the user id 7 from setUp followed by "mainpageid", stored in the "tda" app
        // cache for 60.
        AppCache.get("tda").put("7mainpageid", main.getPageId(), 60);
        assertSame(main, SnapDataHelper.getParantView(cache));
        // Once found through the app cache, the page id is written into the child's page cache.
        assertEquals(main.getPageId(), cache.get("mainpageid"));
        RequestContext.get().setUserId("8");
        // User 8 has no cache entry, so a fresh child finds no main page.
        assertNull(SnapDataHelper.getParantView(childCache()));
        assertNull(SnapDataHelper.getParantView(null));
        // A page with no org view yields no version, and no version is stored for 2024-07-01.
        assertNull(SnapDataHelper.getSnapVersion(mainPage(null), false));
        assertNull(SnapDataHelper.getSnapVersion(view, BaseData.d("2024-07-01")));

        long org = BaseData.save("bos_org", "number", "O1");
        // The pair is read from the org and orgview filters; the amountunit filter plays no part
        // in it. The org view id is also left in ThreadCache under "orgViewId".
        Pair<Long, Long> ids = SnapDataHelper.getOrgAndOrgViewId(new QFilter[]{
            new QFilter("org", "=", BusinessDataServiceHelper.loadSingle(org, "bos_org")),
            new QFilter("orgview", "=", main.getModel().getValue("orgview")), new QFilter("amountunit", "=", "wan")});
        assertEquals(Pair.of(org, view), ids);
        assertEquals(view, ThreadCache.get("orgViewId"));
    }

    @Test
    public void scheduleAndRunLogsGoToTheLogQueue() throws Exception {
        long report = BaseData.save("bos_formmeta", "number", "r1");
        long org = BaseData.save("bos_org", "number", "O2");
        DynamicObject schedule = BusinessDataServiceHelper.loadSingle(BaseData.save("fcs_snapschedule", "number", "S1"), "fcs_snapschedule");

        SnapDataHelper.saveLog(SnapDataHelper.createScheduleLog("r1", schedule, "V1", Pair.of(org, view)));
        // The message polled from region "tmc", queue "fcs.log", is a map with type "tdalog" and a
        // data list of TdaLog entries.
        Map<?, ?> msg = (Map<?, ?>) MQFactory.get().poll("tmc", "fcs.log");
        assertEquals("tdalog", msg.get("type"));
        TdaLog log = (TdaLog) ((List<?>) msg.get("data")).get(0);
        // This checks the log type, the org view, org and schedule numbers, and the snap item.
        assertEquals("snapschedule V01 O2 S1 V1", log.getType() + " " + log.getOrgView().getString("number") + " "
                + log.getOrg().getString("number") + " " + log.getSchedule().getString("number") + " " + log.getSnapitem());
        assertEquals(report, log.getReport().getPkValue());
        assertEquals(RequestContext.get().getTraceId(), log.getTraceid());

        TdaLog run = SnapDataHelper.createRunLog("r1");
        // A run log has type "querydata" and no snap item, and its report is the form looked up by
        // number.
        assertEquals("querydata null " + report, run.getType() + " " + run.getSnapitem() + " " + run.getReport().getPkValue());
    }
}
