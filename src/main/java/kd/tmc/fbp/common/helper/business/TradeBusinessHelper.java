/*
 * Works out settlement dates and year fractions for trades under the day-count bases in BasisEnum,
 * and fills default work-calendar and market fields on a form. The settlement methods step one day
 * at a time over a work calendar. That calendar is either a DynamicObjectCollection read through
 * WorkCalendarHelper or a Map<Date, Boolean> that isWorkDay fills with weekday answers as it
 * reads. getBaseBasis picks a method by basis: a split by calendar year, a day count from
 * getBasis_BetweenDay divided by a year length from getBasis_YearDay, or ICMA coupon periods from
 * a FreqPeriodListBean. Every division keeps 10 decimal places with rounding HALF_UP.
 */
package kd.tmc.fbp.common.helper.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.bean.tc.FreqPeriodBean;
import kd.tmc.fbp.common.bean.tc.FreqPeriodListBean;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.helper.WorkCalendarHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;

/**
 * 基于应计基准推算的业务帮助类.
 *
 */
public class TradeBusinessHelper {
	
	/**
	 * Written to only by the two ICMA branches of the resolver-based year fraction.
	 */
	private static final Log logger = LogFactory.getLog(TradeBusinessHelper.class);

	/**
	 * 计算业务日期之后到结算日期之间的工作日天数
	 * @param workCalendars 工作日
	 * @param bizDate 业务日期
	 * @param settleDate 结算日期
	 * @return
	 */
	public static  int callSettleDelayDay(DynamicObjectCollection workCalendars, Date bizDate, Date settleDate){
		// Counts working days in (bizDate, settleDate]. Each step first moves to the next midnight
		// and then tests that day, so bizDate itself is never counted and settleDate is. With
		// midnight dates on a calendar closed at weekends, Friday to the following Monday gives 1.
		// The result is 0 when bizDate is not before settleDate. Reassigning bizDate does not
		// change the caller's reference.
		int workDay=0;
		while(bizDate.before(settleDate)){
			bizDate=TcDateUtils.getNextDay(TcDateUtils.truncateDate(bizDate), 1);
			if(WorkCalendarHelper.isWorkDay(workCalendars, bizDate)){
				workDay++;
			}
		}
		return workDay;
	}
	
	/**
	 * Moves settleDelay working days away from date, backwards when the delay is negative. Every
	 * step moves one calendar day and then skips non-working days, so each counted step lands on a
	 * working day. A delay of 0 returns date untouched, with its time of day. Otherwise the result
	 * is at midnight. On a calendar closed at weekends, Friday with delay 1 gives Monday, and
	 * Monday with delay -1 gives Friday.
	 */
	public static  Date callSettleDelayDate(DynamicObjectCollection workCalendars, Date date,int settleDelay){
		Date settleDate=date;
         int step=1;
		// The sign is moved into the step direction so that the loop count below stays positive.
		if(settleDelay<0){
			step=-1;
			settleDelay=-settleDelay; 
		}
		for (int index=0;index<settleDelay;index++) {
			settleDate = TcDateUtils.getNextDay(TcDateUtils.truncateDate(settleDate), step);
			while (!WorkCalendarHelper.isWorkDay(workCalendars, settleDate)) {
				settleDate = TcDateUtils.getNextDay(TcDateUtils.truncateDate(settleDate), step);
			}
		}
		
		return settleDate;
		
	}
	
