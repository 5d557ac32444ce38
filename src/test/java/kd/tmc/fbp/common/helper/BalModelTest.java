/*
 * Exercises BalanceModelHelper against rows saved in handIn: three bank accounts, their bank
 * balances, one journal, pay bills in several statuses and currencies, schedule bills and one
 * balance model with three entries. handIn also registers ModelService so that model entries
 * naming the service get "25" back, or an exception for "fail". The tests then read balances by
 * type, sum the model, count and sum single entries, check configuration error messages and open
 * the formula dialog. All ids are static fields set once by handIn and read by every test.
 */
package kd.tmc.fbp.common.helper;

import static kd.tmc.fbp.common.helper.BalBankBalanceTest.d;
import static kd.tmc.fbp.common.helper.BalBankBalanceTest.save;
import static kd.tmc.fbp.common.helper.BalBankBalanceTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.bean.BalanceModelBean;
import kd.tmc.fbp.common.bean.BizBalanceModelBean;
import kd.tmc.fbp.common.bean.ModelRequestBean;
import kd.tmc.fbp.common.util.DateUtils;

public class BalModelTest {

    /**
     * Filter kept as the unpaid entry's apply condition; it admits only bills in status A, B or C,
     * so for account a in CNY it matches p1 (100) and p2 (20) but not the E bill of 30.
     */
    private static final String UNPAID = "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"in\",\"value\":[\"A\",\"B\",\"C\"]}]}}";
    /**
     * Ids assigned in handIn and shared by every test; they stay 0 until it has run.
     */
    private static long cny, a, b, c, p1, p2, model, payType, strategyType;

    /** The service a model's formula names, as the host deploys it. */
    public static class ModelService {
        /**
         * Gives "25" as a string for any argument except "fail", for which it throws; the tests
         * expect both the model sum and a count to read that string as 25.
         */
        public Object amount(Object kind) {
            if ("fail".equals(kind)) {
                throw new IllegalStateException("down");
            }
            return "25";
        }
    }

    private static String service(String kind) {
        // Service configuration in the JSON form a custom entry keeps; its single parameter
        // carries kind, and the "fail" case shows it arrives as the argument of
        // ModelService.amount.
        return "{\"cloud\":\"FCS\",\"appid\":\"fcs\",\"servicename\":\"balModelService\",\"methodname\":\"amount\",\"params\":[{\"val\":\"" + kind + "\"}]}";
    }

    /**
     * Saves the pairs on a new object of the entity and returns the id read from its "id" field.
     */
    private static long id(String entity, Object... kv) {
        return save(entity, kv).getLong("id");
    }

    private static DynamicObject entry(DynamicObject model, Object... kv) {
        // Adds a row to the model's "entry" collection and sets the pairs on it.
        return set(model.getDynamicObjectCollection("entry").addNew(), kv);
    }

    private static DynamicObject entry(Object... kv) {
        // Puts the row on a fresh, unsaved model, so single-entry calls can be tested outside the
        // saved model.
        return entry(BusinessDataServiceHelper.newDynamicObject("fcs_balancemodel"), kv);
    }

    private static long pay(String status, long acct, long cur, int amount) {
        return id("cas_paybill", "billstatus", status, "accountbank", acct, "currency", cur, "amount", BigDecimal.valueOf(amount));
    }

    private static String n(BigDecimal v) {
        // Strips trailing zeros so that a scaled result such as 1000.00 compares as "1000"; null
        // passes through so assertNull still works.
        return v == null ? null : v.stripTrailingZeros().toPlainString();
    }

    /**
     * Builds one item of a batch request; the currency is always CNY.
     */
    private static BizBalanceModelBean ask(String type, long acct) {
        BizBalanceModelBean bean = new BizBalanceModelBean();
        bean.setBalanceType(type);
        bean.setAccountId(acct);
        bean.setCurrencyId(cny);
        return bean;
    }

    private static String amount(String type, long acct) {
        return n(BalanceModelHelper.getAmount(new BalanceModelBean(), type, acct, cny));
    }

