/*
 * Checks SnapDataHelper's handling of report query parameters kept on fcs_snapschedule records.
 * getReportQueryParam reads a schedule's stored parameters and overlays values from a filter
 * scheme, and transQueryParam turns the result into a name-to-value map. saveQueryParam creates a
 * schedule from a query or fills in an existing one. Stored parameters are serialized to Base64
 * and gzipped, as schedule() writes and saved() reads. Saving happens in the background and only
 * while the isAutoAddOrUpdateSchedule property is true, so saved() polls and the tests set and
 * clear that property.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.util.GzipUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** SNAP3, SNAP4: query parameters from a report's schedule and filter scheme; the schedule kept from a query. */
public class SnapParamTest {

    /**
     * Takes alternating name and value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static ReportQueryParam param(Object... nameValues) {
        ReportQueryParam p = new ReportQueryParam();
        for (int i = 0; i < nameValues.length; i += 2) {
            p.getFilter().addFilterItem((String) nameValues[i], nameValues[i + 1]);
        }
        return p;
    }

    /**
     * The scheme id is passed as a string; batch may be null.
     */
    private static Map<String, Object> values(String form, Object scheme, String batch) throws Exception {
        return SnapDataHelper.transQueryParam(SnapDataHelper.getReportQueryParam(form, String.valueOf(scheme), batch));
    }

    /**
     * Uses the same Base64 and gzip encoding that saved() decodes.
     */
    private static void schedule(String form, Object... nameValues) throws Exception {
        BaseData.save("fcs_snapschedule", "reportform", BaseData.save("bos_formmeta", "number", form),
                "queryparam_tag", GzipUtils.compress(SerializationUtils.serializeToBase64(param(nameValues)), "UTF-8"));
    }

    /** The schedule's type, plugin and first query value, once its background save shows the plugin. */
    private static String saved(String form, String plugin) throws Exception {
        // Polls up to 200 times, 25 ms apart. A non-null plugin waits until the record shows it,
        // which matters when a schedule already existed before the save. Returns null if nothing
        // matches in time.
        for (int i = 0; i < 200; i++, Thread.sleep(25)) {
            DynamicObject s = BusinessDataServiceHelper.loadSingle("fcs_snapschedule", new QFilter("number", "=", form).toArray());
            if (s != null && (plugin == null || plugin.equals(s.getString("queryplugin")))) {
                String tag = s.getString("queryparam_tag");
                return s.getString("reporttype") + "," + s.getString("queryplugin") + "," + (tag == null ? null : ((ReportQueryParam)
                        SerializationUtils.deSerializeFromBase64(GzipUtils.uncompress(tag, "UTF-8"))).getFilter().getFilterItems().get(0).getValue());
            }
        }
        return null;
    }

    @Test
    public void scheduleParamOverlaidWithScheme() throws Exception {
        long org = BaseData.save("bos_org", "name", "总部");
        long cny = BaseData.save("bd_currency", "number", "CNY");
        // The schedule has null values for three names plus unit and keep. The scheme replaces
        // querydate, orgs, currency and unit, while keep stays x.
        schedule("r1", "querydate", null, "orgs", null, "currency", null, "unit", "yuan", "keep", "x");
        long scheme = BaseData.save("bos_filterscheme", "scheme", "{\"custfilters\": {\"querydate\": \"2024-06-30 00:00:00\","
                + " \"orgs\": [{\"fbasedataid\": {\"id\": " + org + ", \"_Type_\": \"bos_org\"}}],"
                + " \"currency\": {\"id\": " + cny + ", \"_Type_\": \"bd_currency\"}, \"unit\": \"wan\"}}");

        Map<String, Object> values = values("r1", scheme, null);
        // The scheme's date text becomes a Date, the org list becomes a collection of loaded orgs,
        // and the single currency reference becomes one DynamicObject.
        assertEquals(BaseData.d("2024-06-30"), values.get("querydate"));
        assertEquals("总部", ((DynamicObjectCollection) values.get("orgs")).get(0).getString("name"));
        assertEquals("CNY", ((DynamicObject) values.get("currency")).getString("number"));
        assertEquals("wan,x", values.get("unit") + "," + values.get("keep"));
    }

    @Test
    public void untypedReferenceAndMissingScheme() throws Exception {
        schedule("r2", "currency", "c0");
        // A reference without _Type_ cannot be loaded and comes back as an empty string.
        assertEquals("", values("r2", BaseData.save("bos_filterscheme", "scheme", "{\"custfilters\": {\"currency\": {\"id\": 5}}}"), null).get("currency"));
        // no scheme: the schedule's own parameters for a batch, an error otherwise
        assertEquals("c0", values("r2", 404, "V1").get("currency"));
        try {
            values("r2", 404, null);
            fail();
        } catch (KDBizException e) {
            assertEquals("没有可用的查询方案", e.getMessage());
        }
    }

    @Test
    public void queryAddsScheduleOfQingReport() throws Exception {
        long form = BaseData.save("bos_formmeta", "number", "r3", "name", "报表", "inheritpath", "a4312e19000000ac");
        System.setProperty("isAutoAddOrUpdateSchedule", "true");
        // With the property on and force set, a new schedule is saved in the background, holding
        // the plugin and the parameters.
        SnapDataHelper.saveQueryParam("r3", param("unit", "wan"), "kd.tmc.RptPlugin", true);

        assertEquals("qing,kd.tmc.RptPlugin,wan", saved("r3", null));
        DynamicObject s = BusinessDataServiceHelper.loadSingle("fcs_snapschedule", new QFilter("number", "=", "r3").toArray());
        assertEquals(form, s.getLong("reportform_id"));
        // A new schedule takes its name from the form, is enabled and has status C.
        assertEquals("报表,1,C", s.getString("name") + "," + s.getString("enable") + "," + s.getString("status"));
    }

    @Test
    public void scheduleKeptOnlyWhenSwitchedOnAndFilledWhereEmpty() throws Exception {
        BaseData.save("bos_formmeta", "number", "r4", "inheritpath", "b1f0c2d3000000ac");
        System.clearProperty("isAutoAddOrUpdateSchedule");
        // With the property cleared, nothing is saved even when force is set.
        SnapDataHelper.saveQueryParam("r4", param("unit", "wan"), "P", true);
        assertNull(BusinessDataServiceHelper.loadSingle("fcs_snapschedule", new QFilter("number", "=", "r4").toArray()));

        System.setProperty("isAutoAddOrUpdateSchedule", "true");
        // A null param and plugin still create a schedule, of type common, with no plugin or
        // values.
        SnapDataHelper.saveQueryParam("r4", null, null, true);
        assertEquals("common,null,null", saved("r4", null));
        // an existing schedule gets what it lacks, even without force
        SnapDataHelper.saveQueryParam("r4", param("unit", "wan"), "P", false);
        assertEquals("common,P,wan", saved("r4", "P"));
        // Cleared so the property does not carry over into other tests.
        System.clearProperty("isAutoAddOrUpdateSchedule");
    }
}
