package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.util.DateUtils;

/** CAL2: settlement delay and rolling through TermHelper's wrappers of WorkCalendarAdjustHelper. */
public class CalSettleTest {

    private static DynamicObjectCollection wc;

    private static Date d(String s) {
        return DateUtils.stringToDate(s, "yyyy-MM-dd");
    }

    @BeforeClass
    public static void handIn() {
        wc = holidayCalendar();
    }

    /** Holidays 1-4 and 7 Oct 2024 (5-6 a weekend), Saturday 12 Oct worked; held as the calendar field of a curve. */
    public static DynamicObjectCollection holidayCalendar() {
        DynamicObject cal = BusinessDataServiceHelper.newDynamicObject("tbd_workcalendar");
        for (String day : new String[]{"2024-10-01", "2024-10-02", "2024-10-03", "2024-10-04", "2024-10-07", "2024-10-12"}) {
            DynamicObject row = cal.getDynamicObjectCollection("entitys").addNew();
            row.set("workdate", d(day));
            row.set("datetype", day.endsWith("12") ? "2" : "4");
        }
        SaveServiceHelper.save(new DynamicObject[]{cal});
        DynamicObjectCollection field = BusinessDataServiceHelper.newDynamicObject("tbd_yieldcurve").getDynamicObjectCollection("workcalendar");
        field.addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(cal.getPkValue(), "tbd_workcalendar"));
        return field;
    }

    @Test
    public void settlesOneWorkDayAfterTheHoliday() {
        assertEquals(d("2024-10-08"), TermHelper.callDelayAdjustSettleDate(wc, d("2024-09-30"), 1, AdjustMethodEnum.forward));
    }

    @Test
    public void delaysCountWorkDaysBothWays() {
        // work days in (30 Sep, 9 Oct]: 8 and 9 Oct
        assertEquals(2, TermHelper.callSettleDelayDay(wc, d("2024-09-30"), d("2024-10-09")));
        assertEquals(d("2024-10-12"), TermHelper.callSettleDelayDate(wc, d("2024-10-11"), 1));
        assertEquals(d("2024-09-27"), TermHelper.callSettleDelayDate(wc, d("2024-10-08"), -2));
        // calendar ids of the field only: the delay's size counts
        assertEquals(d("2024-10-09"), TermHelper.callBasicSettleDelayDate(wc, d("2024-09-30"), 2));
        assertEquals(d("2024-09-30"), TermHelper.callBasicSettleDelayDate(wc, d("2024-10-08"), -1));
        // from a rest day one work day on and back: Saturday 5 Oct + 1, Sunday 6 Oct - 1
        assertEquals(d("2024-10-08"), WorkCalendarHelper.getNextWorkDate(wc, d("2024-10-05"), 1));
        assertEquals(d("2024-09-30"), WorkCalendarHelper.getLastWorkDate(wc, d("2024-10-06"), 1));
    }

    @Test
    public void rollsRestDaysByMethod() {
        Date holiday = d("2024-10-01");
        assertEquals(d("2024-10-08"), TermHelper.callAdjustSettleDate(wc, holiday, AdjustMethodEnum.forward));
        assertEquals(d("2024-09-30"), TermHelper.callAdjustSettleDate(wc, holiday, AdjustMethodEnum.backward));
        // backward would leave October
        assertEquals(d("2024-10-08"), TermHelper.callAdjustSettleDate(wc, holiday, AdjustMethodEnum.ad_backward));
        // forward from Saturday 31 Aug would leave August; the time of day is dropped
        assertEquals(d("2024-08-30"), TermHelper.callAdjustSettleDate(wc, new Date(d("2024-08-31").getTime() + 36000000L), AdjustMethodEnum.ad_forward));
    }

    @Test
    public void rollsOnADayMapAndFillsIt() {
        Map<Date, Boolean> days = new HashMap<>();
        days.put(d("2024-08-30"), false);
        Map<Date, Date> rolled = TermHelper.callAdjustSettleDate(days, d("2024-08-29"), d("2024-09-02"), AdjustMethodEnum.ad_forward);
        assertEquals(5, rolled.size());
        assertEquals(d("2024-08-29"), rolled.get(d("2024-08-30")));
        assertEquals(d("2024-08-29"), rolled.get(d("2024-08-31")));
        assertEquals(d("2024-09-02"), TermHelper.callAdjustSettleDate(days, d("2024-09-01"), AdjustMethodEnum.ad_backward));
        // an unknown day is judged by its weekday and kept in the map
        assertFalse(TermHelper.isWorkDay(days, d("2024-09-07")));
        assertEquals(Boolean.FALSE, days.get(d("2024-09-07")));
    }
}