	/**
	 * 调整结算日
	 * @param workCalendars 工作日
	 * @param date 调整日期
	 * @param adjustMethod 调整方式
	 * @return
	 */
	public static Date callAdjustSettleDate(DynamicObjectCollection workCalendars, Date date,
			AdjustMethodEnum adjustMethod) {
		// Truncating first makes the calendar checks and the month comparisons work on whole days.
		// forward and backward roll to the nearest working day after or before. ad_forward and
		// ad_backward roll the same way, but if the roll leaves date's month they start again from
		// the original date in the other direction. Example: Saturday the 31st under ad_forward
		// would reach Monday the 2nd, so the result is Friday the 30th. Any other enum value
		// returns the truncated date.
		date=TcDateUtils.truncateDate(date);
		Date settleDate = date;
		switch (adjustMethod) {
		case forward:
			while (!WorkCalendarHelper.isWorkDay(workCalendars, settleDate)) {
				settleDate = TcDateUtils.getNextDay(settleDate, 1);
			}
			break;
		case ad_forward:
			while (!WorkCalendarHelper.isWorkDay(workCalendars, settleDate)) {
				// This catches a forward roll whose first day in the next month is a non-working
				// day. The replacement from the backward roll is a working day, so the loop ends
				// on its next check.
				if (!TcDateUtils.isSameMonth(date, settleDate)) {
					settleDate = callAdjustSettleDate(workCalendars, date, AdjustMethodEnum.backward);
					continue;
				}
				settleDate = TcDateUtils.getNextDay(settleDate, 1);
			}
			// This catches a loop that stopped on a working day already in the next month, which
			// the check inside the loop never sees.
			if (!TcDateUtils.isSameMonth(date, settleDate)) {
				settleDate = callAdjustSettleDate(workCalendars, date, AdjustMethodEnum.backward);
			}
			break;
		case backward:
			while (!WorkCalendarHelper.isWorkDay(workCalendars, settleDate)) {
				settleDate = TcDateUtils.getLastDay(settleDate, 1);
			}
			break;
		case ad_backward:
			while (!WorkCalendarHelper.isWorkDay(workCalendars, settleDate)) {
				// This mirrors ad_forward: if the backward roll crosses into the previous month,
				// the method rolls forward from the original date instead.
				if (!TcDateUtils.isSameMonth(date, settleDate)) {
					settleDate = callAdjustSettleDate(workCalendars, date, AdjustMethodEnum.forward);
					continue;
				}
				settleDate = TcDateUtils.getLastDay(settleDate, 1);
			}
			if (!TcDateUtils.isSameMonth(date, settleDate)) {
				settleDate = callAdjustSettleDate(workCalendars, date, AdjustMethodEnum.forward);
			}
			break;
		default:
		}
		return settleDate;
	}
	/**
	 * Uses the same rolling rules as callAdjustSettleDate, but answers come from the map through
	 * isWorkDay. Dates are truncated before lookup, so preloaded keys must be midnight Dates to be
	 * found. Dates not in the map are written back into it, so the map passed in must accept put.
	 */
	public static Date callAdjustSettleDateForCache(Map<Date, Boolean> workCalendars, Date date,
			AdjustMethodEnum adjustMethod) {
		date=TcDateUtils.truncateDate(date);
		Date settleDate = date;
		switch (adjustMethod) {
		case forward:
			while (!isWorkDay(workCalendars, settleDate)) {
				settleDate = TcDateUtils.getNextDay(settleDate, 1);
			}
			break;
		case ad_forward:
			while (!isWorkDay(workCalendars, settleDate)) {
				if (!TcDateUtils.isSameMonth(date, settleDate)) {
					settleDate = callAdjustSettleDateForCache(workCalendars, date, AdjustMethodEnum.backward);
					continue;
				}
				settleDate = TcDateUtils.getNextDay(settleDate, 1);
			}
			if (!TcDateUtils.isSameMonth(date, settleDate)) {
				settleDate = callAdjustSettleDateForCache(workCalendars, date, AdjustMethodEnum.backward);
			}
			break;
		case backward:
			while (!isWorkDay(workCalendars, settleDate)) {
				settleDate = TcDateUtils.getLastDay(settleDate, 1);
			}
			break;
		case ad_backward:
			while (!isWorkDay(workCalendars, settleDate)) {
				if (!TcDateUtils.isSameMonth(date, settleDate)) {
					settleDate = callAdjustSettleDateForCache(workCalendars, date, AdjustMethodEnum.forward);
					continue;
				}
				settleDate = TcDateUtils.getLastDay(settleDate, 1);
			}
			if (!TcDateUtils.isSameMonth(date, settleDate)) {
				settleDate = callAdjustSettleDateForCache(workCalendars, date, AdjustMethodEnum.forward);
			}
			break;
		default:
		}
		return settleDate;
	}
	
