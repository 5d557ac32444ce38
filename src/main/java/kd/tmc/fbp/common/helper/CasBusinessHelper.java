/*
 * Sums bank-account figures from queries: two public methods total open bill amounts through
 * sumOnWay, and getBalance nets the bank journal. Each call runs a fresh query, and every sum
 * starts from Constants.ZERO, so no matching rows yield zero.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 出纳业务数据：账户在途金额与日记账余额
 */
public class CasBusinessHelper {

    /**
     * 代发单（线上指令）在账户上的占款金额：单据状态为付款中或暂存，非支付时还包括提交、审核
     * @param isPay 是否仅统计支付环节
     */
    public static BigDecimal getAgentPayBillOnWayAmt(Long bankAcctId, Long currencyId, boolean isPay) {
        return sumOnWay("cas_agentpaybill", bankAcctId, currencyId, isPay);
    }

    /** 付款单在账户上的占款金额：单据状态为暂存、提交、审核或付款中 */
    public static BigDecimal getPayBillOnWayAmt(Long bankAcctId, Long currencyId) {
        // Always passes false, so submitted and audited bills count too.
        return sumOnWay("cas_paybill", bankAcctId, currencyId, false);
    }

    /** 银行日记账账面余额：借方合计减贷方合计 */
    public static BigDecimal getBalance(long orgId, long bankAcctId, long currencyId) {
        BigDecimal balance = Constants.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("cas_bankjournal", "debitamount, creditamount", new QFilter[]{
                new QFilter("org", "=", orgId), new QFilter("accountbank", "=", bankAcctId),
                new QFilter("currency", "=", currencyId)})) {
            // Rows (debit 100, credit 0) and (debit 0, credit 30) give 70.
            balance = balance.add(row.getBigDecimal("debitamount")).subtract(row.getBigDecimal("creditamount"));
        }
        return balance;
    }

    private static BigDecimal sumOnWay(String entity, Long bankAcctId, Long currencyId, boolean isPay) {
        // Paying and saved bills always count; when isPay is false, the submit and audit statuses
        // are also joined to this filter with or.
        QFilter status = new QFilter("billstatus", "=", BillStatusEnum.PAYING.getValue())
                .or(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()));
        if (!isPay) {
            status.or(new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue()));
            status.or(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        }
        BigDecimal amount = Constants.ZERO;
        // Unlike getBalance, this filters only by account and currency, with no org condition.
        for (DynamicObject row : QueryServiceHelper.query(entity, "amount", new QFilter[]{status,
                new QFilter("accountbank", "=", bankAcctId), new QFilter("currency", "=", currencyId)})) {
            amount = amount.add(row.getBigDecimal("amount"));
        }
        return amount;
    }
}
