/*
 * Checks the static lookups of several code-table enums. Each lookup maps a stored string value to
 * a display name, an enum constant or a related property, and most give null for a value they do
 * not know. The second test also checks the investment-type predicates and the order of the fixed
 * group.
 */
package kd.tmc.fbp.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.enums.MarkPriceEnum;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;
import kd.tmc.fbp.common.enums.MatchPlanEnum;
import kd.tmc.fbp.common.enums.MatchRelEnum;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.enums.OppUnitTypeEnum;
import kd.tmc.fbp.common.enums.PayBusinessTypeEnum;
import kd.tmc.fbp.common.mq.TmcMQTypeEnum;

public class EnumLookupTest {

    @Test
    public void namesAndEnumsByStoredValue() {
        assertEquals("定期存款", InvestTypeEnum.getName("fixed"));
        assertEquals(InvestTypeEnum.huge, InvestTypeEnum.getEnumByValue("huge"));
        assertEquals(TmcMQTypeEnum.AUTO_ASYNC_DEL_RECPAY, TmcMQTypeEnum.getEnum("autoasyncdeleterecpay"));
    }

    @Test
    public void lookupsOfEveryCodeTable() {
        assertEquals("无需匹配", MatchStatusEnum.getName("8"));
        // "9" is outside the status table, so the name lookup returns null rather than throwing.
        assertNull(MatchStatusEnum.getName("9"));
        assertEquals("均价", MarkPriceEnum.getName("avg_price"));
        assertEquals("包含", MatchPlanEnum.getName("contain"));
        assertEquals("entry.e_bankcheckflag", MatchBizTypeEnum.getMatchBizTypeEnum("agentpay").getBankCheckFlagProp());
        assertEquals("外币兑换单", MatchBizTypeEnum.getName("exchange"));
        // A value that is not exactly one of the codes finds no business type and returns null.
        assertNull(MatchBizTypeEnum.getMatchBizTypeEnum("rec1"));
        assertEquals(MatchRelEnum.MANY_TO_ONE, MatchRelEnum.getByValue("many-one"));
        // An empty value falls back to ONE_TO_ONE instead of null, unlike the other lookups here.
        assertEquals(MatchRelEnum.ONE_TO_ONE, MatchRelEnum.getByValue(""));
        assertEquals("职员", OppUnitTypeEnum.getNameByType("bos_user"));
        assertEquals("withdrawal", PayBusinessTypeEnum.getSubBizType("walletessay"));
        assertEquals("数币转账", PayBusinessTypeEnum.getName("wallettransfer"));
        assertNull(TmcMQTypeEnum.getEnum("none"));

        // isFixed holds for every member of the group that getFixedGroup returns, so a structure
        // deposit counts as fixed and a notice deposit does not.
        assertTrue(InvestTypeEnum.isFixed("structure"));
        assertFalse(InvestTypeEnum.isFixed("notice"));
        assertTrue(InvestTypeEnum.isNotice("notice"));
        assertTrue(InvestTypeEnum.isStructure("structure"));
        assertArrayEquals(new String[]{"fixed", "structure", "huge"}, InvestTypeEnum.getFixedGroup());
    }
}
