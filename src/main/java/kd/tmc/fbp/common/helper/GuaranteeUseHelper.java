/*
 * Keeps guarantee-use ledger records (entity gm_guaranteeuse) in step with the business bills and
 * guarantee contracts that reference them. A static table maps each bill type's logical guarantee
 * fields to its real property names. saveGuaranteeUse reads a bill through that table and turns
 * every guarantee-contract row into one ledger record, replacing earlier records that share the
 * same source bill id. Confirm and cancel switch record status and then recompute each contract's
 * bizstatus from its audited records, while the return methods add or remove repayment entries and
 * recompute the debt balance. Available guarantee amounts and form rows are derived from the same
 * stored records, so records must be saved before these later steps can see them.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.GuaUseStatusEnum;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseBean;
import kd.tmc.fbp.common.model.guaranteeuse.GuaranteeUseReturnBean;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Holds only static members; the one piece of shared state is the property-name table filled once
 * in the static block and afterwards only read through getBizPropName.
 */
public class GuaranteeUseHelper {

    public static final String IS_DELETE_GUARANTEE_ENTRY = "isDeleteGuaranteeEntry";
    public static final String YES = "yes";
    public static final String NO  = "no";

    /**
     * Field list for queries that rebuild form rows from stored records (getGuaranteeUseBills and
     * genContractUseInfo). The dotted gcontract.* entries pull amount, currency and guarantee
     * variety from the referenced contract, and gdebtbalance must stay listed because getGStatus
     * reads it.
     */
    protected static final String[] GUARANTEE_USE_PROPS = {"gcomment", "gcontract", "gamount", "gcontract.amount",
            "gcontract.currency", "gcontract.guaranteevarieties", "gratio", "gexchrate", "gsrcbillid",
            "gsrcbilltype", "gdebtbalance", "gsrcbillbizamount"};

    /**
     * Field list for the repayment methods. Besides the contract and amount fields, it loads the
     * return_entry sub-entry with its amount, bill id and bill type, which those methods edit in
     * place and save back. It also loads gsrcbillbizamount and gratio, the two inputs of the
     * debt-balance formula, and the creditor fields used to group records per creditor.
     */
    private static String[] gcProps = {"gcomment", "gcontract", //担保详情单据体
            "gamount", "gcontract.amount", "gcontract.currency", "gratio", "gsrcbillid", "gsrcbilltype",
            "gsrcbillbizamount", "gexchrate", "gdebtamount", "gdebtbalance", "gcreditortype", "gcreditor", //资金方信息
            "gcreditortext", "return_entry", "return_entry.e_returnamount",  //归还详情单据体
            "return_entry.e_returnbillid", "return_entry.e_returnbilltype"};

