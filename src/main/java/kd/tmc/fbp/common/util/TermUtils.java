/*
 * Forwards term parsing, formatting and date arithmetic unchanged to TermHelper, so both classes
 * give the same results for the same y-m-d term.
 */
package kd.tmc.fbp.common.util;

import java.util.Date;
import java.util.Map;

import kd.tmc.fbp.common.helper.TermHelper;

/**
 * y**m**d 形式的期限，与 {@link TermHelper} 的同名方法一致
 */
public class TermUtils {

    /** 解析期限，返回键 y、m、d */
    public static Map<String, Integer> getYMD(String term) {
        return TermHelper.getYMD(term);
    }

    public static String getFormatStr(int year, int month, int day) {
        return TermHelper.getFormatStr(year, month, day);
    }

    /** 基准日加上期限 */
    public static Date getDateByTerm(String term, Date date) {
        return TermHelper.getDateByTerm(term, date);
    }
}