	/**
	 * The lookup needs an equal Date, to the millisecond. On a miss, Monday to Friday counts as
	 * working in the default time zone, and that answer is stored, so later calls with the same
	 * key reuse it instead of checking again.
	 */
	public static boolean isWorkDay(Map<Date, Boolean> workCalendarMap, Date date) {
		Boolean isWorkDay = workCalendarMap.get(date);
		if (isWorkDay == null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			isWorkDay = Calendar.SATURDAY != calendar.get(Calendar.DAY_OF_WEEK) && Calendar.SUNDAY != calendar.get(Calendar.DAY_OF_WEEK);
			workCalendarMap.put(date, isWorkDay);
		}
		return isWorkDay;
	}
	/**
	 * 计算延期调整的日期
	 * @param workCalendars
	 * @param date
	 * @param settleDelay
	 * @param adjustMethod
	 * @return
	 */
	public static  Date callDelayAdjustSettleDate(DynamicObjectCollection workCalendars, Date date,int settleDelay,AdjustMethodEnum adjustMethod){
		// The delay runs before the roll. A nonzero delay always ends on a working day, which
		// every adjust mode leaves unchanged. So the adjustment only matters when settleDelay is 0
		// and date falls on a non-working day.
		Date settleDelayDate=callSettleDelayDate(workCalendars, date, settleDelay);
		return callAdjustSettleDate(workCalendars,settleDelayDate,adjustMethod);
		
	}
	
	/**
	 * Returns the year fraction from startDate to endDate. Actual_actual and ISDA_Actual_365 add
	 * up fractions for each calendar year. The day-count bases divide getBasis_BetweenDay by
	 * getBasis_YearDay(0, basis); year 0 is never read on those bases. Example: Actual_360 over 90
	 * days gives 90/360 = 0.2500000000. ICMA is passed a null resolver here, so it takes the
	 * calendar-year split. Bases not listed return zero.
	 */
	public static BigDecimal getBaseBasis(Date startDate, Date endDate, BasisEnum basisEnum, DynamicObject[] workCalendars, List<Date> dateList, PayFrequeEnum freqEnum) {
		int betweenDays = 0;
		int days = 0;
		BigDecimal value = BigDecimal.ZERO;
		switch (basisEnum) {
			case Actual_actual:
			case ISDA_Actual_365:
				value = getBaseBasis_Act0Act(startDate, endDate);
				break;
			case SIA_30_360:
			case Actual_360:
			case BMA_30_360:
			case ISDA_30_360:
			case European_30_360:
			case Actual_365:
			case BUS_252:
			case Japanese_Actual_365:
				betweenDays = getBasis_BetweenDay(startDate, endDate, basisEnum, workCalendars);
				days = getBasis_YearDay(0, basisEnum);
				value = new BigDecimal(betweenDays).divide(new BigDecimal(days),10,BigDecimal.ROUND_HALF_UP);
				break;
			case ICMA_Actual_actual:
				value = getBaseBasis_ICMA_Actual_actual(startDate, endDate, freqEnum, null);
				break;
			default:
				break;
		}
		return value;
	}
	/**
	 * Only ICMA takes the resolver path. Every other basis goes to the six-argument overload,
	 * where the resolver plays no part.
	 */
	public static BigDecimal getBaseBasis(Date startDate, Date endDate, BasisEnum basisEnum, DynamicObject[] workCalendars, List<Date> dateList, PayFrequeEnum freqEnum, FreqPeriodListBean freqPeriodResolver) {
		BigDecimal value = BigDecimal.ZERO;
		if (basisEnum == BasisEnum.ICMA_Actual_actual) {
			value = getBaseBasis_ICMA_Actual_actual(startDate, endDate, freqEnum, freqPeriodResolver);
		} else {
			value = TradeBusinessHelper.getBaseBasis(startDate, endDate, basisEnum, workCalendars, dateList, freqEnum);
		}
		return value;
	}

