package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** CRD1: the available amount of a credit limit as bills occupy, return and give back their share (creditm service). */
public class CrdAvailableTest {

    private static Date d(String s) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(s);
    }

    private static DynamicObject save(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private static long limit(String number, String total) throws ParseException {
        long org = (Long) save("bos_org", "number", number, "enable", true).getPkValue();
        return (Long) save("cfm_creditlimit", "billno", number, "org", org, "credittype", 11L,
                "totalamt", new BigDecimal(total), "startdate", d("2024-01-01"), "enddate", d("2024-12-31")).getPkValue();
    }

    private static String available(long limit) throws ParseException {
        return plain(CreditLimitServiceHelper.getCreditLimitAvaAmt(limit, null, 11L, d("2024-03-01"), d("2024-06-30")));
    }

    private static String plain(BigDecimal amount) {
        return amount.stripTrailingZeros().toPlainString();
    }

    @Test
    public void availableFallsOnConfirmAndRisesOnCancel() throws ParseException {
        long limit = limit("CL-1", "1000");
        DynamicObject loan = save("cfm_loanbill", "billno", "LB-1", "amount", new BigDecimal("300"), "creditlimit", limit);
        assertEquals("1000", available(limit));

        CreditLimitServiceHelper.confirmCreditLimit(loan, null, false, d("2024-03-05"));
        assertEquals("700", available(limit));
        assertEquals("300", plain(CreditLimitServiceHelper.getCreditUseBill((Long) loan.getPkValue(), "cfm_loanbill")
                .getBigDecimal("amount")));

        CreditLimitServiceHelper.cancelCreditLimit(loan, null, false);
        assertEquals("1000", available(limit));
        assertNull(CreditLimitServiceHelper.getCreditUseBill((Long) loan.getPkValue(), "cfm_loanbill"));
        // a period the limit does not cover has nothing available
        assertEquals("0", plain(CreditLimitServiceHelper.getCreditLimitAvaAmt(limit, null, 11L, d("2025-01-01"), d("2025-03-01"))));
    }

    @Test
    public void preOccupationTurnsRealAndReturnsGiveBack() throws ParseException {
        long limit = limit("CL-2", "1000");
        DynamicObject apply = save("cfm_loanbill", "billno", "AP-1", "amount", new BigDecimal("500"), "creditlimit", limit);
        DynamicObject draw = save("cfm_loanbill", "billno", "LB-2", "amount", new BigDecimal("200"), "creditlimit", limit);
        DynamicObject repay = save("cfm_repaymentbill", "billno", "RP-1");
        Long repayId = (Long) repay.getPkValue();

        // the drawing takes over 200 of the application's pre-occupation: the total held stays 500
        CreditLimitServiceHelper.confirmCreditLimit(apply, null, true, d("2024-03-01"));
        assertEquals("500", available(limit));
        assertEquals(apply.getPkValue(), CreditLimitServiceHelper.confirmCreditLimit(draw, apply, false, d("2024-03-02")).getPreId());
        assertEquals("500", available(limit));
        assertEquals("200", plain(CreditLimitServiceHelper.getCreditUseBill((Long) apply.getPkValue(), "cfm_loanbill")
                .getBigDecimal("returnamt")));

        // a repayment gives back its amount until it is cancelled; the last one gives back all that is left
        CreditLimitServiceHelper.returnCreditLimit(repay, draw, false, new BigDecimal("50"), repayId, false, d("2024-04-01"));
        assertEquals("550", available(limit));
        CreditLimitServiceHelper.cancelReturnCreditLimit(repay, draw, false, repayId, false);
        assertEquals("500", available(limit));
        CreditLimitServiceHelper.returnCreditLimit(repay, draw, false, new BigDecimal("50"), repayId, true, d("2024-05-01"));
        assertEquals("700", available(limit));
        assertNull(CreditLimitServiceHelper.getCreditUseBill((Long) draw.getPkValue(), "cfm_loanbill"));

        // cancelling the drawing hands its 200 back to the application's pre-occupation
        CreditLimitServiceHelper.cancelCreditLimit(draw, apply, false);
        assertEquals("500", available(limit));
        assertEquals("0", plain(CreditLimitServiceHelper.getCreditUseBill((Long) apply.getPkValue(), "cfm_loanbill")
                .getBigDecimal("returnamt")));
    }
}
