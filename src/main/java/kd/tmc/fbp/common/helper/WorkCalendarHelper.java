/*
 * Decides whether dates are working days from stored work-calendar entries, and falls back to
 * Monday–Friday for dates no calendar marks. getNewDateTypeMap queries tbd_workcalendar entries
 * for a date range and builds the date-to-flag map that getDateTypeMap(Long[]), getWorkDayCount
 * and both isWorkDay overloads read. getDateTypeMap for a collection is a separate single-date
 * path that runs SQL directly and combines several calendars. getLastWorkDate and getNextWorkDate
 * step one day at a time through isWorkDay, so every day they visit triggers its own lookup.
 */
package kd.tmc.fbp.common.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * kd.tmc.fbp.common.helper.WorkCalendarHelper
 *
 */
public class WorkCalendarHelper {

	/**
	 * 获取日期时间段内，对应工作日天数
	 * @param wcIds   日历ID
	 * @param startDate   开始时间
	 * @param endDate   截止时间
	 * @return int  工作日天数
	 */
	public static int getWorkDayCount(Long[] wcIds, Date startDate, Date endDate) {
		// Counts the true flags in the inclusive range map, so unmarked weekdays count as working
		// days. Example: an unmarked Monday-to-Sunday range returns 5.
		Map<Date, Boolean> workDateMap = getDateTypeMap(wcIds, startDate, endDate);
		return (int) workDateMap.values().stream().filter(v -> v).count();
	}

	/**
	 * 判断指定日期是否为工作日
	 * @param wcIds  日历ID
	 * @param workDate 指定日期
	 * @return boolean true：工作日 false 非工作日
	 */
	public static boolean isWorkDay(Long[] wcIds, Date workDate) {
		// Builds a one-day map and returns its first value; when wcIds is null or empty only the
		// Monday–Friday rule applies.
		Map<Date, Boolean> workDateMap = getDateTypeMap(wcIds, workDate, workDate);
		return (Boolean) workDateMap.values().toArray()[0];
	}

	/**
	 * 判断指定日期是否为工作日
	 * @param workCalendars  日历
	 * @param workDate 指定日期
	 * @return boolean true：工作日 false 非工作日
	 */
	public static boolean isWorkDay(DynamicObjectCollection workCalendars, Date workDate) {
		Long[] wcIds = null;
		// Ids are read from each row's fbasedataid object. A null or empty collection leaves wcIds
		// null, so only the weekday rule applies.
		if(workCalendars != null && workCalendars.size() > 0){
			wcIds = workCalendars.stream().map(w -> w.getDynamicObject("fbasedataid"))
					.map(w -> w.getLong("id")).toArray(Long[]::new);
		}
		Map<Date, Boolean> workDateMap = getNewDateTypeMap(wcIds, workDate, workDate);
		return (Boolean) workDateMap.values().toArray()[0];
	}

	/**
	 * 获取日期区间工作日
	 *
	 * @param wcIds 日历ID
	 * @param startDate 开始时间
	 * @param endDate 截止时间
	 * @return 日期与是否工作日的映射
	 */
	public static Map<Date, Boolean> getDateTypeMap(Long[] wcIds, Date startDate, Date endDate) {
		return getNewDateTypeMap(wcIds,startDate,endDate);
	}

