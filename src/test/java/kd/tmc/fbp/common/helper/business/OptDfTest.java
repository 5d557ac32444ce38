/*
 * Checks two OptionsBizHelper helpers. getDfMapValue reads a factor from a YieldCurveInfo's df map
 * and gives zero when the date, the map or the curve itself is missing. getMaxDate returns the
 * later of two dates as the very instance passed in.
 */
package kd.tmc.fbp.common.helper.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import kd.tmc.fbp.common.bean.tc.YieldCurveInfo;
import kd.tmc.fbp.common.util.DateUtils;

/** OPT6: the later of two dates and a discount factor read from a curve's result. */
public class OptDfTest {

    private static final Date SETTLE = DateUtils.stringToDate("2024-09-04", "yyyy-MM-dd");

    /**
     * A new curve on each call, holding one factor keyed at SETTLE.
     */
    private static YieldCurveInfo curve() {
        YieldCurveInfo curve = new YieldCurveInfo();
        curve.setDfMap(Collections.singletonMap(SETTLE, new BigDecimal("0.9823")));
        return curve;
    }

    @Test
    public void readsTheFactorOfTheSettlementDate() {
        assertEquals(new BigDecimal("0.9823"), OptionsBizHelper.getDfMapValue(curve(), SETTLE));
    }

    @Test
    public void givesZeroWithoutAFactorAndPicksTheLaterDate() {
        Date later = DateUtils.stringToDate("2024-09-05", "yyyy-MM-dd");
        // signum compares with zero whatever the scale, so 0 and 0.0000 both pass.
        assertEquals(0, OptionsBizHelper.getDfMapValue(curve(), later).signum());
        assertEquals(0, OptionsBizHelper.getDfMapValue(new YieldCurveInfo(), SETTLE).signum());
        assertEquals(0, OptionsBizHelper.getDfMapValue(null, SETTLE).signum());
        assertSame(later, OptionsBizHelper.getMaxDate(SETTLE, later));
        assertSame(later, OptionsBizHelper.getMaxDate(later, SETTLE));
        // equal dates: the first one
        Date same = new Date(SETTLE.getTime());
        // An equal but distinct instance, so assertSame shows that the first argument wins a tie.
        assertSame(same, OptionsBizHelper.getMaxDate(same, SETTLE));
    }
}
