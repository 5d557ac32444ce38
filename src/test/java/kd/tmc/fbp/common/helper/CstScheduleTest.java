/*
 * Checks CostShareServiceHelper.getCostShareList over the three months of QUARTER, first by
 * straight line and then by effective interest. It also checks that dealCurrencyTailDiff spreads
 * the rounding so the shares sum exactly. interest() fixes a face amount of 1000, a rate of 0.05,
 * no basis and scale 2, and varies only the starting carrying amount.
 */
package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.DebtData.d;
import static kd.tmc.fbp.common.helper.DebtData.eq;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.bean.CostShareInfo;
import kd.tmc.fbp.common.enums.BasisEnum;

public class CstScheduleTest {

    /**
     * The months have 31, 29 and 31 days, 91 in all.
     */
    private static final List<Pair<Date, Date>> QUARTER = Arrays.asList(Pair.of(d("2024-01-01"), d("2024-01-31")),
            Pair.of(d("2024-02-01"), d("2024-02-29")), Pair.of(d("2024-03-01"), d("2024-03-31")));

    private static List<CostShareInfo> interest(String initCcbAmt) {
        return CostShareServiceHelper.getCostShareList(QUARTER, new BigDecimal("1000"), new BigDecimal(initCcbAmt),
                new BigDecimal("0.05"), null, 2, "interest");
    }

    @Test
    public void straightLineSharesTheAmountByDays() {
        // 910 over 91 days is 10 a day, which gives 310, 290 and 310.
        List<CostShareInfo> infos = CostShareServiceHelper.getCostShareList(QUARTER, new BigDecimal("910"), null, null,
                BasisEnum.Actual_360, 2, "straight");
        assertEquals(29, infos.get(1).getDays());
        eq("310", infos.get(0).getAmAmt());
        eq("290", infos.get(1).getAmAmt());
        eq("310", infos.get(2).getAmAmt());
    }

    @Test
    public void effectiveInterestAccretesToTheFaceAmount() {
        List<CostShareInfo> infos = interest("990");
        // Starting from 990, the carrying amount at the end of the last month is expected to be
        // within 0.001 of the face 1000.
        assertTrue(infos.get(2).getCcbEndAmt().subtract(new BigDecimal("1000")).abs().compareTo(new BigDecimal("0.001")) <= 0);
        eq("0.091", infos.get(0).getYtm().setScale(3, BigDecimal.ROUND_HALF_UP));
        // The 10 passed in is 1000 - 990. After this call the amounts have scale 2 and sum to
        // exactly 10.
        CostShareServiceHelper.dealCurrencyTailDiff(infos, new BigDecimal("10"), 2);
        BigDecimal sum = BigDecimal.ZERO;
        for (CostShareInfo info : infos) {
            sum = sum.add(info.getAmAmt());
        }
        eq("10", sum);
        assertEquals(2, infos.get(0).getAmAmt().scale());
    }

    @Test
    public void noYieldInRangeOrNothingToShare() {
        try {
            // Starting from 1 against a face of 1000, no yield is found within the iteration
            // limit, so a KDBizException is expected.
            interest("1");
            throw new AssertionError("no failure");
        } catch (KDBizException e) {
            assertEquals("超过最大迭代次数，计算失败。", e.getMessage());
        }
        // An empty period list or a zero amount gives an empty result instead of an error.
        assertTrue(CostShareServiceHelper.getCostShareList(new ArrayList<>(), BigDecimal.TEN, null, null, null, 2, "straight").isEmpty());
        assertTrue(CostShareServiceHelper.getCostShareList(QUARTER, BigDecimal.ZERO, null, null, null, 2, "interest").isEmpty());
    }
}
