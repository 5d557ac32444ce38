/*
 * Checks the page-side push helpers of TmcBotpHelper. doPush converts loan bills from a loan bill
 * page and then asks the view either to open the new bill or to show the conversion report;
 * showTargetBill and showReport can also be called directly with a prepared PushArgs and
 * ConvertOperationResult. Results are read from the view's shown forms, notifications and page
 * cache. Each test gets a fresh view, so form indexes count only that test's calls.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.mvc.bill.BillView;

/** BOTP5: a loan bill page pushes (下推) into repayment bills and shows the new bill or the conversion report. */
public class BotpPushViewTest {

    private static final String LOAN = "cfm_loanbill";
    private static final String REPAY = "cfm_repaymentbill";

    private final BillView view = BillView.create(LOAN);

    /**
     * doPush stores the conversion result in the page cache under this key, and the first test
     * checks that the new bill's cache page id appears in it.
     */
    private String cachedResult() {
        return ((IPageCache) view.getService(IPageCache.class)).get("ConvertOperationResult");
    }

    @Test
    public void pushOpensTheNewBill() {
        long loan = BaseData.save(LOAN, "billno", "LB-1", "billstatus", "C");

        // The fifth argument names the rule layout and the sixth the form to open, here the
        // repayment bill's edit form.
        TmcBotpHelper.doPush(view, loan, LOAN, REPAY, LOAN, "cfm_repaymentbill_edit");

        BillShowParameter bill = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("cfm_repaymentbill_edit", bill.getFormId());
        assertEquals(OperationStatus.ADDNEW, bill.getStatus());
        assertTrue(cachedResult().contains(bill.getCachePageId()));
        assertEquals("false", bill.getCustomParams().get("showreport"));
        assertEquals(Collections.singletonList("kd.bos.form.plugin.botp.ConvertTrackerEdit"), bill.getCustPlugins());
    }

    @Test
    public void pushOfDraftsManyBillsOrNoRule() {
        long draft = BaseData.save(LOAN, "billno", "LB-2", "billstatus", "A");
        long other = BaseData.save(LOAN, "billno", "LB-3", "billstatus", "A");

        // Of the four calls, a draft through the default rule gives the report, two ids at once
        // give the first tip, reversed entities find no rule and give the second tip, and the
        // draft through the copyno layout opens a form with id REPAY.
        TmcBotpHelper.doPush(view, draft, LOAN, REPAY, LOAN, REPAY);
        TmcBotpHelper.doPush(view, Arrays.asList(draft, other), LOAN, REPAY, "cfm_loanbill_copyno", REPAY);
        TmcBotpHelper.doPush(view, draft, REPAY, LOAN, REPAY, LOAN);
        TmcBotpHelper.doPush(view, draft, LOAN, REPAY, "cfm_loanbill_copyno", REPAY);

        FormShowParameter report = view.getShownForms().get(0);
        assertEquals("botp_convertreport", report.getFormId());
        // The report is told which page holds the conversion result, which is this view's own
        // page.
        assertEquals(view.getPageId(), report.getCustomParams().get("convertresultpageid"));
        assertEquals(REPAY, report.getCustomParams().get("targetentitynumber"));
        assertEquals(Arrays.asList("不支持一次下推生成多张目标单。", "没有有效的转换规则,请联系管理员配置。"), view.getTipNotifications());
        assertEquals(REPAY, view.getShownForms().get(1).getFormId());
        assertEquals(2, view.getShownForms().size());
    }

    @Test
    public void savedBasedataTargetOpensForEditAndPlainFailureNotifies() {
        PushArgs args = new PushArgs();
        args.setTargetEntityNumber("bd_currency");
        args.setAppId("cfm");
        ConvertOperationResult result = new ConvertOperationResult();
        result.setTargetBillFormId("bd_currency");
        // A saved id on a basedata target, so the view opens it for edit rather than as a new
        // bill.
        result.getTargetBillIds().add(42L);
        result.setMessage("源单已关闭。");

        TmcBotpHelper.showTargetBill(view, args, result, true);
        // With only a plain message in the result, the view posts that message as an error
        // notification.
        TmcBotpHelper.showReport(view, args, result);

        BaseShowParameter base = (BaseShowParameter) view.getShownForms().get(0);
        assertEquals(OperationStatus.EDIT, base.getStatus());
        assertEquals(42L, base.getPkId());
        // The true flag given to showTargetBill becomes the showreport parameter, and the app id
        // from the args becomes checkRightAppId.
        assertEquals("true", base.getCustomParams().get("showreport"));
        assertEquals("cfm", base.getCustomParams().get("checkRightAppId"));
        assertEquals(Collections.singletonList("源单已关闭。"), view.getErrorNotifications());
    }
}
