/*
 * Checks three TmcBusinessBaseHelper lookups on one bank account: its control strategy in a
 * currency, the minimum balance that strategy keeps, and the latest bank balance. A second test
 * covers a strategy in another currency, an account without a strategy, and an account without
 * balance rows.
 */
package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.BaseData.d;
import static kd.tmc.fbp.common.helper.BaseData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.text.ParseException;

import org.junit.Test;

/** BASE3: the control strategy of a bank account in a currency, its minimum balance, the latest bank balance. */
public class BaseAcctStrategyTest {

    @Test
    public void strategyMinimumAndLatestBalance() throws ParseException {
        long cny = save("bd_currency", "number", "CNY");
        // The strategy belongs to CNY and keeps 500 as the account minimum.
        long strategy = save("am_strategy", "currency", cny, "miniacctlimit", new BigDecimal("500"));
        long acct = save("bd_accountbanks", "name", "基本户", "strategy", strategy);
        save("bei_bankbalance", "accountbank", acct, "currency", cny, "amount", new BigDecimal("80"), "modifytime", d("2024-03-01"));
        // Two balance rows; the one with the later modifytime, 120 on the second, is expected over
        // the earlier 80.
        save("bei_bankbalance", "accountbank", acct, "currency", cny, "amount", new BigDecimal("120"), "modifytime", d("2024-03-02"));

        assertEquals(0, new BigDecimal("500").compareTo(TmcBusinessBaseHelper.getD_MinRemainedAmt(null,
                TmcBusinessBaseHelper.getAcctStratg(acct, cny))));
        assertEquals(0, new BigDecimal("120").compareTo(TmcBusinessBaseHelper.getLastestBeBalance(acct, cny)));
    }

    @Test
    public void noStrategyOrOtherCurrencyGivesNoneAndNoBalanceGivesZero() {
        long cny = save("bd_currency", "number", "CNY");
        long usd = save("bd_currency", "number", "USD");
        long acct = save("bd_accountbanks", "name", "美元户", "strategy", save("am_strategy", "currency", usd));
        long plain = save("bd_accountbanks", "name", "一般户");

        // The account's strategy is in USD, so asking for CNY finds none.
        assertNull(TmcBusinessBaseHelper.getAcctStratg(acct, cny));
        assertNull(TmcBusinessBaseHelper.getAcctStratg(plain, cny));
        // A null strategy gives a minimum of zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(TmcBusinessBaseHelper.getD_MinRemainedAmt(null, null)));
        // assertEquals with equals, so the result must be BigDecimal.ZERO at scale 0, not 0.00.
        assertEquals(BigDecimal.ZERO, TmcBusinessBaseHelper.getLastestBeBalance(plain, cny));
    }
}