	/**
	 * Without a resolver or a frequency, the method falls back to the calendar-year split. h1 is
	 * one period's share of a year, 1 / getFreque(). locatePeriod must return at least one period,
	 * because element 0 is read in both branches.
	 */
	private static BigDecimal getBaseBasis_ICMA_Actual_actual(Date startDate, Date endDate, PayFrequeEnum freqEnum, FreqPeriodListBean freqPeriodResolver) {
		if (freqPeriodResolver == null || freqEnum == null) {
			return getBaseBasis_Act0Act(startDate,endDate);
		}
		BigDecimal value = BigDecimal.ZERO;
		List<FreqPeriodBean> periods = freqPeriodResolver.locatePeriod(startDate, endDate);
		BigDecimal h1 = BigDecimal.ONE.divide(BigDecimal.valueOf(freqEnum.getFreque()), 10, BigDecimal.ROUND_HALF_UP);
		// The range sits in a single period, so the result is the share of that period times h1.
		// Example: with getFreque() 2, 91 days in a period of 182 days gives 0.5 × 91/182 = 0.25.
		if (periods.size() == 1) {
			FreqPeriodBean first = periods.get(0);

			BigDecimal firstDays = BigDecimal.valueOf(TcDateUtils.getDiffDays(startDate, endDate));
			BigDecimal firstFreqDays = BigDecimal.valueOf(TcDateUtils.getDiffDays(freqPeriodResolver.getPeriodStartDate(first), freqPeriodResolver.getPeriodEndDate(first)));
			value = h1.multiply(firstDays.divide(firstFreqDays, 10, BigDecimal.ROUND_HALF_UP)).setScale(10, BigDecimal.ROUND_HALF_UP);
			logger.info(String.format("startdate:%tF, enddate:%tF, period:%s, days:%s, freqdays:%s, 1/h=%s, result=%s"
					,startDate, endDate, first, firstDays, firstFreqDays, h1, value));
		} else {
			// The first stub counts from startDate to the first period's end. The last
			// stub counts from the last period's start to endDate. Each period in between adds a
			// whole 1, with n = size − 2. Each stub is divided by its own period length, taken
			// from the resolver's start and end dates.
			FreqPeriodBean first = periods.get(0);

			BigDecimal firstDays = BigDecimal.valueOf(TcDateUtils.getDiffDays(startDate, freqPeriodResolver.getPeriodEndDate(first)));
			BigDecimal firstFreqDays = BigDecimal.valueOf(TcDateUtils.getDiffDays(freqPeriodResolver.getPeriodStartDate(first), freqPeriodResolver.getPeriodEndDate(first)));

			FreqPeriodBean last = periods.get(periods.size() - 1);

			BigDecimal lastDays = BigDecimal.valueOf(TcDateUtils.getDiffDays(freqPeriodResolver.getPeriodStartDate(last), endDate));
			BigDecimal lastFreqDays = BigDecimal.valueOf(TcDateUtils.getDiffDays(freqPeriodResolver.getPeriodStartDate(last), freqPeriodResolver.getPeriodEndDate(last)));

			BigDecimal n = BigDecimal.valueOf(periods.size() - 2);
			value = h1.multiply(firstDays.divide(firstFreqDays, 10, BigDecimal.ROUND_HALF_UP).add(lastDays.divide(lastFreqDays, 10, BigDecimal.ROUND_HALF_UP)).add(n)).setScale(10, BigDecimal.ROUND_HALF_UP);
			logger.info(String.format("startdate:%tF, enddate:%tF, firstperiod:%s, firstdays:%s, firstfreqdays:%s, lastperiod:%s, lastdays:%s, lastfreqdays:%s, n=%s, 1/h=%s, result=%s"
					,startDate, endDate, first, firstDays, firstFreqDays, last, lastDays, lastFreqDays, n, h1, value));
		}
		return value;
	}
	
