/*
 * Checks the link-tracking helpers of TmcBotpHelper called from a loan bill page. showParamter
 * opens the lookup tracker, showTrackParameter opens each tracked group as a bill or a list, and
 * showBillParamter and showDirtBillParamter open the linked target bill. Each test instance saves
 * its own loan and repayment bill in field initialisers, and the test adds links through
 * saveRelation or push. Results are read from the view's shown forms and tip notifications.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** BOTP3: link-tracking screens opened from a loan bill page, read from what the stand-in view was asked to show. */
public class BotpTrackViewTest {

    private static final String LOAN = "cfm_loanbill";
    private static final String REPAY = "cfm_repaymentbill";

    private final BillView view = BillView.create(LOAN);
    /**
     * Field initialisers run for each test instance, so these bills are saved anew before each
     * test.
     */
    private final long loan = BaseData.save(LOAN, "billno", "LB-1", "billstatus", "C");
    private final long repay = BaseData.save(REPAY, "billno", "RB-1");

    @Test
    public void lookDownShowsTheLinkTree() {
        TmcBotpHelper.saveRelation(LOAN, loan, REPAY, repay);

        TmcBotpHelper.showParamter(LOAN, loan, "lookdown", view);

        FormShowParameter form = view.getShownForms().get(0);
        assertEquals("botp_lookuptracker", form.getFormId());
        assertEquals("lookdown", form.getCustomParams().get("lookuptype"));
        // The link tree arrives as a Base64 serialised list; its first node is the loan and that
        // node's first child is the linked repayment.
        List<?> nodes = (List<?>) SerializationUtils.deSerializeFromBase64((String) form.getCustomParams().get("linknodes"));
        BFRowLinkDownNode child = ((BFRowLinkDownNode) nodes.get(0)).getChildNodes().get(0);
        assertEquals(Long.valueOf(repay), child.getRowId().getBillId());
    }

    @Test
    public void trackedBillsOpenAsBillOrList() {
        long repay2 = BaseData.save(REPAY, "billno", "RB-2");

        // A group with one id opens that bill for viewing; a group with two ids opens the tracker
        // list filtered to them.
        TmcBotpHelper.showTrackParameter(Arrays.asList(new Tuple<>(REPAY, Collections.singletonList(repay)),
                new Tuple<>(REPAY, Arrays.asList(repay, repay2))), view);
        // An empty list shows no form and adds a tip.
        TmcBotpHelper.showTrackParameter(Collections.emptyList(), view);
        // Looking up from a loan that has no source link adds the same tip.
        TmcBotpHelper.showParamter(LOAN, loan, "lookup", view);

        BillShowParameter bill = (BillShowParameter) view.getShownForms().get(0);
        assertEquals(REPAY, bill.getFormId());
        assertEquals(repay, bill.getPkId());
        assertEquals(OperationStatus.VIEW, bill.getStatus());
        assertEquals("还款单", bill.getCaption());
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(1);
        assertEquals("botp_trackerlist", list.getFormId());
        assertEquals(REPAY, list.getBillFormId());
        assertEquals(2, QueryServiceHelper.query(REPAY, "id", list.getListFilterParameter().getFilter().toArray()).size());
        assertEquals(2, view.getShownForms().size());
        assertEquals(Arrays.asList("没有关联数据。", "没有关联数据。"), view.getTipNotifications());
    }

    @Test
    public void targetBillOpensOnlyForItsKindOfLink() {
        TmcBotpHelper.saveRelation(LOAN, loan, REPAY, repay);
        long loan2 = BaseData.save(LOAN, "billno", "LB-2", "billstatus", "C");
        DynamicObject pushed = TmcBotpHelper.push(BusinessDataServiceHelper.loadSingle(loan2, LOAN), REPAY)[0];

        // Loan 1 has a confirmed link from saveRelation, so the plain form opens its repayment for
        // edit.
        TmcBotpHelper.showBillParamter(LOAN, loan, view, REPAY);
        // The dirt form follows loan 2's pushed link; loan 1 has no dirt link, so the next call
        // only adds a tip.
        TmcBotpHelper.showDirtBillParamter(LOAN, loan2, view, REPAY);
        TmcBotpHelper.showDirtBillParamter(LOAN, loan, view, REPAY);

        BillShowParameter confirmed = (BillShowParameter) view.getShownForms().get(0);
        assertEquals(repay, confirmed.getPkId());
        assertEquals(OperationStatus.EDIT, confirmed.getStatus());
        assertEquals(pushed.getPkValue(), ((BillShowParameter) view.getShownForms().get(1)).getPkId());
        assertEquals(2, view.getShownForms().size());
        assertEquals(Collections.singletonList("没有关联数据"), view.getTipNotifications());
    }
}