    /** 业务单据中担保信息对应的属性名（这里按单据类型确定，而不是按表单确定） */
    private static final Map<String, Map<String, String>> entityBizPropMap = new HashMap<>(16);
    static {
        //保函、保函申请
        Map<String, String> lgBizPropMap = new HashMap<>(16);
        // Keys are the logical names the helper asks for and values are the property names on the
        // bill; for example, getBizPropName("gm_letterofguarantee", "bizenddate") yields
        // "expiredate". The two letter-of-guarantee types share this one map instance.
        lgBizPropMap.put("bizamount", "amount");
        lgBizPropMap.put("bizcurrency", "currency");
        lgBizPropMap.put("debtor", "applyorg");
        lgBizPropMap.put("bizcparty", "finorginfo");
        lgBizPropMap.put("bizguaranteeway", "guaranteeway");
        lgBizPropMap.put("bizstartdate", "startdate");
        lgBizPropMap.put("bizenddate", "expiredate");
        lgBizPropMap.put("head_creditlimit", "creditlimit");
        entityBizPropMap.put("gm_letterofguarantee", lgBizPropMap);
        entityBizPropMap.put("gm_letterofguaapply", lgBizPropMap);

        // One map instance is shared by seven contract and apply types, so any key added here
        // applies to all of them. Both textcreditor and bizcparty resolve to the text field
        // textcreditor, so the counterparty is stored as that text.
        Map<String, String> cfmContBizPropMap = new HashMap<>(16);
        //正常业务合同金额
        cfmContBizPropMap.put("bizamount", "amount");
        //正常业务合同币别
        cfmContBizPropMap.put("bizcurrency", "currency");
        //正常业务债务人
        cfmContBizPropMap.put("debtor", "org");
        // 债务人标识
        cfmContBizPropMap.put("debtorid", "debtor");
        //正常业务债权人
        cfmContBizPropMap.put("creditor", "creditorg");
        cfmContBizPropMap.put("creditorid", "creditor");
        // 文本类型债权人
        cfmContBizPropMap.put("textcreditor", "textcreditor");
        //正常业务对方单位
        cfmContBizPropMap.put("bizcparty", "textcreditor");
        //正常业务担保方式
        cfmContBizPropMap.put("bizguaranteeway", "guarantee");
        //正常业务开始日期
        cfmContBizPropMap.put("bizstartdate", "startdate");
        //正常业务结束日期
        cfmContBizPropMap.put("bizenddate", "enddate");
        //授信额度字段
        cfmContBizPropMap.put("head_creditlimit", "creditlimit");
        // entry_creditlimit names the credit-limit field on banksyndicate_entry rows. The
        // getBankSyncMap variants read it to decide whether a syndicate row counts when the
        // contract does not occupy its own limit.
        cfmContBizPropMap.put("entry_creditlimit", "e_creditlimit");
        entityBizPropMap.put("cfm_loancontractbill", cfmContBizPropMap);
        entityBizPropMap.put("fl_leasecontractbill", cfmContBizPropMap);
        entityBizPropMap.put("fl_leasecontractbill_init", cfmContBizPropMap);
        entityBizPropMap.put("cim_invest_contract", cfmContBizPropMap);
        entityBizPropMap.put("cfm_contract_apply", cfmContBizPropMap);
        entityBizPropMap.put("cim_contract_apply", cfmContBizPropMap);
        entityBizPropMap.put("fl_contract_apply", cfmContBizPropMap);

        // Same logical keys as the contract map, but the creditor comes from settlecenter. There
        // is no creditorid or entry_creditlimit key, so getBizPropName returns null for those two
        // on these types.
        Map<String, String> cimContBizPropMap = new HashMap<>(16);
        cimContBizPropMap.put("bizamount", "amount");
        cimContBizPropMap.put("bizcurrency", "currency");
        cimContBizPropMap.put("debtor", "org");
        cimContBizPropMap.put("debtorid", "debtor");
        cimContBizPropMap.put("creditor", "settlecenter");
        cimContBizPropMap.put("textcreditor", "textcreditor");
        cimContBizPropMap.put("bizcparty", "textcreditor");
        cimContBizPropMap.put("bizguaranteeway", "guarantee");
        cimContBizPropMap.put("bizstartdate", "startdate");
        cimContBizPropMap.put("bizenddate", "enddate");
        cimContBizPropMap.put("head_creditlimit", "creditlimit");
        entityBizPropMap.put("ifm_loancontractbill", cimContBizPropMap);
        entityBizPropMap.put("ifm_contract_apply", cimContBizPropMap);

        // Drawdown bills take their amount from drawamount and read the guarantee way through the
        // loancontractbill.guarantee path of their contract; the syndicate credit-limit field is
        // e_bankcreditlimit.
        Map<String, String> cfmLoanBizPropMap = new HashMap<>(16);
        cfmLoanBizPropMap.put("bizamount", "drawamount");
        cfmLoanBizPropMap.put("bizcurrency", "currency");
        cfmLoanBizPropMap.put("debtor", "org");
        cfmLoanBizPropMap.put("bizcparty", "textcreditor");
        cfmLoanBizPropMap.put("bizguaranteeway", "loancontractbill.guarantee");
        cfmLoanBizPropMap.put("bizstartdate", "bizdate");
        cfmLoanBizPropMap.put("bizenddate", "expiredate");
        cfmLoanBizPropMap.put("head_creditlimit", "creditlimit");
        cfmLoanBizPropMap.put("entry_creditlimit", "e_bankcreditlimit");
        entityBizPropMap.put("cfm_loanbill", cfmLoanBizPropMap);
        entityBizPropMap.put("ifm_loanbill", cfmLoanBizPropMap);
        entityBizPropMap.put("fl_receiptbill", cfmLoanBizPropMap);

        Map<String, String> cfmLoanBizBondPropMap = new HashMap<>(16);
        cfmLoanBizBondPropMap.put("bizamount", "drawamount");
        cfmLoanBizBondPropMap.put("bizcurrency", "currency");
        cfmLoanBizBondPropMap.put("debtor", "org");
        // bizcparty is mapped to an explicit null, which getBizPropName returns just as it would
        // for a missing key, so saveGuaranteeUse reads no counterparty for bond drawdowns.
        cfmLoanBizBondPropMap.put("bizcparty", null);
        cfmLoanBizBondPropMap.put("bizguaranteeway", "guaranteeway");
        cfmLoanBizBondPropMap.put("bizstartdate", "bizdate");
        cfmLoanBizBondPropMap.put("bizenddate", "expiredate");
        // For this type the head_creditlimit key names e_creditlimit, a field that the
        // getBankSyncMap variants read on each investor_entry row rather than on the bill header.
        cfmLoanBizBondPropMap.put("head_creditlimit", "e_creditlimit");
        entityBizPropMap.put("cfm_loanbill_bond", cfmLoanBizBondPropMap);

        Map<String, String> cfmInvestLoanBizPropMap = new HashMap<>(16);
        cfmInvestLoanBizPropMap.put("bizamount", "drawamount");
        cfmInvestLoanBizPropMap.put("bizcurrency", "currency");
        cfmInvestLoanBizPropMap.put("debtor", "org");
        cfmInvestLoanBizPropMap.put("bizcparty", "textcreditor");
        cfmInvestLoanBizPropMap.put("bizguaranteeway", "loancontractbill.guarantee");
        cfmInvestLoanBizPropMap.put("bizstartdate", "bizdate");
        cfmInvestLoanBizPropMap.put("bizenddate", "expiredate");
        cfmInvestLoanBizPropMap.put("head_creditlimit", "creditlimit");
        entityBizPropMap.put("cim_invest_loanbill", cfmInvestLoanBizPropMap);

        //授信额度，授信框架
        Map<String, String> creditmBizPropMap = new HashMap<>(16);
        // Credit-limit and framework bills have no head_creditlimit key; their amount is totalamt
        // and their counterparty is the bank.
        creditmBizPropMap.put("bizamount", "totalamt");
        creditmBizPropMap.put("bizcurrency", "currency");
        creditmBizPropMap.put("debtor", "org");
        creditmBizPropMap.put("bizcparty", "bank");
        creditmBizPropMap.put("bizguaranteeway", "guartype");
        creditmBizPropMap.put("bizstartdate", "startdate");
        creditmBizPropMap.put("bizenddate", "enddate");
        entityBizPropMap.put("cfm_creditlimit", creditmBizPropMap);
        entityBizPropMap.put("creditm_limit_framework", creditmBizPropMap);

        //信用证业务申请，开证，开证初始化
        Map<String, String> letterCreditBizPropMap = new HashMap<>(16);
        letterCreditBizPropMap.put("bizamount", "amount");
        letterCreditBizPropMap.put("bizcurrency", "currency");
        letterCreditBizPropMap.put("debtor", "org");
        letterCreditBizPropMap.put("bizcparty", "bank");
        letterCreditBizPropMap.put("bizguaranteeway", "guarantee");
        letterCreditBizPropMap.put("bizstartdate", "bizdate");
        letterCreditBizPropMap.put("bizenddate", "dealbilltermend");
        letterCreditBizPropMap.put("head_creditlimit", "creditlimit");
        entityBizPropMap.put("lc_lettercredit", letterCreditBizPropMap);
        entityBizPropMap.put("lc_lettercredit_init", letterCreditBizPropMap);
        entityBizPropMap.put("lc_bizapply", letterCreditBizPropMap);

        Map<String, String> payableBillBizPropMap = new HashMap<>(16);
        payableBillBizPropMap.put("bizamount", "amount");
        payableBillBizPropMap.put("bizcurrency", "currency");
        // The debtor of a payable draft is its drawercompany and the counterparty is its
        // receivername.
        payableBillBizPropMap.put("debtor", "drawercompany");
        payableBillBizPropMap.put("bizcparty", "receivername");
        payableBillBizPropMap.put("bizguaranteeway", "guarantee");
        payableBillBizPropMap.put("bizstartdate", "issuedate");
        payableBillBizPropMap.put("bizenddate", "draftbillexpiredate");
        payableBillBizPropMap.put("head_creditlimit", "creditlimit");
        entityBizPropMap.put("cdm_payablebill", payableBillBizPropMap);

        Map<String, String> loanApplyBizPropMap = new HashMap<>(16);
        loanApplyBizPropMap.put("bizamount", "amount");
        loanApplyBizPropMap.put("bizcurrency", "currency");
        loanApplyBizPropMap.put("debtor", "company");
        loanApplyBizPropMap.put("bizcparty", "textcreditor");
        loanApplyBizPropMap.put("bizguaranteeway", "guarantee");
        loanApplyBizPropMap.put("bizstartdate", "startdate");
        loanApplyBizPropMap.put("bizenddate", "enddate");
        loanApplyBizPropMap.put("head_creditlimit", "creditlimit");
        entityBizPropMap.put("cfm_loan_apply", loanApplyBizPropMap);
        entityBizPropMap.put("fl_financelease_apply", loanApplyBizPropMap);

        Map<String, String> bizDealBizPropMap = new HashMap<>(16);
        bizDealBizPropMap.put("bizamount", "amount");
        bizDealBizPropMap.put("bizcurrency", "currency");
        bizDealBizPropMap.put("debtor", "org");
        bizDealBizPropMap.put("bizcparty", "creditor");
        bizDealBizPropMap.put("bizguaranteeway", "guarantee");
        bizDealBizPropMap.put("bizstartdate", "startdate");
        bizDealBizPropMap.put("bizenddate", "enddate");
        entityBizPropMap.put("ifm_bizdealbill", bizDealBizPropMap);

        Map<String, String> payableBillApPropMap = new HashMap<>(16);
        // For this manual payable type, bizenddate names a field of the entryentity rows, not of
        // the header; saveGuaranteeUse takes the latest of those row dates.
        payableBillApPropMap.put("bizamount", "amounttotal");
        payableBillApPropMap.put("bizcurrency", "currency");
        payableBillApPropMap.put("debtor", "company");
        payableBillApPropMap.put("bizcparty", "receiverbank");
        payableBillApPropMap.put("bizguaranteeway", "guarantee");
        payableBillApPropMap.put("bizstartdate", "bizdate");
        payableBillApPropMap.put("bizenddate", "draftbillexpiredate");
        payableBillApPropMap.put("head_creditlimit", "creditlimit");
        entityBizPropMap.put("cdm_payablebill_ap_manual", payableBillApPropMap);

        // The sync* fields supply amount, currency and start date. There is no bizcparty key, so
        // these records carry no counterparty read from the bill.
        Map<String, String> loanContractBondMap = new HashMap<>();
        loanContractBondMap.put("bizguaranteeway", "guarantee");
        loanContractBondMap.put("bizamount", "syncdrawamount");
        loanContractBondMap.put("bizcurrency", "syncdrawcurrency");
        loanContractBondMap.put("debtor", "org");
        loanContractBondMap.put("bizstartdate", "syncbizdate");
        loanContractBondMap.put("bizenddate", "expiredate");
        // 投资方分录授信额度字段
        loanContractBondMap.put("head_creditlimit", "e_creditlimit_inv");
        entityBizPropMap.put("cfm_loancontract_bo", loanContractBondMap);

        // Initial-balance bills map only guarantee way, currency and debtor, so getBizPropName
        // returns null for amount, dates and counterparty on all five of these types.
        Map<String, String> initBillMap = new HashMap<>();
        initBillMap.put("bizguaranteeway", "guarantee");
        initBillMap.put("bizcurrency", "currency");
        initBillMap.put("debtor", "org");
        entityBizPropMap.put("cfm_initbill_b", initBillMap);
        entityBizPropMap.put("cfm_initbill", initBillMap);
        entityBizPropMap.put("ifm_initbill", initBillMap);
        entityBizPropMap.put("cfm_initbill_bond", initBillMap);
        entityBizPropMap.put("cim_invest_initbill", initBillMap);
    }

    /**
     * 获取业务单据对应的担保信息属性名
     * @param entity
     * @param prop
     * @return
     */
    public static String getBizPropName(String entity, String prop) {
        // Null is returned for an entity type not in the table, for a key the type's map lacks,
        // and for a key mapped to null; callers such as saveGuaranteeUse must allow for that.
        Map<String, String> bizPropMap = entityBizPropMap.get(entity);
        if (bizPropMap == null) {
            return null;
        }
        return bizPropMap.get(prop);
    }