	/**
	 * year is read only by the Actual_actual and ISDA_Actual_365 branch. Every other basis has a
	 * fixed year length, and bases not listed default to 365.
	 */
	public static int getBasis_YearDay(int year, BasisEnum basisEnum) {
		int days = 0;
		switch (basisEnum) {
			case Actual_actual:
			case ISDA_Actual_365:
				if (TcDateUtils.isLeapYear(year)) {
					days = 366;
					break;
				}
				days = 365;
				break;
			case SIA_30_360:
			case Actual_360:
			case BMA_30_360:
			case ISDA_30_360:
			case European_30_360:
				days = 360;
				break;
			case Actual_365:
				days = 365;
				break;
			case BUS_252:
				days = 252;
				break;
			case Japanese_Actual_365:
				days = 365;
				break;
			default:
			    days = 365;
				break;
		}
		return days;
	}
	
	
	/**
	 * Returns the numerator of the year fraction. The 30/360 variants adjust the day numbers and
	 * then use d2 − d1 + 30·(m2 − m1) + 360·(y2 − y1). The actual variants use
	 * TcDateUtils.getDiffDays on the two Calendar times.
	 */
	public static int getBasis_BetweenDay(Date startDate, Date endDate, BasisEnum basisEnum,DynamicObject[] workCalendars) {
		int dayCount = 0;
		Calendar start = Calendar.getInstance();
		start.setTime(startDate);
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		// Calendar months are zero-based, so a month value of 1 below means February.
		int y1 = start.get(Calendar.YEAR);
		int m1 = start.get(Calendar.MONTH);
		int d1 = start.get(Calendar.DATE);
		int maxDayStart = start.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		Calendar end = Calendar.getInstance();
		end.setTime(endDate);
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		int y2 = end.get(Calendar.YEAR);
		int m2 = end.get(Calendar.MONTH);
		int d2 = end.get(Calendar.DATE);
		int maxDayEnd  = end.getActualMaximum(Calendar.DAY_OF_MONTH);
		
		switch (basisEnum) {
			// When both dates are the last day of February, d2 becomes 30. A start on its month's
			// last day then becomes 30. An end on the 31st drops to 30 only if d1 is now 30.
			// Example: 28 Feb 2023 to 31 Mar 2023 gives 30 − 30 + 30 = 30.
			case SIA_30_360:// 30/360(SIA)
				if ((m1 == 1 && d1 == maxDayStart)
						&& (m2 == 1 && d2 == maxDayEnd)) {
					d2 = 30;
				}
				if (d1 == maxDayStart) {
					d1 = 30;
				}
				if (d2 == 31 && d1 == 30) {
					d2 = 30;
				}
				dayCount = d2 - d1 + 30 * (m2 - m1) + 360 * (y2 - y1);
				break;
			case Actual_360:// Actual/360
				dayCount = TcDateUtils.getDiffDays(start.getTime(), end.getTime());
		        break;
			case Actual_actual:// Actual/365/actual
			case ISDA_Actual_365:// Actual/365(ISDA)
				dayCount = TcDateUtils.getDiffDays(start.getTime(), end.getTime());
				break;
			// This follows the SIA rule but leaves out the February end-date step.
			case BMA_30_360:// 30/360(BMA)
				if (d1 == maxDayStart) {
					d1 = 30;
				}
				if (d2 == 31 && d1 == 30) {
					d2 = 30;
				}
				dayCount = d2 - d1 + 30 * (m2 - m1) + 360 * (y2 - y1);
				break;
			// Only a start on the 31st is changed, so 28 Feb stays 28. Example: 28 Feb to 31 Mar
			// keeps d2 at 31 and gives 31 − 28 + 30 = 33.
			case ISDA_30_360:// 30/360(ISDA)
				if (d1 == 31) {
					d1 = 30;
				}
				if (d2 == 31 && d1 == 30) {
					d2 = 30;
				}
				dayCount = d2 - d1 + 30 * (m2 - m1) + 360 * (y2 - y1);
				break;
			// Both 31sts become 30 with no condition. Example: 31 Jan to 31 Mar gives 30 − 30 + 60
			// = 60.
			case European_30_360:// 30/360 (European)
				if (d1 == 31) {
					d1 = 30;
				}
				if (d2 == 31) {
					d2 = 30;
				}
				dayCount = d2 - d1 + 30 * (m2 - m1) + 360 * (y2 - y1);
				break;
			case Actual_365:// Actual/365(Fixed)
				dayCount = TcDateUtils.getDiffDays(start.getTime(), end.getTime());
				break;
			// Collects fbasedataid_id from each non-null calendar row. A null array passes an
			// empty id array to WorkCalendarHelper.getWorkDayCount.
			case BUS_252:// BUS/252
				List<Long> ids = new ArrayList<>();
				Long[] calendarIds =new  Long[0];
				if(workCalendars!=null){

					for (DynamicObject wc : workCalendars) {
						if (wc != null) {
							ids.add(wc.getLong("fbasedataid_id"));
						}
					}
				}
				dayCount = WorkCalendarHelper.getWorkDayCount(ids.toArray(calendarIds), start.getTime(), TcDateUtils.getLastDay(end.getTime(), 1));
				break;
			// Takes the actual day count, minus one for each 29 February of the years from y1 to y2
			// that lies within [startDate, endDate], inclusive at both ends.
			case Japanese_Actual_365:// Actual/365(JPY)
				dayCount = TcDateUtils.getDiffDays(start.getTime(), end.getTime());
				for (int year = y1; year <= y2; year++) if (TcDateUtils.isLeapYear(year)) {
					Calendar leap = Calendar.getInstance();
					leap.setTime(startDate);
					leap.set(Calendar.YEAR, year);
					leap.set(Calendar.MONTH, Calendar.FEBRUARY);
					leap.set(Calendar.DATE, 29);
					if (!leap.getTime().before(startDate) && !leap.getTime().after(endDate)) {
						dayCount--;
					}
				}
				break;
			case ICMA_Actual_actual:
				dayCount = TcDateUtils.getDiffDays(start.getTime(), end.getTime());
				break;
			default:
				dayCount = TcDateUtils.getDiffDays(start.getTime(), end.getTime());
				break;
		}
		return dayCount;
	}

