/*
 * Checks TermHelper's handling of y-m-d terms: parsing and formatting, shifting a base date by a
 * term forward or back, measuring the term between two dates, choosing an interval for a term, and
 * validation that reports through a form view or throws TmcBizException.
 */
package kd.tmc.fbp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.form.IFormView;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class CalTermTest {

    private static Date d(String s) {
        return DateUtils.stringToDate(s, "yyyy-MM-dd");
    }

    @Test
    public void maturityDateFromTerm() {
        assertEquals(d("2025-07-31"), TermHelper.getDateByTerm("1y6m", d("2024-01-31")));
    }

    @Test
    public void parsesFormatsAndMeasuresTerms() {
        // Surrounding spaces are tolerated.
        Map<String, Integer> ymd = TermHelper.getYMD(" 2y3m10d ");
        assertEquals(Integer.valueOf(2), ymd.get(TermHelper.YEAR));
        assertEquals(Integer.valueOf(3), ymd.get(TermHelper.MONTH));
        assertEquals(Integer.valueOf(10), ymd.get(TermHelper.DAY));
        // Days are not carried into months: 45d stays 45 days.
        assertEquals(Integer.valueOf(45), TermHelper.getYMD("45d").get(TermHelper.DAY));
        // 2 × 12 + 3 = 27; the 10 days are dropped.
        assertEquals(27, TermHelper.transToMonth("2y3m10d"));
        // Zero parts are left out of the text.
        assertEquals("1y11m", TermHelper.getFormatStr(1, 11, 0));
        assertEquals("", TermHelper.getFormatStr(0, 0, 0));

        // Backward from 31 March, one month clamps to 29 February, and 1y1m to 28 February of
        // non-leap 2023.
        assertEquals(d("2024-02-29"), TermHelper.getLastDateByBaseDate4ymd("1m", d("2024-03-31")));
        assertEquals(d("2023-02-28"), TermHelper.getLastDateByBaseDate4ymd("1y1m", d("2024-03-31")));
        assertEquals(d("2024-04-10"), TermHelper.getNextDateByBaseDate4ymd("10d", d("2024-03-31")));
        // Here the date moves forward: 2024-03-31 plus 1 year and 10 days is 2025-04-10.
        assertEquals(d("2025-04-10"), TermHelper.getDateByBaseDate4ymd("1y10d", d("2024-03-31")));

        assertEquals("1y1m1d", TermHelper.getTerm_ymd(d("2024-01-31"), d("2025-03-01")));
        assertEquals("0d", TermHelper.getTerm_ymd(d("2024-01-31"), d("2024-01-31")));
        assertEquals("2m", TermHelper.callTermLargeEqualZore(d("2024-01-01"), d("2024-03-01")));
        // When the end precedes the start, the result is "0d" instead of a negative term.
        assertEquals("0d", TermHelper.callTermLargeEqualZore(d("2024-03-01"), d("2024-01-01")));

        assertEquals("1d", TermHelper.getIntervalByTerm("1m10d"));
        assertEquals("1m", TermHelper.getIntervalByTerm("2m"));
        assertEquals("3m", TermHelper.getIntervalByTerm("1y5m"));
        assertEquals("6m", TermHelper.getIntervalByTerm("1y"));
    }

    @Test
    public void rejectsTermsOutOfFormatOrRange() {
        List<String> shown = new ArrayList<>();
        // A dynamic proxy implements IFormView, recording the text of every showErrorNotification
        // call and returning null from all other methods.
        IFormView view = (IFormView) Proxy.newProxyInstance(IFormView.class.getClassLoader(), new Class<?>[]{IFormView.class},
                (proxy, method, args) -> {
                    if ("showErrorNotification".equals(method.getName())) {
                        shown.add((String) args[0]);
                    }
                    return null;
                });
        // The largest accepted parts, 100y, 1200m and 36600d, pass without any notification.
        assertTrue(TermHelper.isRightFormat(null, view, "100y1200m36600d"));
        assertTrue(shown.isEmpty());
        // Wrong order, then each bound exceeded by one; the four rejections produce four
        // notifications in all.
        assertFalse(TermHelper.isRightFormat(null, view, "1m2y"));
        assertFalse(TermHelper.isRightFormat(null, view, "101y"));
        assertFalse(TermHelper.isRightFormat(null, view, "1201m"));
        assertFalse(TermHelper.isRightFormat(null, view, "36601d"));
        assertEquals(4, shown.size());
        assertEquals("期限不能大于100y", shown.get(1));
        // parsing takes the whole term or refuses it
        for (String term : new String[]{"abc", "3m1y"}) {
            try {
                // Each bad term must throw; fail(term) names any term that did not.
                TermHelper.getYMD(term);
                fail(term);
            } catch (TmcBizException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("时间间隔格式有误"));
            }
        }
    }
}
