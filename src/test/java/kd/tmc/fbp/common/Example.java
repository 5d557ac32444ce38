/*
 * Sets the request context's user and organisation, then builds and saves a work calendar that has
 * a run of days off and one worked Saturday. It reloads that calendar into a collection shaped
 * like a bill's multi-value calendar field. That collection is the only calendar input the
 * work-day checks and the next-work-day lookup receive. The term helper needs no calendar, and its
 * results are printed last.
 */
package kd.tmc.fbp.common;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.WorkCalendarHelper;

/** Does the host's part (request context, a work calendar), then calls a few jobs of the library and prints the results. */
public class Example {

    public static void main(String[] args) throws Exception {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        // Set before the save below, so the calendar is stored under this user and organisation.
        RequestContext.get().setUserId("10001");
        RequestContext.get().setOrgId(100L);

        // A work calendar: 2024-10-01..07 off, Saturday 2024-10-12 worked instead.
        DynamicObject calendar = BusinessDataServiceHelper.newDynamicObject("tbd_workcalendar");
        calendar.set("number", "CN");
        calendar.set("name", "China mainland");
        // Each pair is a date and its datetype code: "4" for the seven days off and "2" for the
        // worked Saturday, as the comment above describes.
        String[][] days = {{"2024-10-01", "4"}, {"2024-10-02", "4"}, {"2024-10-03", "4"}, {"2024-10-04", "4"},
            {"2024-10-05", "4"}, {"2024-10-06", "4"}, {"2024-10-07", "4"}, {"2024-10-12", "2"}};
        for (String[] day : days) {
            // Each listed day becomes a row of the calendar's entitys entry collection. Days that
            // are not listed get no row.
            DynamicObject row = calendar.getDynamicObjectCollection("entitys").addNew();
            row.set("workdate", fmt.parse(day[0]));
            row.set("datetype", day[1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{calendar});

        // The calendar as a bill's work-calendar field holds it.
        DynamicObjectCollection workCalendars = new DynamicObjectCollection();
        // The calendar is reloaded by its primary key, so the helper reads the saved rows. It sits
        // in fbasedataid, as in a multi-value base-data field.
        workCalendars.addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(calendar.getPkValue(), "tbd_workcalendar"));

        // The four dates are a day off, the first day after the break, the worked Saturday and a
        // plain Sunday.
        for (String day : new String[]{"2024-10-01", "2024-10-08", "2024-10-12", "2024-10-13"}) {
            System.out.println("isWorkDay " + day + ": " + WorkCalendarHelper.isWorkDay(workCalendars, fmt.parse(day)));
        }
        // Steps one work day on from the eve of the break, so all seven days off have to be
        // skipped.
        Date next = WorkCalendarHelper.getNextWorkDate(workCalendars, fmt.parse("2024-09-30"), 1);
        System.out.println("next work day after 2024-09-30: " + fmt.format(next));
        // A month-end start shows how a one-month term treats a target month shorter than the
        // start month.
        System.out.println("2024-01-31 + 1m: " + fmt.format(TermHelper.getDateByTerm("1m", fmt.parse("2024-01-31"))));
        // One term string can combine years, months and days.
        System.out.println("2024-01-31 + 1y2m3d: " + fmt.format(TermHelper.getDateByTerm("1y2m3d", fmt.parse("2024-01-31"))));
    }
}