	/**
	 * Walks each calendar year from startYear to endYear. Each segment runs from startDate or 1
	 * January of that year to 1 January of the next year or endDate. Its actual days are divided
	 * by 365 or 366 for that year. Example: 1 Dec 2023 to 1 Mar 2024 gives 31/365 + 60/366.
	 */
	private static BigDecimal getBaseBasis_Act0Act(Date startDate, Date endDate){
		Calendar start = Calendar.getInstance();
		start.setTime(startDate);
		Calendar end = Calendar.getInstance();
		end.setTime(endDate);
		// 按自然年分段，累加各段实际天数/当年天数
		
		BigDecimal value = BigDecimal.ZERO;
		int startYear = start.get(Calendar.YEAR);
		int endYear = end.get(Calendar.YEAR);
		int segmentDays = 0;
		int yearDays = 0;
		Calendar segmentStart = Calendar.getInstance();
		Calendar segmentEnd = Calendar.getInstance();
		for (int i = startYear; i <= endYear; i++) {
			if (i == startYear) {
				// From this point segmentStart is the same object as start, so the later set calls change
				// start too. start is not read again.
				segmentStart = start;
			} else {
				segmentStart.set(Calendar.YEAR, i);
				segmentStart.set(Calendar.MONTH, Calendar.JANUARY);
				segmentStart.set(Calendar.DATE, 1);
			}

			if (i == endYear) {
				segmentEnd = end;
			} else {
				segmentEnd.set(Calendar.YEAR, i + 1);
				segmentEnd.set(Calendar.MONTH, Calendar.JANUARY);
				segmentEnd.set(Calendar.DATE, 1);
			}
			
			segmentDays = TcDateUtils.getDiffDays(segmentStart.getTime(), segmentEnd.getTime());
			if (TcDateUtils.isLeapYear(i)) {
				yearDays = 366;
			} else {
				yearDays = 365;
			}

			value = value.add(new BigDecimal(segmentDays).divide(new BigDecimal (yearDays), 10, BigDecimal.ROUND_HALF_UP));
		}
		return value;
	}
	