    @BeforeClass
    public static void handIn() {
        // Registered before any model entry is evaluated, under the appid and service name that
        // service() writes.
        DispatchServiceHelper.register("fcs", "balModelService", new ModelService());
        long org = id("bos_org", "name", "总部");
        // Bank name, bank category and logo reappear in the model's header bean.
        long bank = id("bd_finorginfo", "name", "招商银行", "bank_cate", id("bd_bankcgsetting", "name", "股份制"), "logo", "cmb.png");
        cny = id("bd_currency", "number", "CNY");
        long usd = id("bd_currency", "number", "USD");
        // Account a's strategy holds paycount 3, which the strategy count entry is expected to
        // return.
        a = id("bd_accountbanks", "bankaccountnumber", "62101", "company", org, "bank", bank, "issetbankinterface", true,
                "strategy", id("am_strategy", "paycount", 3));
        b = id("bd_accountbanks", "bankaccountnumber", "62102", "company", org, "bank", bank);
        c = id("bd_accountbanks", "bankaccountnumber", "62103", "company", org, "bank", bank, "finorgtype", "clearinghouse");
        // Account a has two balance rows; the tests expect the d(2) row's amount 1000 and its
        // modifytime, not the d(1) row's 900 or 800.
        save("bei_bankbalance", "accountbank", a, "currency", cny, "bizdate", d(1), "amount", new BigDecimal("900"), "valibalance", new BigDecimal("800"));
        save("bei_bankbalance", "accountbank", a, "currency", cny, "bizdate", d(2), "amount", new BigDecimal("1000"),
                "modifytime", DateUtils.stringToDate("2024-05-02 18:30", "yyyy-MM-dd HH:mm"));
        // For the clearinghouse account c the tests expect 60, this row's valibalance, rather than
        // its amount 70.
        save("bei_bankbalance", "accountbank", c, "currency", cny, "bizdate", d(1), "amount", new BigDecimal("70"), "valibalance", new BigDecimal("60"));
        // Account b has no balance row, so its balance comes from this journal: 500 debit minus
        // 120 credit gives the expected 380.
        save("cas_bankjournal", "org", org, "accountbank", b, "currency", cny, "debitamount", new BigDecimal("500"), "creditamount", new BigDecimal("120"));
        p1 = pay("C", a, cny, 100);
        p2 = pay("B", a, cny, 20);
        // This E bill of 30 is unpaid-filtered out but linked by a schedule bill, so the "已排程"
        // entry sums it; the schedule bill with source 0 links no pay bill.
        save("psd_schedulebill", "acctbank", a, "sourcebillid", pay("E", a, cny, 30));
        save("psd_schedulebill", "acctbank", a, "sourcebillid", 0L);
        // The USD bill and the bill on account b fall outside every CNY query on account a.
        pay("C", a, usd, 50);
        pay("C", b, cny, 7);
        // The object type's name appears in the amount-field error message.
        payType = id("bos_objecttype", "number", "cas_paybill", "name", "付款单");
        strategyType = id("bos_objecttype", "number", "am_strategy");
        // The model type's name "付款余额" closes the header line, and its number "pay" is what
        // queryBalanceModel searches by.
        DynamicObject m = set(BusinessDataServiceHelper.newDynamicObject("fcs_balancemodel"), "name", "付款可用余额", "enable", true,
                "partcal", true, "balancetype", "balance", "modeltype", id("fcs_balancemodeltype", "number", "pay", "name", "付款余额"));
        set(m.getDynamicObjectCollection("bizbillset").addNew(), "bizbill", payType, "accountbankprop", "accountbank");
        entry(m, "calformula", "subtract", "calbill", payType, "explain", "未付款", "accountprop", "accountbank", "currencyprop", "currency",
                "amountprop", "amount", "applycondition_tag", UNPAID);
        entry(m, "calformula", "add", "custom", true, "explain", "授信", "mserviceconfig_tag", service("credit"));
        // Subtracts pay bills that a psd_schedulebill on the same acctbank points to through
        // sourcebillid.
        entry(m, "calformula", "subtract", "calbill", payType, "linkapp", id("bos_objecttype", "number", "psd_schedulebill"),
                "linkaccountprop", "acctbank", "linkappprop", "sourcebillid", "amountprop", "amount", "explain", "已排程");
        SaveServiceHelper.save(new DynamicObject[]{m});
        // Read after the save, when the id has been assigned.
        model = m.getLong("id");
    }

    @Test
    public void batchFetchesEachAccountBalanceByType() throws Exception {
        ModelRequestBean request = new ModelRequestBean();
        request.setBizBeans(Arrays.asList(ask("balance", a), ask("book", b)));
        List<BizBalanceModelBean> result = BalanceModelHelper.getAmountBatch(request).getBizBeans();
        // "balance" on a reads the latest balance row (1000); "book" on b reads the journal (500 -
        // 120 = 380).
        assertEquals("1000 380", n(result.get(0).getAmount()) + " " + n(result.get(1).getAmount()));
        // The last time is the modifytime of the d(2) balance row.
        assertEquals("2024-05-02 18:30", DateUtils.formatString(result.get(0).getLastTime(), "yyyy-MM-dd HH:mm"));
    }

    @Test
    public void balanceTypePicksTableOrJournal() {
        BalanceModelBean bean = new BalanceModelBean();
        assertEquals("1000", n(BalanceModelHelper.getAmount(bean, "isbalancebook", a, cny)));
        // The bean passed in gets the entity the amount came from and a readable last-update time.
        assertEquals("bei_bankbalance 最后更新时间：2024-05-02 18:30:00", bean.getDetailEntity() + " " + bean.getLastTimeStr());
        assertEquals("60 380", amount("isbalancebook", c) + " " + amount("isbalancebook", b));
        // no type: the balance table first, else the journal
        assertEquals("60 380", amount("", c) + " " + amount("", b));
        // An account with no balance row and no journal gives null, not zero.
        assertNull(amount("isbalancebook", 999L));
    }

