/*
 * Defines payment frequencies. Each constant's name field is a period spec, a count followed by a
 * unit letter m, d, y or w, and its value is the constant's name. getNextDateByPayfreq and
 * getLastDateByPayfreq parse that spec and move a date forward or back with DateUtils.
 * compareFreq, getFreqMax and getFreqMin rank two frequencies by the date each reaches from a
 * common start. getFreque, getMonth and getDay return fixed numbers for a handful of constants and
 * defaults for the rest.
 */
package kd.tmc.fbp.common.enums;

import java.util.Date;

import kd.tmc.fbp.common.util.DateUtils;

/**
 * 
 * 兑付频率标识
 * 
 */
public enum PayFrequeEnum {

	/**
	 * Several specs describe the same span under different constants: year is "12m" while oneYear
	 * is "1y", and twoWeek "2w" matches twoweek "14d" in length. atsight and exprie carry no
	 * count.
	 */
	twoWeek("2w", "twoWeek"), threeWeek("3w", "threeWeek"), month("1m", "month"), twoMonth("2m", "twoMonth"),
	season("3m", "season"), fourMonth("4m", "fourMonth"), fiveMonth("5m", "fiveMonth"), hyear("6m", "hyear"),
	sevenMonth("7m", "sevenMonth"), eightMonth("8m", "eightMonth"), nineMonth("9m", "nineMonth"),
	tenMonth("10m", "tenMonth"), elevenMonth("11m", "elevenMonth"), oneYear("1y", "oneYear"), twoYear("2y", "twoYear"),
	threeYear("3y", "threeYear"), fourYear("4y", "fourYear"), fiveYear("5y", "fiveYear"), sixYear("6y", "sixYear"),
	sevenYear("7y", "sevenYear"), eightYear("8y", "eightYear"), nineYear("9y", "nineYear"), tenYear("10y", "tenYear"),
	twentyYear("20y", "twentyYear"), thirtyYear("30y", "thirtyYear"), year("12m", "year"),
	twoweek("14d", "twoweek"), sevenDay("7d", "sevenDay"), week("1w", "week"), day("1d", "day"), atsight("atsight", "atsight"),
	exprie("exprie", "exprie");
	/**
	 * Holds the period spec, not a localized label, so getName returns strings such as "6m".
	 */
	private String name;

	private String value;

	PayFrequeEnum(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}

	/**
	 * Maps a value such as "hyear" to its spec, "6m"; returns null when no value matches.
	 */
	public static String getName(String value) {
		String name = null;
		for (PayFrequeEnum data : PayFrequeEnum.values()) {
			if (data.getValue().equals(value)) {
				name = data.getName();
				break;
			}
		}
		return name;
	}

	/**
	 * Returns periods per year only for year (1), hyear (2), season (4) and month (12); every
	 * other constant, e.g. twoMonth or week, falls to the default of 1.
	 */
	public int getFreque() {
		int freque = 0;
		switch (this) {
		case year:
			freque = 1;
			break;
		case hyear:
			freque = 2;
			break;
		case season:
			freque = 4;
			break;
		case month:
			freque = 12;
			break;
		default:
			freque = 1;
			break;
		}
		return freque;
	}

	/**
	 * Returns months per period for year (12), hyear (6), season (3) and month (1); all others
	 * default to 1, so oneYear also gives 1 despite its "1y" spec.
	 */
	public int getMonth() {
		int month = 0;
		switch (this) {
		case year:
			month = 12;
			break;
		case hyear:
			month = 6;
			break;
		case season:
			month = 3;
			break;
		case month:
			month = 1;
			break;
		default:
			month = 1;
			break;
		}
		return month;
	}
	
	/**
	 * Gives day counts for the week and day constants: threeWeek 21, twoWeek and twoweek 14,
	 * sevenDay and week 7, day 1. Month- and year-based constants give 0.
	 */
	public int getDay() {
		int day = 0;
		switch (this) {
		case threeWeek:
			day = 21;
			break;
		case twoWeek:
		case twoweek:
			day = 14;
			break;
		case sevenDay:
		case week:
			day = 7;
			break;
		case day:
			day = 1;
			break;
		default:
			day = 0;
			break;
		}
		return day;
	}

	/**
	 * Classifies by the characters in the spec: "3m" gives "month", "14d" gives "day", and
	 * "atsight" gives "atsight". Year specs like "1y", week specs like "2w" and "exprie" contain
	 * none of these, so they return null.
	 */
	public String payFrequeType() {
		if (this.getName().contains("m"))
			return "month";
		else if (this.getName().contains("d"))
			return "day";
		else if (this.getName().contains("atsight"))
			return "atsight";
		return null;
	}