    /**
     * Replaces the ledger records of every source bill named in the beans. It loads the currency
     * of all referenced contracts in one query, builds one new record per bean, deletes every
     * stored record whose gsrcbillid is among the beans' source ids, and saves the new ones. The
     * list must therefore hold all guarantee rows of each bill it names, since any older record of
     * that bill is removed even if no bean replaces it.
     */
    public static void saveGuaranteeUse(List<GuaranteeUseBean> gUseBeanList) {
        List<DynamicObject> gUseDOList = new ArrayList<>(gUseBeanList.size());
        List<Long> srcBillIds = new ArrayList<>(gUseBeanList.size());

        List<Long> gContractIds = gUseBeanList.stream()
                .map(v -> v.getgContractId()).collect(Collectors.toList());

        //查询担保合同币别
        QFilter idFilter = new QFilter("id", "in", gContractIds);
        // One query loads only id and currency for all contracts. A contract id that is not found
        // has no map entry, and its records are saved with a null gcurrency.
        DynamicObject[] gContracts = TmcDataServiceHelper.load("gm_guaranteecontract", "id,currency", new QFilter[] { idFilter });
        Map<Object, DynamicObject> gContractMap = Arrays.stream(gContracts).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v.getDynamicObject("currency")));
        for (int i = 0; i < gUseBeanList.size(); i++) {
            GuaranteeUseBean gUse = gUseBeanList.get(i);
            DynamicObject newDO = TmcDataServiceHelper.newDynamicObject("gm_guaranteeuse");
            newDO.set("gcontract", gUse.getgContractId());
            DynamicObject currency = gContractMap.get(gUse.getgContractId());
            newDO.set("gcurrency", currency);
            newDO.set("gratio", gUse.getgRatio());
            newDO.set("gcomment", gUse.getComment());
            newDO.set("gamount", gUse.getgAmount());
            newDO.set("gexchrate", gUse.getExchrate());
            //原币业务金额
            newDO.set("gsrcbillbizamount", gUse.getBizAmount());
            // A new record starts with debt amount and debt balance both equal to gAmount.
            // returnGuaranteeUse later recomputes the balance from gsrcbillbizamount and gratio
            // rather than from these two fields.
            newDO.set("gdebtamount", gUse.getgAmount());
            // 初始化债务余额为债务金额
            newDO.set("gdebtbalance", gUse.getgAmount());
            //债务标识
            newDO.set("gdebtorg", gUse.getDebtOrgId());
            newDO.set("gdebtorgtext", gUse.getDebtOrgText());
            newDO.set("gdebtcurrency", gUse.getDebtCurrencyId());
            newDO.set("gdebtstartdate", gUse.getDebtStartDate());
            newDO.set("gdebtenddate", gUse.getDebtEndDate());

            newDO.set("gcparty", gUse.getCparty());
            newDO.set("gsrcbillid", gUse.getSrcBillId());
            newDO.set("gsrcbillno", gUse.getSrcBillNo());
            newDO.set("gsrcbilltype", gUse.getSrcBillType());

            // 多债权人处理
            newDO.set("gcreditortype", gUse.getgCreditorType());
            newDO.set("gcreditor", gUse.getgCreditor());
            newDO.set("gcreditortext", gUse.getgCreditorText());
            gUseDOList.add(newDO);
            // One id is added per bean, so a bill with three guarantee rows appears three times;
            // the in filter of the delete below matches it once either way.
            srcBillIds.add(gUse.getSrcBillId());
        }
        // Old records are deleted before the new ones are saved, so the delete by source id cannot
        // remove the records just built. An empty bean list leads to neither a delete nor a save.
        if (EmptyUtil.isNoEmpty(srcBillIds)) {
            DeleteServiceHelper.delete("gm_guaranteeuse", new QFilter[] { new QFilter("gsrcbillid", "in", srcBillIds) });
        }
        if (EmptyUtil.isNoEmpty(gUseDOList)) {
            SaveServiceHelper.save(gUseDOList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * <p>保存担保台帐</p>
     * @param dataEntities 担保信息已填的业务单据
     * @param formId 生单加载到前端后，表单id和实体不一致。所以需要外部传入这个值
     */
    public static void saveGuaranteeUse(DynamicObject[] dataEntities, String... formId) {
        // The entity type comes from the first bill, and the property names are resolved once from
        // it, so the array must be non-empty and hold bills of a single type. formId only changes
        // the type written into gsrcbilltype, never which properties are read.
        String entityName = dataEntities[0].getDataEntityType().getName();
        //业务单据中，各属性名称可能不一致，统一根据单据类型去确定
        String cPartyPropName =	getBizPropName(entityName, "bizcparty");
        String orgPropName = getBizPropName(entityName, "debtor");
        String ccyPropName = getBizPropName(entityName, "bizcurrency");
        String startDatePropName = getBizPropName(entityName, "bizstartdate");
        String endDatePropName = getBizPropName(entityName, "bizenddate");
        String bizAmountPropName = getBizPropName(entityName, "bizamount");

        List<GuaranteeUseBean> gUseList = new ArrayList<>(dataEntities.length);
        List<Long> deleteBizIds = new ArrayList<>(dataEntities.length);
        // Each bill either goes into deleteBizIds, when its entry_gcontract is empty, or
        // contributes one bean per row that has a contract.
        for (DynamicObject srcBill : dataEntities) {
            Long srcBillId = srcBill.getLong("id");
            DynamicObjectCollection gContractDC = srcBill.getDynamicObjectCollection("entry_gcontract");
            if (EmptyUtil.isEmpty(gContractDC)) {
                deleteBizIds.add(srcBillId);
                continue;
            }
            // When formId is passed, only its first value is used.
            String srcBillType = EmptyUtil.isEmpty(formId) ? srcBill.getDataEntityType().getName() : formId[0];
            String billNo = srcBill.getString("billno");
            DynamicObject bizOrg = srcBill.getDynamicObject(orgPropName);
            DynamicObject bizCurrency = srcBill.getDynamicObject(ccyPropName);

            // A missing debtor org or currency becomes id 0 and an empty name instead of stopping
            // the save.
            Long debtOrgId = bizOrg == null ? 0L : bizOrg.getLong("id");
            String debtOrgName = bizOrg == null ? "" : bizOrg.getString("name");
            Long debtCcyId = bizCurrency == null ? 0L : bizCurrency.getLong("id");
            Date startDate = srcBill.getDate(startDatePropName);
            Date endDate;
            // For the manual payable draft, the end date is the latest expiry among the
            // entryentity rows. The rows are sorted newest first and the first is taken, so rows
            // expiring on days A < B < C yield C. The sort reorders the bill's own collection, and
            // with no rows the current time is used.
            if ("cdm_payablebill_ap_manual".equals(srcBillType)) {

                DynamicObjectCollection entryEntityCol = srcBill.getDynamicObjectCollection("entryentity");
                if (entryEntityCol == null || entryEntityCol.size() < 1) {
                    endDate = new Date();
                } else {
                    // 按到期日倒序，取最晚的到期日
                    Collections.sort(entryEntityCol, (arg0, arg1) -> {
                        Date arg0Date = arg0.getDate(endDatePropName);
                        Date arg1Date = arg1.getDate(endDatePropName);
                        return arg1Date.compareTo(arg0Date);
                    });
                    endDate = entryEntityCol.get(0).getDate(endDatePropName);
                }
            } else {
                endDate = srcBill.getDate(endDatePropName);
            }
            // Default business amount for every row of this bill; for multi-creditor types a row
            // may take a per-creditor amount instead.
            BigDecimal bizAmount = srcBill.getBigDecimal(bizAmountPropName);

            // Per-creditor amounts, keyed by creditor type followed by creditor id, built from
            // this same bill by the DynamicObject variant of getBankSyncMap.
            Map<String, BigDecimal> bizAmountMap = getBankSyncMap(entityName, srcBill);

            // The counterparty is stored as text. For the manual payable draft it is the bebank of
            // accepterfinorg, and otherwise it is the mapped property. A referenced object is
            // replaced by its name, and nothing is read when the type has no bizcparty mapping.
            Object cParty = null;
            if  (EmptyUtil.isNoEmpty(cPartyPropName)) {
                if ("cdm_payablebill_ap_manual".equals(srcBillType)) {
                    DynamicObject acceptFinOrg = srcBill.getDynamicObject("accepterfinorg");
                    if (EmptyUtil.isNoEmpty(acceptFinOrg)) {
                        cParty = acceptFinOrg.getDynamicObject("bebank");
                    }
                } else {
                    cParty = srcBill.get(cPartyPropName);
                }
                if (cParty instanceof DynamicObject) {
                    cParty = ((DynamicObject)cParty).getString("name");
                }
            }
            //构建担保台账分录
            Iterator<?> gcIterator = gContractDC.iterator();
            while (gcIterator.hasNext()) {
                DynamicObject gc = (DynamicObject) gcIterator.next();
                // Rows without a selected contract produce no record.
                if (EmptyUtil.isEmpty(gc.getDynamicObject("gcontract"))) {
                    continue;
                }
                GuaranteeUseBean gUse = new GuaranteeUseBean();
                gUse.setSrcBillId(srcBillId);
                gUse.setSrcBillType(srcBillType);
                gUse.setSrcBillNo(billNo);
                Long gcContractId = gc.getDynamicObject("gcontract").getLong("id");
                gUse.setgContractId(gcContractId);
                // For multi-creditor types, the row's creditor type and creditor id form the key
                // into bizAmountMap. With type "X" and id 42, the row takes the amount stored
                // under "X42"; a row whose key is not in the map keeps the bill amount.
                gUse.setBizAmount(getMultiCreditorFlag(entityName) && bizAmountMap.containsKey(gc.getString("gcreditortype") + gc.getString("gcreditor"))
                        ? bizAmountMap.get(gc.getString("gcreditortype") + gc.getLong("gcreditor")) : bizAmount);
                gUse.setComment(gc.getString("gcomment"));
                gUse.setgAmount(gc.getBigDecimal("gamount"));
                gUse.setgRatio(gc.getBigDecimal("gratio"));
                gUse.setExchrate(gc.getBigDecimal("gexchrate"));
                gUse.setDebtOrgId(debtOrgId);
                gUse.setDebtOrgText(debtOrgName);
                gUse.setDebtCurrencyId(debtCcyId);
                gUse.setCparty((String) cParty);
                gUse.setDebtStartDate(startDate);
                gUse.setDebtEndDate(endDate);
                // Only multi-creditor types record a creditor on the ledger. For the rest those
                // fields stay empty, and returnGuaranteeUse then files their records under the
                // bill id alone.
                if (getMultiCreditorFlag(entityName)) {
                    gUse.setgCreditorType(gc.getString("gcreditortype"));
                    gUse.setgCreditor(gc.getLong("gcreditor"));
                    gUse.setgCreditorText(gc.getString("gcreditortext"));
                }
                gUseList.add(gUse);
            }
        }
        // Bills whose guarantee entry was cleared lose their records here; the bills that still
        // have rows are replaced wholesale by the list variant.
        if (EmptyUtil.isNoEmpty(deleteBizIds)) {
            deleteGuaranteeUse(deleteBizIds);
        }
        if (EmptyUtil.isNoEmpty(gUseList)) {
            saveGuaranteeUse(gUseList);
        }
    }

    /**
     * Lists the seven types whose ledger records carry a creditor. The list is wider than the
     * five-type check in the getBankSyncMap variants, which handle cfm_loancontract_bo and
     * cfm_loanbill_bond through investor_entry rows instead of a header creditor.
     */
    public static boolean getMultiCreditorFlag(String entityName) {
        return "cfm_loancontractbill".equals(entityName)
                || "cfm_contract_apply".equals(entityName)
                || "ifm_loancontractbill".equals(entityName)
                || "cfm_loanbill".equals(entityName)
                || "cfm_loancontract_bo".equals(entityName)
                || "cfm_loanbill_bond".equals(entityName)
                || "ifm_loanbill".equals(entityName);
    }

    /**
     * 根据源单类型获取出创建担保台账时需要用id做key的多资金方信息
     * @param entityName
     * @param iDataModel
     * @param rowIdx
     * @return
     */
    public static Map<String, Object> getBankSyncMap(String entityName, IDataModel iDataModel, int rowIdx) {

        // 如果是 cfm_loancontract_bo 且 issyncdraw 选中，或者是 cfm_loanbill_bond，则取投资方分录的资金方信息

        Map<String, Object> bankSyncMap = new HashMap<>(4);

        // 和银行、融资租赁公司相关的单据类型
        if (!("cfm_loancontractbill".equals(entityName)
                || "ifm_loancontractbill".equals(entityName)
                || "cfm_contract_apply".equals(entityName)
                || "cfm_loanbill".equals(entityName)
                || "ifm_loanbill".equals(entityName))) {

            // Outside the five bank-related types, values are filled only for cfm_loancontract_bo
            // with issyncdraw set, or for cfm_loanbill_bond, from row rowIdx of the investor
            // fields. Because && binds before ||, issyncdraw matters only for the first type, and
            // every other type gets an empty map.
            if ("cfm_loancontract_bo".equals(entityName) && (boolean) iDataModel.getValue("issyncdraw")
                    || "cfm_loanbill_bond".equals(entityName)) {
                bankSyncMap.put("gcreditortype", iDataModel.getValue("e_investortype", rowIdx));
                bankSyncMap.put("gcreditor", iDataModel.getValue("e_investorid", rowIdx));
                bankSyncMap.put("gcreditortext", iDataModel.getValue("e_investorname", rowIdx));
                bankSyncMap.put("gsrcbizamount", iDataModel.getValue("e_investamount", rowIdx));
            }

        } else {

            // 未占用合同额度时，业务金额取 syncdrawamount
            String creditorType = (String) iDataModel.getValue("creditortype");
            // For the five bank-related types, the header creditor is used only when both its type
            // and id are present; otherwise only the syndicate block below can fill the map.
            Long creditor = (Long) iDataModel.getValue("creditor");
            if (EmptyUtil.isNoEmpty(creditorType) && creditor != null) {
                // isContractOccupy stays true unless all of these hold: the type is one of the two
                // loan contract types, issyncdraw is set, synccreditlimit exists on the model and
                // has a value, and the product factory is missing or lacks isloancommit. Only then
                // does the amount come from syncdrawamount rather than the type's mapped bizamount
                // field.
                boolean isContractOccupy = true;
                if (Arrays.asList(new String[]{"cfm_loancontractbill", "ifm_loancontractbill"}).contains(entityName)) {
                    if ((boolean) iDataModel.getValue("issyncdraw")) {
                        if (EmptyUtil.isNoEmpty(iDataModel.getProperty("synccreditlimit"))
                                && EmptyUtil.isNoEmpty(iDataModel.getValue("synccreditlimit"))) {
                            DynamicObject productFactory = (DynamicObject) iDataModel.getValue("productfactory");
                            // 根据产品工厂判断是否占用合同额度
                            isContractOccupy = EmptyUtil.isNoEmpty(productFactory) && productFactory.getBoolean("isloancommit");
                        }
                    }
                }
                if(!isContractOccupy){
                    bankSyncMap.put("gsrcbizamount", iDataModel.getValue("syncdrawamount"));
                } else {
                    bankSyncMap.put("gsrcbizamount", iDataModel.getValue(getBizPropName(entityName, "bizamount")));
                }

                bankSyncMap.put("gcreditortype", creditorType);
                bankSyncMap.put("gcreditor", creditor);
                bankSyncMap.put("gcreditortext", iDataModel.getValue("textcreditor"));
            }
            // 银团贷款处理
            if ("sl".equals(iDataModel.getValue("loantype"))) {
                boolean isLoanAmount = false;
                if ("cfm_loancontractbill".equals(entityName)) {
                    DynamicObject productFactory = (DynamicObject) iDataModel.getValue("productfactory");
                    // 根据产品工厂判断是否占用合同额度
                    boolean isContractOccupy = EmptyUtil.isNoEmpty(productFactory) && productFactory.getBoolean("isloancommit");
                    isLoanAmount = (boolean) iDataModel.getValue("issyncdraw") && !isContractOccupy;
                }
                bankSyncMap.put("gsrcbizamount", isLoanAmount ? iDataModel.getValue("e_loanamount", rowIdx) : iDataModel.getValue("e_shareamount", rowIdx));
                bankSyncMap.put("gcreditortype", iDataModel.getValue("e_bankrole", rowIdx));
                DynamicObject bankDo = (DynamicObject) iDataModel.getValue("e_bank", rowIdx);
                if (EmptyUtil.isNoEmpty(bankDo)) {
                    bankSyncMap.put("gcreditor", bankDo.getLong("id"));
                    bankSyncMap.put("gcreditortext", bankDo.getString("name"));
                }
            }
        }
        // The map holds at most the keys gcreditortype, gcreditor, gcreditortext and gsrcbizamount
        // for one row, and it is empty when no branch applied.
        return bankSyncMap;
    }

    /**
     * 根据源单类型获取出创建担保台账时需要用id做key的多资金方信息
     * @param entityName
     * @param iDataModel
     * @return
     */
    public static Map<String, BigDecimal> getBankSyncMap(String entityName, IDataModel iDataModel) {
        // 和银行、融资租赁公司相关的单据类型 中的map保存基础信息的单据类型
        Map<String, BigDecimal> bizAmountMap = new HashMap<>(16);
        // Whole-bill variant for an open form. Instead of one row, it returns every creditor's
        // business amount keyed by creditor type followed by creditor id, using the same choice of
        // types and amount fields as the row variant.
        if (!("cfm_loancontractbill".equals(entityName)
                || "ifm_loancontractbill".equals(entityName)
                || "cfm_contract_apply".equals(entityName)
                || "cfm_loanbill".equals(entityName)
                || "ifm_loanbill".equals(entityName))) {

            if ("cfm_loancontract_bo".equals(entityName) && (boolean) iDataModel.getValue("issyncdraw")
                    || "cfm_loanbill_bond".equals(entityName)) {

                // Investor rows lacking a type, an id or the credit limit named by
                // head_creditlimit (e_creditlimit_inv or e_creditlimit, depending on type) are
                // skipped. Only investors with a limit get an entry, and it carries
                // e_investamount.
                for (DynamicObject investorEntry : iDataModel.getEntryEntity("investor_entry")) {
                    String srcBankRole = investorEntry.getString("e_investortype");
                    Long srcBankId = investorEntry.getLong("e_investorid");
                    DynamicObject creditLimitDo = investorEntry.getDynamicObject(getBizPropName(entityName, "head_creditlimit"));
                    if (EmptyUtil.isEmpty(srcBankRole) || srcBankId == null || EmptyUtil.isEmpty(creditLimitDo)) {
                        continue;
                    }
                    bizAmountMap.put(srcBankRole + srcBankId, investorEntry.getBigDecimal("e_investamount"));
                }
            }
        } else {
            String creditorType = (String) iDataModel.getValue("creditortype");
            Long creditor = (Long) iDataModel.getValue("creditor");
            if (EmptyUtil.isNoEmpty(creditorType) && creditor != null) {
                // Same header rule as the row variant. The header creditor's amount is
                // syncdrawamount only when a synced draw on one of the two loan contract types has
                // a sync credit limit and a factory without isloancommit; otherwise it is the
                // mapped bizamount.
                boolean isContractOccupy = true;
                if (Arrays.asList(new String[]{"cfm_loancontractbill", "ifm_loancontractbill"}).contains(entityName)) {
                    if ((boolean) iDataModel.getValue("issyncdraw")) {
                        if (EmptyUtil.isNoEmpty(iDataModel.getProperty("synccreditlimit"))
                                && EmptyUtil.isNoEmpty(iDataModel.getValue("synccreditlimit"))) {
                            DynamicObject productFactory = (DynamicObject) iDataModel.getValue("productfactory");
                            // 根据产品工厂判断是否占用合同额度
                            isContractOccupy = EmptyUtil.isNoEmpty(productFactory) && productFactory.getBoolean("isloancommit");
                        }
                    }
                }
                // 根据是否占用合同额度取业务金额
                bizAmountMap.put(creditorType + creditor
                        , !isContractOccupy ?
                                (BigDecimal) iDataModel.getValue("syncdrawamount")
                                : (BigDecimal) iDataModel.getValue(getBizPropName(entityName, "bizamount")));
            }
            // 银团贷款处理
            if ("sl".equals(iDataModel.getValue("loantype"))) {
                // Unlike the header block, occupation here depends on the product factory alone,
                // without the issyncdraw or synccreditlimit checks. A syndicate row is skipped
                // when it lacks a role or bank, or, on cfm_loancontractbill without occupation,
                // when it lacks its entry credit limit.
                DynamicObject productFactory = (DynamicObject) iDataModel.getValue("productfactory");
                boolean isContractOccupy = EmptyUtil.isNoEmpty(productFactory) && productFactory.getBoolean("isloancommit");
                boolean isLoanAmount = false;
                if ("cfm_loancontractbill".equals(entityName)) {
                    isLoanAmount = (boolean) iDataModel.getValue("issyncdraw") && !isContractOccupy;
                }
                for (DynamicObject bankSyncEntry : iDataModel.getEntryEntity("banksyndicate_entry")) {
                    String srcBankRole = bankSyncEntry.getString("e_bankrole");
                    DynamicObject bankDo = bankSyncEntry.getDynamicObject("e_bank");
                    DynamicObject creditLimitDo = bankSyncEntry.getDynamicObject(getBizPropName(entityName, "entry_creditlimit"));
                    if (EmptyUtil.isEmpty(srcBankRole) || EmptyUtil.isEmpty(bankDo)
                            || ("cfm_loancontractbill".equals(entityName) && !isContractOccupy && EmptyUtil.isEmpty(creditLimitDo))) {
                        continue;
                    }
                    Long srcBankId = bankDo.getLong("id");
                    // A syndicate bank whose key equals the header creditor's replaces the header
                    // amount: header "X42" with 100 and a row for "X42" sharing 30 leave 30 in the
                    // map.
                    bizAmountMap.put(srcBankRole + srcBankId, isLoanAmount
                            ? bankSyncEntry.getBigDecimal("e_loanamount") : bankSyncEntry.getBigDecimal("e_shareamount"));
                }
            }
        }
        return bizAmountMap;
    }

    /**
     * 根据源单类型获取出创建担保台账时需要用id做key的多资金方信息
     * @param entityName
     * @param bizBill
     * @return
     */
    public static Map<String, BigDecimal> getBankSyncMap(String entityName, DynamicObject bizBill) {

        // 和银行、融资租赁公司相关的单据类型 中的map保存基础信息的单据类型
        Map<String, BigDecimal> bizAmountMap = new HashMap<>(16);
        // Same rules as the form-model variant, but read from a loaded bill; saveGuaranteeUse
        // calls this one. The sync credit limit check uses containsProperty, so a bill type
        // without that property keeps isContractOccupy true.
        if (!("cfm_loancontractbill".equals(entityName)
                || "ifm_loancontractbill".equals(entityName)
                || "cfm_contract_apply".equals(entityName)
                || "cfm_loanbill".equals(entityName)
                || "ifm_loanbill".equals(entityName))) {

            if ("cfm_loancontract_bo".equals(entityName) && bizBill.getBoolean("issyncdraw")
                    || "cfm_loanbill_bond".equals(entityName)) {

                for (DynamicObject investorEntry : bizBill.getDynamicObjectCollection("investor_entry")) {
                    String srcBankRole = investorEntry.getString("e_investortype");
                    Long srcBankId = investorEntry.getLong("e_investorid");
                    DynamicObject creditLimitDo = investorEntry.getDynamicObject(getBizPropName(entityName, "head_creditlimit"));
                    if (EmptyUtil.isEmpty(srcBankRole) || srcBankId == null || EmptyUtil.isEmpty(creditLimitDo)) {
                        continue;
                    }
                    bizAmountMap.put(srcBankRole + srcBankId, investorEntry.getBigDecimal("e_investamount"));
                }
            }
        } else {
            String creditorType = bizBill.getString("creditortype");
            Long creditor = bizBill.getLong("creditor");
            if (EmptyUtil.isNoEmpty(creditorType) && creditor != null) {
                boolean isContractOccupy = true;
                if (Arrays.asList(new String[]{"cfm_loancontractbill", "ifm_loancontractbill"}).contains(entityName)) {
                    if (bizBill.getBoolean("issyncdraw")) {
                        if (bizBill.containsProperty("synccreditlimit")
                                && EmptyUtil.isNoEmpty(bizBill.getDynamicObject("synccreditlimit"))) {
                            DynamicObject productFactory = bizBill.getDynamicObject("productfactory");
                            // 根据产品工厂判断是否占用合同额度
                            isContractOccupy = EmptyUtil.isNoEmpty(productFactory) && productFactory.getBoolean("isloancommit");
                        }
                    }
                }
                // 根据是否占用合同额度取业务金额
                bizAmountMap.put(creditorType + creditor
                        , !isContractOccupy ?
                                bizBill.getBigDecimal("syncdrawamount")
                                : bizBill.getBigDecimal(getBizPropName(entityName, "bizamount")));
            }
            // 银团贷款处理
            if ("sl".equals(bizBill.getString("loantype"))) {
                // As in the form-model variant, syndicate occupation looks only at the product
                // factory's isloancommit flag.
                DynamicObject productFactory = bizBill.getDynamicObject("productfactory");
                boolean isContractOccupy = EmptyUtil.isNoEmpty(productFactory) && productFactory.getBoolean("isloancommit");
                boolean isLoanAmount = false;
                if ("cfm_loancontractbill".equals(entityName)) {
                    isLoanAmount = bizBill.getBoolean("issyncdraw") && !isContractOccupy;
                }
                for (DynamicObject bankSyncEntry : bizBill.getDynamicObjectCollection("banksyndicate_entry")) {
                    String srcBankRole = bankSyncEntry.getString("e_bankrole");
                    DynamicObject bankDo = bankSyncEntry.getDynamicObject("e_bank");
                    DynamicObject creditLimitDo = bankSyncEntry.getDynamicObject(getBizPropName(entityName, "entry_creditlimit"));
                    if (EmptyUtil.isEmpty(srcBankRole) || EmptyUtil.isEmpty(bankDo)
                            || ("cfm_loancontractbill".equals(entityName) && !isContractOccupy && EmptyUtil.isEmpty(creditLimitDo))) {
                        continue;
                    }
                    Long srcBankId = bankDo.getLong("id");
                    bizAmountMap.put(srcBankRole + srcBankId, isLoanAmount
                            ? bankSyncEntry.getBigDecimal("e_loanamount") : bankSyncEntry.getBigDecimal("e_shareamount"));
                }
            }
        }
        return bizAmountMap;
    }

    /**
     * 取出信贷额度生成的担保台账，并将来源单据标识设为对应的额度id。
     * @param creditLimitIds
     */
    public static DynamicObjectCollection getGuaranteeUseBills(Set<Long> creditLimitIds) {

        // Collects the records of several credit limits into one collection. Each record's
        // gsrcbillid is overwritten in memory with the limit id it was requested for, so records
        // inherited from a framework appear under the limit. Nothing is saved here.
        DynamicObjectCollection gcUseBill = new DynamicObjectCollection();
        for (Long creditLimitId : creditLimitIds) {
            //获取额度对应的担保台账
            DynamicObjectCollection guaranteeUseBills = getGuaranteeUseBills(creditLimitId);
            for (DynamicObject gcUse : guaranteeUseBills) {
                gcUse.set("gsrcbillid", creditLimitId);
                gcUseBill.add(gcUse);
            }
        }
        return gcUseBill;
    }

    /**
     * 获取额度对应的担保台账
     * @param creditLimitId
     * @return
     */
    public static DynamicObjectCollection getGuaranteeUseBills(Long creditLimitId) {

        // Only records sourced from a credit limit or a limit framework with this exact id are
        // read, ordered by id and holding the GUARANTEE_USE_PROPS fields.
        DynamicObjectCollection guaranteeUseBills = QueryServiceHelper.query("gm_guaranteeuse",
                String.join(",", GUARANTEE_USE_PROPS),
                new QFilter[]{
                        new QFilter("gsrcbillid", "=", creditLimitId),
                        new QFilter("gsrcbilltype", "in", Arrays.asList("cfm_creditlimit", "creditm_limit_framework"))
                }, "id");

        // When the limit has no records of its own, the method reads the framework id of the
        // cfm_creditlimit with this id and repeats the lookup with that framework id. The
        // recursion stops as soon as records are found or no framework is found, in which case the
        // empty query result is returned.
        if (EmptyUtil.isNoEmpty(guaranteeUseBills)) {
            return guaranteeUseBills;
        }
        //根据额度是否有框架，获取框架信息
        DynamicObject creditLimit = QueryServiceHelper.queryOne("cfm_creditlimit", "framework", new QFilter[]{new QFilter("id", "=", creditLimitId)});
        //额度或框架为空时直接返回
        if (EmptyUtil.isEmpty(creditLimit) || EmptyUtil.isEmpty(creditLimit.getLong("framework"))) {
            return guaranteeUseBills;
        } else {
            //额度有框架，引入框架对应的台账信息
            return GuaranteeUseHelper.getGuaranteeUseBills(creditLimit.getLong("framework"));
        }

    }

    /**
     * Collects the ids of the given bills and audits their ledger records.
     */
    public static void confirmGuaranteeUse(DynamicObject[] bizDOs) {
        List<Long> bizIdSet = new ArrayList<>(bizDOs.length);
        for (DynamicObject bizDO : bizDOs) {
            bizIdSet.add(bizDO.getLong("id"));
        }
        confirmGuaranteeUse(bizIdSet);
    }

    /**
     * Sets every record of the given source bills to audited, saves them, and only then recomputes
     * contract status. updateGuaranteeContract queries stored audited records, so the save must
     * come first. When there are no records, nothing changes.
     */
    public static void confirmGuaranteeUse(List<Long> bizIds) {
        QFilter idFilter = new QFilter("gsrcbillid", "in", bizIds);
        DynamicObject[] gcUseBills = TmcDataServiceHelper.load("gm_guaranteeuse", "gcontract, billstatus", new QFilter[] { idFilter });
        if (EmptyUtil.isEmpty(gcUseBills)) {
            return;
        }
        for (DynamicObject gcUseBill : gcUseBills) {
            gcUseBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
        }
        SaveServiceHelper.save(gcUseBills);
        updateGuaranteeContract(gcUseBills);
    }

    /**
     * Empty input returns before any query.
     */
    public static void cancelGuaranteeUse(DynamicObject[] bizDOs) {
        List<Long> bizIdSet = new ArrayList<>(bizDOs.length);
        for (DynamicObject bizDO : bizDOs) {
            bizIdSet.add(bizDO.getLong("id"));
        }
        if (EmptyUtil.isEmpty(bizIdSet)) {
            return;
        }
        cancelGuaranteeUse(bizIdSet);
    }

    /**
     * Mirror of confirmGuaranteeUse: records go back to submitted before contract status is
     * recomputed, so a contract whose only audited records were these becomes "registed".
     */
    public static void cancelGuaranteeUse(List<Long> bizIdSet) {
        //查询业务单据对应的担保台账
        QFilter idFilter = new QFilter("gsrcbillid", "in", bizIdSet);
        DynamicObject[] gcUseBills = TmcDataServiceHelper.load("gm_guaranteeuse", "gcontract, billstatus", new QFilter[] { idFilter });
        if (EmptyUtil.isEmpty(gcUseBills)) {
            return;
        }
        for (DynamicObject gcUseBill : gcUseBills) {
            gcUseBill.set("billstatus", BillStatusEnum.SUBMIT.getValue());
        }
        SaveServiceHelper.save(gcUseBills);
        updateGuaranteeContract(gcUseBills);
    }

    /**
     * 担保台帐已审核状态变更时，维护担保合同【担保执行状态】
     * @param gcUseBills
     */
    private static void updateGuaranteeContract(DynamicObject[] gcUseBills) {
        // Each record's contract id is gathered once; every loaded record is expected to reference
        // a contract.
        Set<Long> gcContractIds = new HashSet<>(16);
        //根据担保台账单据，找到担保合同
        for (DynamicObject gcUseBill : gcUseBills) {
            DynamicObject gContractF7DO = gcUseBill.getDynamicObject("gcontract");
            gcContractIds.add(gContractF7DO.getLong("id"));
        }
        updateGuaranteeContract(gcContractIds);
    }

    /**
     * For each contract, "closed" and "changing" stay unchanged, a contract with at least one
     * audited record becomes "doing", and one with none becomes "registed". All loaded contracts
     * are then saved, including the skipped ones. For example, cancelling the last audited record
     * of a "doing" contract sets it to "registed".
     */
    private static void updateGuaranteeContract(Set<Long> contractIds) {
        QFilter idFilter = new QFilter("id", "in", contractIds);
        // Only bizstatus and dutyamount are loaded; dutyamount is not changed here.
        DynamicObject[] gContracts = TmcDataServiceHelper.load("gm_guaranteecontract", "bizstatus,dutyamount", new QFilter[] {
                idFilter });
        //查询担保合同下已审核的担保台账
        QFilter gcUseFilter = new QFilter("gcontract.id", "in", contractIds);
        // Records count only when audited, so submitted ones do not keep a contract in "doing".
        gcUseFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        DynamicObject[] gcUseBills = TmcDataServiceHelper.load("gm_guaranteeuse",
                String.join(",", new String[] { "gcontract", "gdebtbalance", "gexchrate" }),
                new QFilter[] { gcUseFilter });
        //同一合同的担保台帐信息归拢
        Map<Long, List<DynamicObject>> contractIdToUseBills = new HashMap<>(16);
        for (DynamicObject gcUseBill : gcUseBills) {
            Long contractId = gcUseBill.getDynamicObject("gcontract").getLong("id");
            List<DynamicObject> useBills = contractIdToUseBills.computeIfAbsent(contractId, k -> new ArrayList<>(10));
            useBills.add(gcUseBill);
        }
        for (DynamicObject contract : gContracts) {
            Long contractId = contract.getLong("id");
            List<DynamicObject> useBills = contractIdToUseBills.get(contractId);
            if ("closed".equals(contract.getString("bizstatus")) || "changing".equals(contract.getString("bizstatus"))) {
                continue;
            }

            if (!EmptyUtil.isEmpty(useBills) && !"doing".equals(contract.getString("bizstatus"))) {
                contract.set("bizstatus", "doing");
            }
            if (EmptyUtil.isEmpty(useBills)) {
                contract.set("bizstatus", "registed");
            }
        }
        SaveServiceHelper.save(gContracts);
    }

    /**
     * Deletes the ledger records of the given bills by their ids.
     */
    public static void deleteGuaranteeUse(DynamicObject[] dataEntities) {
        List<Long> pkList = new ArrayList<>(dataEntities.length);
        for (DynamicObject bizDO : dataEntities) {
            pkList.add(bizDO.getLong("id"));
        }
        deleteGuaranteeUse(pkList);
    }

    public static void deleteGuaranteeUse(List<Long> bizIdSet) {
        // An empty list returns before the delete, so no delete runs with an empty in filter.
        if (EmptyUtil.isEmpty(bizIdSet)) {
            return;
        }
        QFilter idFilter = new QFilter("gsrcbillid", "in", bizIdSet);
        DeleteServiceHelper.delete("gm_guaranteeuse", new QFilter[] { idFilter });
    }

    /**
     * <p>归还担保详情</p>
     * 针对归还动作，减掉担保台帐的债务余额
     * @param returns List 归还单据详情
     */
    public static void returnGuaranteeUse(List<GuaranteeUseReturnBean> returns) {
        // With no returns, nothing is loaded or saved.
        if (EmptyUtil.isEmpty(returns)) {
            return;
        }
        List<Long> srcIdSet = new ArrayList<>(returns.size());
        for (GuaranteeUseReturnBean ret : returns) {
            srcIdSet.add(ret.getBizBillId());
        }
        // Loads every record of the involved business bills with the gcProps fields, including
        // their existing return entries.
        QFilter idFilter = new QFilter("gsrcbillid", "in", srcIdSet);
        DynamicObject[] gcUseBills = TmcDataServiceHelper.load("gm_guaranteeuse", String.join(",",
                gcProps), new QFilter[] { idFilter });
        if (EmptyUtil.isEmpty(gcUseBills)) {
            return;
        }
        // A record with a creditor is filed twice: under bill id plus creditor type plus creditor
        // id, and under the bill id alone. A record without a creditor is filed only under the
        // bill id. Bill 7 with creditor type "X" and id 42 gives keys "7X42" and "7", so a return
        // without a creditor id reaches every record of bill 7, while one with creditor id "X42"
        // reaches only that creditor's records.
        Map<String, List<DynamicObject>> idToDOMap = new HashMap<>(16);
        for (DynamicObject gcUse : gcUseBills) {
            Long srcBizBillId = gcUse.getLong("gsrcbillid");
            String creditorType = gcUse.getString("gcreditortype");
            Long creditor = gcUse.getLong("gcreditor");

            if (EmptyUtil.isNoEmpty(creditorType) && EmptyUtil.isNoEmpty(creditor)) {
                List<DynamicObject> gcUseList = idToDOMap.get(srcBizBillId + creditorType + creditor);
                if (gcUseList == null) {
                    gcUseList = new ArrayList<>(16);
                    idToDOMap.put(srcBizBillId + creditorType + creditor, gcUseList);
                }
                gcUseList.add(gcUse);
                idToDOMap.computeIfAbsent(srcBizBillId.toString(), k -> new ArrayList<>(16)).add(gcUse);
            } else {
                List<DynamicObject> gcUseList = idToDOMap.get(srcBizBillId.toString());
                if (gcUseList == null) {
                    gcUseList = new ArrayList<>(16);
                    idToDOMap.put(srcBizBillId.toString(), gcUseList);
                }
                gcUseList.add(gcUse);
            }
        }
        //赋值担保台账信息的归还分录，归还金额、归还单据标识
        for (GuaranteeUseReturnBean ret : returns) {
            Long bizBillId = ret.getBizBillId();
            // To match, creditorId must be the creditor type immediately followed by the id, as in
            // the keys built above; returns whose key matches nothing are skipped.
            String creditorId = ret.getCreditorId();
            String billType = ret.getReturnBillType();
            Long returnBillId = ret.getReturnBillId();
            List<DynamicObject> gcUseList = idToDOMap.get(
                    EmptyUtil.isEmpty(creditorId) ? bizBillId.toString() : bizBillId + creditorId);
            if (gcUseList == null) {
                continue;
            }
            for (DynamicObject gcUse : gcUseList) {
                //归还单据体
                DynamicObjectCollection returnDC = gcUse.getDynamicObjectCollection("return_entry");
                //为避免重复提交，这里先删除该归还单据原有的归还信息,然后再重新插入
                Iterator<DynamicObject> retEntryIt = returnDC.iterator();
                while (retEntryIt.hasNext()) {
                    DynamicObject retEntry = retEntryIt.next();
                    if (returnBillId.equals(retEntry.getLong("e_returnbillid"))) {
                        retEntryIt.remove();
                    }
                }
                DynamicObject newRet = returnDC.addNew();
                newRet.set("e_returnamount", ret.getReturnAmount());
                newRet.set("e_returnbillid", returnBillId);
                newRet.set("e_returnbilltype", billType);
                //更新债务余额
                BigDecimal totalRet = BigDecimal.ZERO;
                for (DynamicObject retEntry : returnDC) {
                    totalRet = totalRet.add(retEntry.getBigDecimal("e_returnamount"));
                }
                BigDecimal bizAmount = gcUse.getBigDecimal("gsrcbillbizamount");
                BigDecimal balanceDebt = bizAmount.subtract(totalRet);
                balanceDebt = balanceDebt.multiply(gcUse.getBigDecimal("gratio")).divide(Constants.ONE_HUNDRED);
                gcUse.set("gdebtbalance", balanceDebt.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : balanceDebt);
            }
        }
        // Every loaded record is saved, including those no return matched.
        SaveServiceHelper.save(gcUseBills);
    }

    /**
     * 反审核单据，取消对应的已归还
     * @param returns
     */
    public static void cancelReturnGuaranteeUse(List<GuaranteeUseReturnBean> returns) {

        // 找到归还分录中包含传入归还单据的担保台账,
        // 删除这些归还分录后,
        // 按剩余归还总金额更新债务余额
        Set<Long> returnBillIdSet = new HashSet<>(returns.size());
        // Only the return bill ids are collected; the bill type and business bill id in the beans
        // play no part in matching.
        for (GuaranteeUseReturnBean ret : returns) {
            returnBillIdSet.add(ret.getReturnBillId());
        }
        // Records are found through their return entries, so one return bill removes its entries
        // from every record that holds one, across all business bills.
        QFilter returnFilter = new QFilter("return_entry.e_returnbillid", "in", returnBillIdSet);
        DynamicObject[] gcUseBills = TmcDataServiceHelper.load("gm_guaranteeuse", String
                .join(",", gcProps), new QFilter[] { returnFilter });
        if (EmptyUtil.isEmpty(gcUseBills)) {
            return;
        }
        for (DynamicObject gcUse : gcUseBills) {
            //归还单据体，可能存在多条归还信息
            DynamicObjectCollection returnDC = gcUse.getDynamicObjectCollection("return_entry");
            Iterator<DynamicObject> iterator = returnDC.iterator();
            while (iterator.hasNext()) {
                if (returnBillIdSet.contains(iterator.next().getLong("e_returnbillid"))) {
                    iterator.remove();
                }
            }
            //需要重新计算一遍债务余额
            BigDecimal totalRet = BigDecimal.ZERO;
            for (DynamicObject retEntry : returnDC) {
                totalRet = totalRet.add(retEntry.getBigDecimal("e_returnamount"));
            }
            // Uses the same formula as returnGuaranteeUse over the remaining entries. With a
            // business amount of 1000, a ratio of 60 and returns of 300 and 200, cancelling the
            // 200 return gives (1000 − 300) × 60 / 100 = 420, and cancelling both gives 600.
            BigDecimal bizAmount = gcUse.getBigDecimal("gsrcbillbizamount");
            BigDecimal ratio = gcUse.getBigDecimal("gratio");
            BigDecimal balanceDebt = bizAmount.subtract(totalRet);
            balanceDebt = balanceDebt.multiply(ratio).divide(Constants.ONE_HUNDRED);
            gcUse.set("gdebtbalance", balanceDebt.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : balanceDebt);
        }
        // All loaded records are saved with their reduced return entries and new balances.
        SaveServiceHelper.save(gcUseBills);
    }

    /**
     * 获取担保合同指定债务体下的可用担保额度
     * @param gContractId
     * @param debtOrgId
     * @return
     */
    public static BigDecimal getGContractAvailableDutyAmt(Long gContractId, Long debtOrgId) {

        // Wraps a single contract and debtor org in lists; the result is null when the contract
        // has no guaranteed-org entry for that org.
        List<Long> gcContractIds = new ArrayList<Long>(1);
        gcContractIds.add(gContractId);
        List<Long> debtOrgIds = new ArrayList<Long>(1);
        debtOrgIds.add(debtOrgId);
        Map<Long, BigDecimal> resultMap = getGContractAvailableDutyAmt(gcContractIds, debtOrgIds);
        return resultMap.get(gContractId);
    }

    /**
     * 获取担保合同下的可用担保额度
     * @param contractIds
     * @param debtOrgIds
     * @return
     */
    public static Map<Long, BigDecimal> getGContractAvailableDutyAmt(List<Long> contractIds, List<Long> debtOrgIds) {

        // For each contract row found with a guaranteed-org entry in debtOrgIds, the available
        // amount is that entry's b_gamount minus the sum of gdebtbalance × gexchrate over the
        // contract's records for that org. The map is keyed by contract id only, so when one
        // contract yields rows for several orgs, the last row written wins.
        Map<Long, BigDecimal> resultMap = new HashMap<>(16);

        //查询担保合同及其债务主体分录
        DynamicObjectCollection gContracts = QueryServiceHelper.query("gm_guaranteecontract", "id,entry_guaranteedorg.b_guaranteedorg,entry_guaranteedorg.b_gamount",
                new QFilter[] { new QFilter("id", "in", contractIds).and(
                        new QFilter("entry_guaranteedorg.b_guaranteedorg", "in", debtOrgIds)) });
        //找出了合同ID和债务主体对应的担保金额
        for (DynamicObject gc : gContracts) {
            //担保合同ID
            Long gcId = gc.getLong("id");
            // 担保金额 = 债务主体分录担保金额
            BigDecimal gContractAmount = gc.getBigDecimal("entry_guaranteedorg.b_gamount");

            // Records count when they belong to this contract and entry org, have billstatus "C",
            // and were not sourced from cfm_creditlimit.
            QFilter gcFilter = new QFilter("gcontract.id", "=", gc.getLong("id"));
            gcFilter.and(new QFilter("gdebtorg.id", "=", gc.getLong("entry_guaranteedorg.b_guaranteedorg")));
            gcFilter.and(new QFilter("billstatus", "=", "C"));
            //过滤授信额度引入的
            gcFilter.and(new QFilter("gsrcbilltype", "!=", "cfm_creditlimit"));
            DynamicObject[] gcUseBills = TmcDataServiceHelper.load("gm_guaranteeuse",
                    String.join(",", "gdebtbalance", "gexchrate", "gsrcbilltype", "gsrcbillid","gdebtenddate"),
                    new QFilter[] { gcFilter });
            // 过滤已拆分的应付票据台账，已结清的债务余额置0
            gcUseBills = removeExpireData(gcUseBills);
            // With no remaining records, the whole entry amount is available.
            if (EmptyUtil.isEmpty(gcUseBills)) {
                resultMap.put(gcId, gContractAmount);
                continue;
            }
            //找出了债务余额汇总
            BigDecimal totalBalance = BigDecimal.ZERO;
            // Example: an entry amount of 5000 with balances of 1000 at rate 1 and 200 at rate 6.5
            // gives 5000 − (1000 + 1300) = 2700. The result can fall below zero when balances
            // exceed the entry amount.
            for (DynamicObject gcUse : gcUseBills) {
                BigDecimal balance = gcUse.getBigDecimal("gdebtbalance");
                balance = balance.multiply(gcUse.getBigDecimal("gexchrate"));
                totalBalance = totalBalance.add(balance);
            }
            //可用担保额度=担保合同担保金额-债务余额汇总
            resultMap.put(gcId, gContractAmount.subtract(totalBalance));
        }
        return resultMap;
    }

    /**
     * 过滤来源为已拆分应付票据的担保台账，
     * 来源应付票据已结清的，债务余额置0
     *
     * @param gContracts
     * @return
     */
    public static DynamicObject[] removeExpireData(DynamicObject[] gContracts) {

        // Records sourced from cdm_payablebill are checked against their draft's draftbillstatus
        // in one query. "splited" drops the record, "payoffed" keeps it with gdebtbalance set to
        // zero in memory, and any other status or source keeps it unchanged. Kept records stay in
        // input order.
        List<DynamicObject> list = new ArrayList<>(8);

        Set<Long> billIdSet = Arrays.stream(gContracts).filter(g -> "cdm_payablebill".equals(g.getString("gsrcbilltype"))).map(c -> c.getLong("gsrcbillid")).collect(Collectors.toSet());
        Map<Long, String> payableBillMap = new HashMap<>(8);
        if (EmptyUtil.isNoEmpty(billIdSet)) {
            QFilter qFilter = new QFilter("id", "in", billIdSet);
            DynamicObjectCollection payableBill = QueryServiceHelper.query("cdm_payablebill", "id,draftbillstatus", qFilter.toArray());
            payableBillMap = payableBill.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("draftbillstatus")));
        }
        for (DynamicObject gc : gContracts) {
            // A status is found only when the record's source id is among the queried payable
            // draft ids; other records get null and pass through unchanged.
            String draftBillStatus = payableBillMap.get(gc.getLong("gsrcbillid"));
            if (EmptyUtil.isNoEmpty(draftBillStatus) && "splited".equals(draftBillStatus)) {
                continue;
            }
            //已结清的债务余额置0
            if (EmptyUtil.isNoEmpty(draftBillStatus) && "payoffed".equals(draftBillStatus)) {
                gc.set("gdebtbalance", Constants.ZERO);
            }
            list.add(gc);

        }
        return list.toArray(new DynamicObject[list.size()]);
    }

    /**
     * 归还担保详情
     * 减掉担保台帐的债务余额
     * @param bizBillId，归还单据关联的业务单据
     * @param returnBillId，归还单据id
     * @param returnBillType，归还单据类型标识
     * @param returnAmount，归还金额
     */
    public static void returnGuaranteeUse(long bizBillId, Long returnBillId, String returnBillType, BigDecimal returnAmount) {
        // Builds a single return without a creditor id, so it reaches every record of the business
        // bill.
        List<GuaranteeUseReturnBean> returnList = new ArrayList<>(1);
        GuaranteeUseReturnBean returnContractBean = new GuaranteeUseReturnBean();
        returnContractBean.setBizBillId(bizBillId);
        returnContractBean.setReturnBillId(returnBillId);
        returnContractBean.setReturnBillType(returnBillType);
        returnContractBean.setReturnAmount(returnAmount);
        returnList.add(returnContractBean);
        GuaranteeUseHelper.returnGuaranteeUse(returnList);
    }


    /**
     * <p>撤销归还担保详情</p>
     * <p>取消对应的已归还</p>
     * @param returnBillId 归还单据id
     * @param returnBillType 归还单据类型标识
     */
    public static void cancelReturnGuaranteeUse(Long returnBillId, String returnBillType) {
        // Only returnBillId decides which return entries are removed.
        List<GuaranteeUseReturnBean> cancelReturnList = new ArrayList<>(1);
        GuaranteeUseReturnBean cancelReturnBean = new GuaranteeUseReturnBean();
        cancelReturnBean.setReturnBillId(returnBillId);
        cancelReturnBean.setReturnBillType(returnBillType);
        cancelReturnList.add(cancelReturnBean);
        GuaranteeUseHelper.cancelReturnGuaranteeUse(cancelReturnList);
    }

    /**
     * Appends to the bill's entry_gcontract one row per stored record of that bill, ordered by
     * record id. Existing rows are kept, so a second call adds the same rows again. Each row also
     * gets the contract currency from the cache, the variety's credit-guarantee flag and a status
     * derived from ratio and balance. Nothing happens when the bill has no records.
     */
    public static void genContractUseInfo(DynamicObject bill) {
        QFilter idFilter = new QFilter("gsrcbillid", "=", bill.getPkValue());
        DynamicObjectCollection gContractEntries = bill.getDynamicObjectCollection("entry_gcontract");
        DynamicObject[] gcBills = BusinessDataServiceHelper.load("gm_guaranteeuse",
                String.join(",", GUARANTEE_USE_PROPS), new QFilter[]{idFilter}, "id");

        if (EmptyUtil.isEmpty(gcBills)) {
            return;
        }

        for (DynamicObject gcBill : gcBills) {
            DynamicObject newRow = gContractEntries.addNew();

            // The contract currency is reloaded from the cache as bd_currency with its display
            // fields, via gcontract.currency, so that reference must be present.
            DynamicObject currency = TmcDataServiceHelper.loadSingleFromCache(gcBill.getDynamicObject("gcontract.currency").getPkValue(),
                    "bd_currency", "numberm,name,amtprecision,priceprecision,sign,isshowsign");

            newRow.set("gcontract", gcBill.getDynamicObject("gcontract"));
            newRow.set("gamount", gcBill.get("gamount"));
            newRow.set("gratio", gcBill.get("gratio"));
            newRow.set("gcontractamount", gcBill.get("gcontract.amount"));
            newRow.set("gcontractcurrency", currency);
            newRow.set("gexchrate", gcBill.get("gexchrate"));
            newRow.set("gcomment", gcBill.get("gcomment"));
            newRow.set("gsrcbillid", gcBill.get("gsrcbillid"));
            newRow.set("gsrcbilltype", gcBill.get("gsrcbilltype"));
            newRow.set("gcreditguarantee", getCreditGuarantee(gcBill));
            newRow.set("gstatus", getGStatus(gcBill));

        }
    }

    /**
     * A zero ratio wins: ratio 0 gives RELIEVED even if a balance remains. Otherwise a zero
     * balance gives SETTLED, and anything else gives GUARANTEEING.
     */
    private static Object getGStatus(DynamicObject gcBill) {
        if (gcBill.getBigDecimal("gratio").compareTo(BigDecimal.ZERO)==0) {
            return GuaUseStatusEnum.RELIEVED.getValue();
        } else if (gcBill.getBigDecimal("gdebtbalance").compareTo(BigDecimal.ZERO)==0){
            return GuaUseStatusEnum.SETTLED.getValue();
        } else {
            return GuaUseStatusEnum.GUARANTEEING.getValue();
        }
    }

    /**
     * Reads creditguarantee of the contract's guarantee variety and returns false when the variety
     * record is not found. The contract must have a variety, since its pk is read unconditionally.
     */
    public static boolean getCreditGuarantee(DynamicObject gcBill) {

        DynamicObject guaranteeVarieties = gcBill.getDynamicObject("gcontract.guaranteevarieties");
        DynamicObject guaranteeVariety = TmcDataServiceHelper.loadSingleFromCache("gm_guaranteevarieties", "creditguarantee",
                new QFilter[]{new QFilter("id", "=", guaranteeVarieties.getPkValue())});

        if (guaranteeVariety != null) {

            return guaranteeVariety.getBoolean("creditguarantee");
        } else {
            return false;
        }
    }

    /**
     * 设置用信单选担保合同单据引入的担保信息
     * @param bizBill
     * @param gSrcBillId
     */
	public static void setGContractInfo(DynamicObject bizBill,Long gSrcBillId) {
		//引入单据id等于当前单据引入的id
		QFilter idFilter = new QFilter("gsrcbillid", "=", gSrcBillId);
		// Appends to bizBill's entry_gcontract one row per record whose gsrcbillid equals
		// gSrcBillId, ordered by id. Only contract, ratio, amount, contract amount and currency,
		// rate, comment and the credit-guarantee flag are copied; source id, source type and
		// status are not.
		DynamicObject[] guaranteeUseBills = BusinessDataServiceHelper.load("gm_guaranteeuse", String.join(",",
				new String[]{"gcomment", "gcontract" , "gamount" , "gcontract.amount" , "gcontract.currency" , "gcontract.guaranteevarieties" , "gratio" , "gexchrate"}), new QFilter[]{idFilter}, "id");
		
		 if(EmptyUtil.isNoEmpty(guaranteeUseBills)) {
		 	for (DynamicObject guaranteeUse : guaranteeUseBills) {
            //增加单据体
            DynamicObject newRow = bizBill.getDynamicObjectCollection("entry_gcontract").addNew();

            DynamicObject guaranteeVariety = guaranteeUse.getDynamicObject("gcontract.guaranteevarieties");
			// The flag comes from the cached variety, loaded under its own entity type name; every
			// loaded record's contract must have a variety.
			newRow.set("gcreditguarantee", BusinessDataServiceHelper.loadSingleFromCache(guaranteeVariety.getPkValue(),
					guaranteeVariety.getDynamicObjectType().getName()).getBoolean("creditguarantee"));
			newRow.set("gcontract", guaranteeUse.get("gcontract"));
			newRow.set("gratio", guaranteeUse.get("gratio"));
			newRow.set("gamount", guaranteeUse.get("gamount"));
			newRow.set("gcontractamount", guaranteeUse.get("gcontract.amount"));
			newRow.set("gcontractcurrency", guaranteeUse.get("gcontract.currency"));
			newRow.set("gexchrate", guaranteeUse.get("gexchrate"));
			newRow.set("gcomment", guaranteeUse.get("gcomment"));
		 	}
		}
	}

    /**
     * 将源单据的担保合同分录拷贝到目标单据
     * @param targetBill 目标单据
     * @param sourceBill 源单据
     */
    public static void copyGContractInfo(DynamicObject targetBill, DynamicObject sourceBill) {
        // Appends one target row per source row, copying only contract, ratio, amount, rate and
        // comment. Contract amount, contract currency and the credit-guarantee flag are not
        // copied, and existing target rows are kept.
        for (DynamicObject sourceRow : sourceBill.getDynamicObjectCollection("entry_gcontract")) {
            DynamicObject targetRow = targetBill.getDynamicObjectCollection("entry_gcontract").addNew();
            targetRow.set("gcontract", sourceRow.get("gcontract"));
            targetRow.set("gratio", sourceRow.get("gratio"));
            targetRow.set("gamount", sourceRow.get("gamount"));
            targetRow.set("gexchrate", sourceRow.get("gexchrate"));
            targetRow.set("gcomment", sourceRow.get("gcomment"));
        }
    }
}