	/**
	 * 计算ICMA(ActAct)计息基准
	 * @param startDate
	 * @param endDate
	 * @param dateList
	 * @param freqEnum
	 * @return
	 */
	private static BigDecimal getBaseBasis_ICMA_Actual_actual(Date startDate, Date endDate, List<Date> dateList,PayFrequeEnum freqEnum) {
		// 无日期列表时按365天计算
		if(EmptyUtil.isEmpty(dateList)){
			return BigDecimal.valueOf(TcDateUtils.getDiffDays(startDate, endDate)/365);
		}
		// A list of exactly two dates is treated as one yearly period, which replaces freqEnum.
		if(EmptyUtil.isNoEmpty(dateList)&&dateList.size()==2){
			freqEnum=PayFrequeEnum.year;
		}
		// end_forw is one payment interval before endDate. n is one period's share of a year.
		Date end_forw = PayFrequeEnum.getLastDateByPayfreq(endDate, freqEnum);
		BigDecimal n = BigDecimal.ONE.divide(new BigDecimal(freqEnum.getFreque()), 10, BigDecimal.ROUND_HALF_UP);
		// 区间恰好为一个付息周期
		if (end_forw.compareTo(startDate) == 0) {
			return n;
		}
		// endDate 在末尾日
		if (endDate.compareTo(dateList.get(dateList.size() - 1)) == 0) {
			// When endDate is the last listed date, counting goes forward from startDate. Each
			// whole period adds n through recursion, until the next step would pass endDate. What
			// is left is the share of actual days in that last period.
			Date start_after=PayFrequeEnum.getNextDateByPayfreq(startDate, freqEnum);
			if(start_after.after(endDate)){
				BigDecimal actDays= new BigDecimal(TcDateUtils.getDiffDays(startDate, endDate));
				BigDecimal freqDays=new BigDecimal(TcDateUtils.getDiffDays(startDate, start_after));
				return actDays.divide(freqDays, 10,BigDecimal.ROUND_HALF_UP).multiply(n);	
			}
			return n.add(getBaseBasis_ICMA_Actual_actual(start_after, endDate,dateList,freqEnum));
		}
		// startDate 处于end_forw之后，按不足一期计算
		if (end_forw.before(startDate)) {
			// freqDays is the full period that ends at endDate.
			BigDecimal actDays= new BigDecimal(TcDateUtils.getDiffDays(startDate, endDate));
			BigDecimal freqDays=new BigDecimal(TcDateUtils.getDiffDays(end_forw, endDate));
			return actDays.divide(freqDays, 10,BigDecimal.ROUND_HALF_UP).multiply(n);	
		}
		// The whole period from end_forw to endDate adds n, and the recursion carries on with the
		// earlier remainder. Example: with getFreque() 2, one full interval plus 91 days of a
		// 182-day interval gives 0.5 + 0.5 × 91/182 = 0.75.
		return n.add(getBaseBasis_ICMA_Actual_actual(startDate, end_forw,dateList,freqEnum));
	}