	/**
	 * Advances referdate by both frequencies and compares the results, so the result is negative
	 * when freqEnum0 is the shorter period, e.g. month against season.
	 */
	public static int compareFreq(Date referdate, PayFrequeEnum freqEnum0, PayFrequeEnum freqEnum1) {
		Date date0 = getNextDateByPayfreq(referdate, freqEnum0);
		Date date1 = getNextDateByPayfreq(referdate, freqEnum1);
		return date0.compareTo(date1);
	}

	/**
	 * Uses today's date as the common start and returns the frequency that reaches later, e.g.
	 * month against season yields season; on a tie, such as year against oneYear, freqEnum1 is
	 * returned.
	 */
	public static PayFrequeEnum getFreqMax(PayFrequeEnum freqEnum0, PayFrequeEnum freqEnum1) {
		Date date = DateUtils.getCurrentDate();
		Date date0 = getNextDateByPayfreq(date, freqEnum0);
		Date date1 = getNextDateByPayfreq(date, freqEnum1);
		return date0.compareTo(date1) > 0 ? freqEnum0 : freqEnum1;
	}

	/**
	 * Mirrors getFreqMax, keeping the frequency that reaches the earlier date; on a tie freqEnum1
	 * is returned.
	 */
	public static PayFrequeEnum getFreqMin(PayFrequeEnum freqEnum0, PayFrequeEnum freqEnum1) {
		Date date = DateUtils.getCurrentDate();
		Date date0 = getNextDateByPayfreq(date, freqEnum0);
		Date date1 = getNextDateByPayfreq(date, freqEnum1);
		return date0.compareTo(date1) < 0 ? freqEnum0 : freqEnum1;
	}

	/**
	 * Tests the unit letters in the order m, d, y, w and takes the text before the letter as the
	 * count. For example, "3m" moves three months, "14d" moves 14 days, "10y" moves ten years, and
	 * "2w" moves 2*7=14 days. atsight and any spec with none of these letters, such as "exprie",
	 * return referdate unchanged.
	 */
	public static Date getNextDateByPayfreq(Date referdate, PayFrequeEnum freqEnum) {
		Date date;
		if (freqEnum == atsight) {
			date = referdate;
		} else {
			String name = freqEnum.getName();
			int period = 0;
			if (name.contains("m")) {
				period = Integer.parseInt(name.split("m")[0]);
				date = DateUtils.getNextMonth(referdate, period);
			} else if (name.contains("d")) {
				period = Integer.parseInt(name.split("d")[0]);
				date = DateUtils.getNextDay(referdate, period);
			} else if (name.contains("y")) {
				period = Integer.parseInt(name.split("y")[0]);
				date = DateUtils.getNextYear(referdate, period);
			} else if (name.contains("w")) {
				period = Integer.parseInt(name.split("w")[0]);
				date = DateUtils.getNextDay(referdate, period * 7);
			} else {
				date = referdate;
			}
		}
		return date;
	}

	/**
	 * exprie is answered with endDate whatever referdate is; every other frequency is delegated to
	 * the two-argument form.
	 */
	public static Date getNextDateByPayfreq(Date referdate, PayFrequeEnum freqEnum, Date endDate) {
		if (freqEnum == PayFrequeEnum.exprie) {
			return endDate;
		}
		return getNextDateByPayfreq(referdate, freqEnum);
	}

	/**
	 * Same parsing as getNextDateByPayfreq but moves backwards, e.g. "2w" goes back 14 days and
	 * "6m" back six months. atsight and unmatched specs return referdate.
	 */
	public static Date getLastDateByPayfreq(Date referdate, PayFrequeEnum freqEnum) {
		Date date;
		if (freqEnum == atsight) {
			date = referdate;
		} else {
			String name = freqEnum.getName();
			int period = 0;
			if (name.contains("m")) {
				period = Integer.parseInt(name.split("m")[0]);
				date = DateUtils.getLastMonth(referdate, period);
			} else if (name.contains("d")) {
				period = Integer.parseInt(name.split("d")[0]);
				date = DateUtils.getLastDay(referdate, period);
			} else if (name.contains("y")) {
				period = Integer.parseInt(name.split("y")[0]);
				date = DateUtils.getLastYear(referdate, period);
			} else if (name.contains("w")) {
				period = Integer.parseInt(name.split("w")[0]);
				date = DateUtils.getLastDay(referdate, period * 7);
			} else {
				date = referdate;
			}
		}
		return date;
	}
	
	/**
	 * Looks up by period spec rather than value, e.g. "6m" gives hyear; "14d" and "2w" resolve to
	 * different constants. Returns null when no spec matches.
	 */
	public static PayFrequeEnum getEnumByName(String name) {
		PayFrequeEnum payFrequeEnum = null;
		for (PayFrequeEnum data : PayFrequeEnum.values()) {
			if (data.getName().equals(name)) {
				payFrequeEnum = data;
				break;
			}
		}
		return payFrequeEnum;
	}

}