	public static Map<Date, Boolean> getNewDateTypeMap(Long[] wcIds, Date startDate, Date endDate) {
		Map<Date, Boolean> workDateMap = new HashMap<>();
		if (wcIds != null && wcIds.length > 0) {
			// Rows come back by date ascending and, within a date, by seq descending. Only the
			// first row per date is kept, so when several entries or calendars mark the same date,
			// the one with the highest seq decides.
			QFilter f1 = new QFilter("entitys.workdate", ">=", startDate);
			QFilter f2 = new QFilter("entitys.workdate", "<=", endDate);
			QFilter f3 = new QFilter("id", "in", wcIds);
			DynamicObjectCollection workcalendars = QueryServiceHelper.query("tbd_workcalendar"
					, "id,entitys,entitys.workdate,entitys.seq,entitys.datetype", new QFilter[]{f1, f2, f3}, "entitys.workdate asc, entitys.seq desc");
			if (workcalendars == null){
				return workDateMap;
			}
			for (DynamicObject workcalendar : workcalendars) {
				Date date = workcalendar.getDate("entitys.workdate");
				if (!workDateMap.containsKey(date)) {
					// A datetype of 1 or 2 counts as working, and every other value counts as
					// non-working.
					boolean isWorkDay = workcalendar.getInt("entitys.datetype") == 1 || workcalendar.getInt("entitys.datetype") == 2;
					workDateMap.put(date, isWorkDay);
				}
			}
		}
		// 日历中未标记的日期，按星期判断（周六周日为非工作日）
		for (Date workDate = startDate; workDate.compareTo(endDate) <= 0; workDate = DateUtils.getNextDay(workDate, 1)) {
			if (!workDateMap.containsKey(workDate)) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(workDate);
				boolean isWorkDay = Calendar.SATURDAY != calendar.get(Calendar.DAY_OF_WEEK) && Calendar.SUNDAY != calendar.get(Calendar.DAY_OF_WEEK);
				workDateMap.put(workDate, isWorkDay);
			}
		}
		return workDateMap;
	}

	/**
	 * 获取对应日期类型：
	 * 1.设置多日历时，若每个日历均标记了该日期，则任一日历为非工作日即为非工作日，否则为工作日；
	 * 2.若均不存在，则以星期为条件判断是否为工作日，不包含节假日：只要不是周六周日均算工作日；
	 * @return 日期与是否工作日的映射
	 */
	public static Map<Date, Boolean> getDateTypeMap(DynamicObjectCollection workCalendars, Date workDate) {
		Map<Date, Boolean> workDateMap = new HashMap<>();
		Set<String> idList = new HashSet<>();
		Map<Long, Boolean> workDateTable = new HashMap<>();
		// workCalendars 不为空时
		if (workCalendars != null && workCalendars.size() > 0) {
			for (DynamicObject workCalendar : workCalendars){
				idList.add(workCalendar.getDynamicObject("fbasedataid").getString("id"));
			}
			// The ids are joined directly into the IN list, and workDate is bound as the only
			// parameter.
			String sSQL = "Select FId, FWorkDate, FDateType From t_tbd_workcalendar_entrys Where Fid in (" + StringUtils.join(idList, ",") + ") and Fworkdate = ?";
			DataSet ds = DB.queryDataSet("workCalendar", DBRouteConst.TMC, sSQL, new Object[]{workDate});
			// Each calendar's row for workDate gives TRUE for FDateType 1 or 2 and FALSE
			// otherwise, keyed by calendar id; a later row for the same id overwrites an earlier
			// one.
			for (Row row : ds) {
				if (row.getInteger("FDateType") == 1 || row.getInteger("FDateType") == 2){
					workDateTable.put(row.getLong("FId"), Boolean.TRUE);
					continue;
				}
				workDateTable.put(row.getLong("FId"), Boolean.FALSE);
			}
			ds.close();
			// 所有日历均有标记时，任一日历为非工作日即为非工作日
			if (workDateTable.size() == idList.size()){
				workDateMap.put(workDate, Boolean.TRUE);
				workDateTable.forEach((key, value) -> {
					if (!value){
						workDateMap.put(workDate, Boolean.FALSE);
					}
				});
			} else {
				// 日期在对应日历未找到标记关系，按默认按周处理
				for (DynamicObject workCalendar : workCalendars) {
					if (!workDateTable.containsKey(workCalendar.getDynamicObject("fbasedataid").getLong("id"))) {
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(workDate);
						boolean isWorkDay = Calendar.SATURDAY != calendar.get(Calendar.DAY_OF_WEEK) && Calendar.SUNDAY != calendar.get(Calendar.DAY_OF_WEEK);
						workDateMap.put(workDate, isWorkDay);
					}
				}
			}
		} else {
			// 当日期日历为空时,按默认按周处理
			if (!workDateMap.containsKey(workDate)) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(workDate);
				boolean isWorkDay = Calendar.SATURDAY != calendar.get(Calendar.DAY_OF_WEEK) && Calendar.SUNDAY != calendar.get(Calendar.DAY_OF_WEEK);
				workDateMap.put(workDate, isWorkDay);
			}
		}

		return workDateMap;
	}

	/**
	 * 向前推进lastDay个工作日
	 *
	 * @param workCalendars 日历
	 * @param curDate 当前日期
	 * @param lastDay 向前推进的工作日天数
	 * @return 推进后的工作日
	 */
	public static Date getLastWorkDate(DynamicObjectCollection workCalendars, Date curDate, int lastDay) {
		int count = 0;
		// A non-working start date uses up one of the requested days, because reaching the
		// preceding working day counts as the first step. Example: from Sunday with lastDay 1 the
		// target drops to 0 and the walk stops on Friday. From Monday with lastDay 1 it counts
		// Monday, steps to Sunday, and keeps going to Friday.
		if (!isWorkDay(workCalendars, curDate)) lastDay--;	//如果传进来的不是工作日，那向前推进的工作日天数要减一天
		// The loop ends only when enough working days have been passed and curDate sits on a
		// working day, so lastDay 0 with a working curDate returns curDate unchanged. Each pass
		// calls isWorkDay up to twice, and each call queries the calendars again.
		while (count < lastDay || !isWorkDay(workCalendars, curDate)) {
			if (isWorkDay(workCalendars, curDate)) {
				++count;
				curDate = DateUtils.getLastDay(curDate, 1);
			} else {
				curDate = DateUtils.getLastDay(curDate, 1);
			}
		}

		return curDate;
	}

	/**
	 * 向后推迟nextDay个工作日
	 *
	 * @param workCalendars 日历
	 * @param curDate 当前日期
	 * @param nextDay 向后推迟的工作日天数
	 * @return 推迟后的工作日
	 */
	public static Date getNextWorkDate(DynamicObjectCollection workCalendars, Date curDate, int nextDay) {
		int count = 0;
		// Mirrors getLastWorkDate in the later direction. Friday with nextDay 1 returns Monday,
		// and Saturday with nextDay 1 drops to a target of 0 and also returns Monday.
		if (!isWorkDay(workCalendars, curDate)) nextDay--;	//如果传进来的不是工作日，那向后推迟的工作日天数要减一天
		while (count < nextDay || !isWorkDay(workCalendars, curDate)) {
			if (isWorkDay(workCalendars, curDate)) {
				++count;
				curDate = DateUtils.getNextDay(curDate, 1);
			} else {
				curDate = DateUtils.getNextDay(curDate, 1);
			}
		}

		return curDate;
	}
}
