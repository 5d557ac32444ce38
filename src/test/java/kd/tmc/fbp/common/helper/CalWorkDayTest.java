package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** CAL1: work days over tbd_workcalendar, through the ORM query and the raw SQL on t_tbd_workcalendar_entrys. */
public class CalWorkDayTest {

    private static Date d(String s) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(s);
    }

    /** Saves a calendar marking each day with its date type (1/2 work, 3/4 rest) and returns it as the work-calendar field holds it. */
    private static DynamicObjectCollection calendar(String number, String... dayTypes) throws ParseException {
        DynamicObject cal = BusinessDataServiceHelper.newDynamicObject("tbd_workcalendar");
        cal.set("number", number);
        for (int i = 0; i < dayTypes.length; i += 2) {
            DynamicObject day = cal.getDynamicObjectCollection("entitys").addNew();
            day.set("workdate", d(dayTypes[i]));
            day.set("datetype", dayTypes[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{cal});
        DynamicObjectCollection field = new DynamicObjectCollection();
        field.addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(cal.getPkValue(), "tbd_workcalendar"));
        return field;
    }

    @Test
    public void holidaysAndMarkedWorkDays() throws ParseException {
        // National day week 2024-10-01..07 off, Saturday 2024-10-12 worked instead.
        DynamicObjectCollection wc = calendar("CN", "2024-10-01", "4", "2024-10-02", "4", "2024-10-03", "4",
                "2024-10-04", "4", "2024-10-05", "4", "2024-10-06", "4", "2024-10-07", "4", "2024-10-12", "2");
        Long[] ids = {wc.get(0).getDynamicObject("fbasedataid").getLong("id")};

        assertFalse(WorkCalendarHelper.isWorkDay(wc, d("2024-10-01")));
        assertEquals(Collections.singletonMap(d("2024-10-01"), false), WorkCalendarHelper.getDateTypeMap(wc, d("2024-10-01")));
        assertTrue(WorkCalendarHelper.isWorkDay(wc, d("2024-10-08")));
        assertEquals(Collections.singletonMap(d("2024-10-08"), true), WorkCalendarHelper.getDateTypeMap(wc, d("2024-10-08")));
        assertTrue(WorkCalendarHelper.isWorkDay(wc, d("2024-10-12")));
        assertFalse(WorkCalendarHelper.isWorkDay(ids, d("2024-10-13")));

        // 09-30, 10-08..11 and the worked Saturday 10-12
        assertEquals(6, WorkCalendarHelper.getWorkDayCount(ids, d("2024-09-28"), d("2024-10-13")));
        assertEquals(d("2024-10-08"), WorkCalendarHelper.getNextWorkDate(wc, d("2024-09-30"), 1));
        assertEquals(d("2024-10-12"), WorkCalendarHelper.getNextWorkDate(wc, d("2024-10-11"), 1));
        assertEquals(d("2024-09-30"), WorkCalendarHelper.getLastWorkDate(wc, d("2024-10-08"), 1));
    }

    @Test
    public void dateTypeMapOfSeveralCalendars() throws ParseException {
        DynamicObjectCollection wc = calendar("A", "2024-10-12", "2", "2024-10-14", "3");
        wc.addAll(calendar("B", "2024-10-12", "3"));

        // every calendar marks the day: one rest day makes it a rest day
        assertEquals(Collections.singletonMap(d("2024-10-12"), false), WorkCalendarHelper.getDateTypeMap(wc, d("2024-10-12")));
        // only one calendar marks it (as rest): the weekday decides (Monday)
        assertEquals(Collections.singletonMap(d("2024-10-14"), true), WorkCalendarHelper.getDateTypeMap(wc, d("2024-10-14")));
        // no calendar: the weekday decides (Sunday)
        assertEquals(Collections.singletonMap(d("2024-10-13"), false), WorkCalendarHelper.getDateTypeMap(null, d("2024-10-13")));
    }
}
