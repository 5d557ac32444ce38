package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Map;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** SNAP3, SNAP4: a report's query parameters from its schedule and filter schemes; the schedule kept from a query. */
public class SnapParamTest {

    private static final String QING = "a4312e19000000ac";

    @AfterClass
    public static void tearDown() {
        System.clearProperty("isAutoAddOrUpdateSchedule");
    }

    private static ReportQueryParam param(Object... nameValues) {
        ReportQueryParam p = new ReportQueryParam();
        for (int i = 0; i < nameValues.length; i += 2) {
            p.getFilter().addFilterItem((String) nameValues[i], nameValues[i + 1]);
        }
        return p;
    }

    private static String tag(ReportQueryParam p) throws Exception {
        return GzipUtils.compress(SerializationUtils.serializeToBase64(p), "UTF-8");
    }

    private static ReportQueryParam untag(DynamicObject schedule) throws Exception {
        return (ReportQueryParam) SerializationUtils.deSerializeFromBase64(GzipUtils.uncompress(schedule.getString("queryparam_tag"), "UTF-8"));
    }

    private static long form(String number, String inheritpath) {
        return BaseData.save("bos_formmeta", "number", number, "name", "报表" + number, "inheritpath", inheritpath);
    }

    /** Waits for the schedule written in the background to meet the condition. */
    private static DynamicObject schedule(String form, Predicate<DynamicObject> done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            DynamicObject s = BusinessDataServiceHelper.loadSingle("fcs_snapschedule", "id",
                    new QFilter("reportform.number", "=", form).toArray());
            if (s != null && done.test(s)) {
                return s;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no schedule of " + form);
    }

    @Test
    public void queryParamOfScheduleOverlaidWithScheme() throws Exception {
        long org = BaseData.save("bos_org", "number", "O1", "name", "总部");
        long cny = BaseData.save("bd_currency", "number", "CNY", "name", "人民币");
        BaseData.save("fcs_snapschedule", "reportform", form("fcs_rpt1", ""),
                "queryparam_tag", tag(param("querydate", null, "orgs", null, "currency", null, "unit", "yuan", "keep", "x")));
        long scheme = BaseData.save("bos_filterscheme", "scheme", "{\"custfilters\": {\"querydate\": \"2024-06-30 00:00:00\","
                + " \"orgs\": [{\"fbasedataid\": {\"id\": " + org + ", \"_Type_\": \"bos_org\"}}],"
                + " \"currency\": {\"id\": " + cny + ", \"_Type_\": \"bd_currency\"}, \"unit\": \"wan\"}}");

        Map<String, Object> values = SnapDataHelper.transQueryParam(
                SnapDataHelper.getReportQueryParam("fcs_rpt1", String.valueOf(scheme), null));
        assertEquals(BaseData.d("2024-06-30"), values.get("querydate"));
        assertEquals("总部", ((DynamicObjectCollection) values.get("orgs")).get(0).getString("name"));
        assertEquals("CNY", ((DynamicObject) values.get("currency")).getString("number"));
        assertEquals("wan", values.get("unit"));
        assertEquals("x", values.get("keep"));
    }

    @Test
    public void missingSchemeAndUntypedReference() throws Exception {
        BaseData.save("fcs_snapschedule", "reportform", form("fcs_rpt2", ""), "queryparam_tag", tag(param("currency", "c0")));
        // a reference without its type clears the value
        long scheme = BaseData.save("bos_filterscheme", "scheme", "{\"custfilters\": {\"currency\": {\"id\": 5}}}");
        assertEquals("", SnapDataHelper.transQueryParam(
                SnapDataHelper.getReportQueryParam("fcs_rpt2", String.valueOf(scheme), null)).get("currency"));
        // no scheme: the schedule's own parameters for a batch, an error otherwise
        assertEquals("c0", SnapDataHelper.transQueryParam(
                SnapDataHelper.getReportQueryParam("fcs_rpt2", "404", "V1")).get("currency"));
        try {
            SnapDataHelper.getReportQueryParam("fcs_rpt2", "404", null);
            fail();
        } catch (KDBizException e) {
            assertEquals("没有可用的查询方案", e.getMessage());
        }
    }

    @Test
    public void queryAddsScheduleOfTheReport() throws Exception {
        long form = form("fcs_rpt3", QING);
        System.setProperty("isAutoAddOrUpdateSchedule", "true");
        SnapDataHelper.saveQueryParam("fcs_rpt3", param("unit", "wan"), "kd.tmc.RptPlugin", true);

        DynamicObject s = schedule("fcs_rpt3", x -> true);
        assertEquals("fcs_rpt3", s.getString("number"));
        assertEquals("报表fcs_rpt3", s.getString("name"));
        assertEquals(form, s.getLong("reportform_id"));
        assertEquals("qing", s.getString("reporttype"));
        assertEquals("wan", untag(s).getFilter().getFilterItems().get(0).getValue());
        assertEquals("kd.tmc.RptPlugin", s.getString("queryplugin"));
        assertEquals("1", s.getString("enable"));
        assertEquals("C", s.getString("status"));
    }

    @Test
    public void scheduleKeptOnlyWhenSwitchedOnAndFilledWhereEmpty() throws Exception {
        form("fcs_rpt4", "b1f0c2d3000000ac");
        System.clearProperty("isAutoAddOrUpdateSchedule");
        SnapDataHelper.saveQueryParam("fcs_rpt4", param("unit", "wan"), "P", true);
        assertNull(BusinessDataServiceHelper.loadSingle("fcs_snapschedule", "id", new QFilter("reportform.number", "=", "fcs_rpt4").toArray()));

        System.setProperty("isAutoAddOrUpdateSchedule", "true");
        SnapDataHelper.saveQueryParam("fcs_rpt4", null, null, true);
        DynamicObject s = schedule("fcs_rpt4", x -> true);
        assertEquals("common", s.getString("reporttype"));
        assertNull(s.getString("queryparam_tag"));
        // an existing schedule gets only what it lacks, even without force
        SnapDataHelper.saveQueryParam("fcs_rpt4", param("unit", "wan"), "P", false);
        s = schedule("fcs_rpt4", x -> "P".equals(x.getString("queryplugin")) && x.getString("queryparam_tag") != null);
        assertEquals("wan", untag(s).getFilter().getFilterItems().get(0).getValue());
        SnapDataHelper.saveQueryParam("fcs_rpt4", param("unit", "yi"), "Q", false);
        SnapDataHelper.saveQueryParam("fcs_rpt4", param(), "R", true);
        Thread.sleep(300);
        s = schedule("fcs_rpt4", x -> true);
        assertEquals("P", s.getString("queryplugin"));
        assertEquals("wan", untag(s).getFilter().getFilterItems().get(0).getValue());
    }
}