	/**
	 * 用于初始化工作日历
	 * @param model
	 * @param view
	 * @param currencyField
	 * @param workCalendarField
	 */
	public static void initWorkCalendar(IDataModel model, IFormView view, String currencyField, String workCalendarField) {
		// Fills the field only when it is empty and a currency is chosen, so a calendar already
		// picked is never replaced. The trade type comes from the form's protecttype parameter,
		// and Long.valueOf throws if that value is not numeric.
		DynamicObjectCollection workCalendar = (DynamicObjectCollection)model.getValue(workCalendarField);
		DynamicObject currency = (DynamicObject)model.getValue(currencyField);
		if(EmptyUtil.isEmpty(workCalendar) && EmptyUtil.isNoEmpty(currency)){
			String protecttype = view.getFormShowParameter().getCustomParam("protecttype");
			if(!EmptyUtil.isEmpty(protecttype)){
				// 按交易类型和币别查询默认工作日历
				String sSQL = "Select FBaseDataId From T_Tbd_Default def left join T_Tbd_Default_Entrys entry on def.FId = entry.FId left join T_Tbd_Default_SubEntrys sub on entry.FEntryId = sub.FEntryId left join T_Tbd_Default_Sub_wc wc on sub.FDetailId = wc.FDetailId Where FTradeTypeId = ? and FCurrencyId = ?";
				DataSet ds = DB.queryDataSet("default",DBRouteConst.TC, sSQL, new Object[]{Long.valueOf(protecttype),currency.getLong("id")});
				if(!ds.isEmpty()){
					// The set drops ids repeated across joined rows, and rows with an empty id are
					// skipped.
					Set<Long> idSet = new HashSet<Long>();
					Iterator<Row> it = ds.iterator();
					while(it.hasNext()){
						Row row = it.next();
						if(EmptyUtil.isNoEmpty(row.getLong("FBaseDataId"))){
							idSet.add(row.getLong("FBaseDataId"));
						}
					}
					if(idSet.size()>0){
						// Nothing is written when the query returns no usable id.
						model.setValue(workCalendarField, idSet.toArray());
					}
				}
				ds.close();
			}
		}
	}

	/**
	 * 用于设置市场初始值
	 * @param model
	 * @param view
	 * @param marketField
	 * @param currencyField
	 */
	public static void initMarketValue(IDataModel model, IFormView view, String marketField, String currencyField) {
		// Unlike initWorkCalendar, this overwrites the market field whenever a currency is chosen,
		// without looking at the field's current value.
		DynamicObject currency = (DynamicObject)model.getValue(currencyField);
		if(EmptyUtil.isNoEmpty(currency)){
			String protecttype = view.getFormShowParameter().getCustomParam("protecttype");
			if(!EmptyUtil.isEmpty(protecttype)){
				String sSQL = "Select FMarketId From T_Tbd_Default def left join T_Tbd_Default_Entrys entry on def.FId = entry.FId left join T_Tbd_Default_SubEntrys sub on entry.FEntryId = sub.FEntryId Where FTradeTypeId = ? and FCurrencyId = ?";
				DataSet ds = DB.queryDataSet("default",DBRouteConst.TC, sSQL, new Object[]{Long.valueOf(protecttype),currency.getLong("id")});
				if(!ds.isEmpty()){
					Iterator<Row> it = ds.iterator();
					// Only the first row is used. When several defaults match the same trade type
					// and currency, the query's row order decides which one is set.
					if(it.hasNext()){
						Row row = it.next();
						if(EmptyUtil.isNoEmpty(row.getLong("FMarketId"))){
							model.setValue(marketField, row.getLong("FMarketId"));
						}
					}
				}
				ds.close();
			}
		}
	}
	
}