    @Test
    public void modelSumsItsEntriesByFormula() {
        StringBuilder sb = new StringBuilder();
        // The first bean is the account header, whose explain is null, followed by the current
        // balance and one bean per entry in entry order.
        for (BalanceModelBean bean : BalanceModelHelper.getBalaceModelBeanList(model, a, cny)) {
            sb.append(bean.getExplain() == null ? bean.getAccount() + " " + bean.getBank() + " " + bean.getBankType() + " " + bean.getBankLogo()
                    + " " + bean.getBalanceType() : bean.getExplain()).append(':').append(n(bean.getAmount())).append(bean.isShowDetail() ? "; " : "!; ");
        }
        // 875 = 1000 - 120 + 25 - 30; the custom service entry is the only one without detail,
        // marked "!".
        assertEquals("62101 招商银行 股份制 cmb.png 付款余额:875; 当前余额:1000; 未付款:120; 授信:25!; 已排程:30; ", sb.toString());
    }

    @Test
    public void entriesCountAndSumTheirBills() {
        DynamicObject unpaid = entry("calbill", payType, "accountprop", "accountbank", "currencyprop", "currency", "amountprop", "amount",
                "applycondition_tag", UNPAID);
        // Counts p1 and p2, the CNY bills of account a with status A, B or C; the last argument
        // null leaves none out.
        assertEquals(2, BalanceModelHelper.getCountModelNum(unpaid, "m", a, cny, null));
        // The last argument leaves that bill out, so passing p1 counts only p2.
        assertEquals(1, BalanceModelHelper.getCountModelNum(unpaid, "m", a, cny, p1));
        BalanceModelBean bean = new BalanceModelBean();
        // Leaving p2 out leaves only p1's 100, and the bean records p1 as its detail id.
        assertEquals("100", n(BalanceModelHelper.getCalAmount(bean, "m", unpaid, a, cny, p2)));
        assertEquals("cas_paybill [" + p1 + "]", bean.getDetailEntity() + " " + bean.getDetailIds());
        // An entry on the strategy type counts through countprop, and a's strategy holds paycount
        // 3.
        assertEquals(3, BalanceModelHelper.getCountModelNum(entry("calbill", strategyType, "countprop", "paycount"), "m", a, cny, null));
        // The service's "25" comes back as the count.
        assertEquals(25, BalanceModelHelper.getCountModelNum(entry("custom", true, "mserviceconfig_tag", service("n")), "m", a, cny, null));
    }

    @Test
    public void badConfigurationIsReported() {
        // Messages expected, in order: the amount field points at billstatus, the service throws,
        // and no model matches a null balance type.
        String[] expected = {"余额模型【付款可用余额】,参与计算单据（或基础资料）【付款单】,金额字段配置有误，请检查配置。",
            "模型【付款可用余额】,微服务【balModelService】,调用异常，请检查微服务配置。", "未查找到对应的余额模型，请检查余额模型配置。"};
        Runnable[] calls = {() -> BalanceModelHelper.getCalAmount(new BalanceModelBean(), "付款可用余额", entry("calbill", payType, "amountprop", "billstatus"), a, cny, null),
            () -> BalanceModelHelper.getCalAmount(new BalanceModelBean(), "付款可用余额", entry("custom", true, "mserviceconfig_tag", service("fail")), a, cny, null),
            () -> BalanceModelHelper.queryBalanceModel("pay", "cas_paybill", "accountbank", null)};
        // fail() throws AssertionError, which the KDBizException catch does not take, so a call
        // that does not throw fails the test.
        for (int i = 0; i < 3; i++) {
            try {
                calls[i].run();
                fail();
            } catch (KDBizException e) {
                assertEquals(expected[i], e.getMessage());
            }
        }
        // With balance type "balance" the same lookup finds the model saved in handIn.
        assertEquals(model, BalanceModelHelper.queryBalanceModel("pay", "cas_paybill", "accountbank", "balance").getLong("id"));
    }

    @Test
    public void formulaDialogOpensOnTheView() {
        BillView view = BillView.create("fcs_balancemodel");
        // Opens the dialog on the view rather than returning it, so the test reads it back from
        // the view's shown forms.
        BalanceModelHelper.drawModelFormula(view, model, a, cny);
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("fcs_dynamic_showmodel " + ShowType.Modal, shown.getFormId() + " " + shown.getOpenStyle().getShowType());
        // The three ids are passed as custom parameters in string form.
        assertEquals(Arrays.asList(String.valueOf(model), String.valueOf(a), String.valueOf(cny)), Arrays.asList(
                shown.getCustomParam("balanceModelId"), shown.getCustomParam("accountId"), shown.getCustomParam("currencyId")));
    }
}
