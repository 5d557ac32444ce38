/*
 * Links surety bills (entity "fbd_suretybill") to the business bills they back, and translates a
 * shared set of surety property keys into each business entity's own field names. A static table,
 * filled once when the class loads, maps each entity name to its key-to-field map, and
 * getBizPropName reads it. The loaders find a surety by business bill id. They search the
 * "entry_credit" rows when the entity is "cfm_creditlimit" and the "entry" debt rows otherwise,
 * and some of them accept only audited sureties. setSuretyInfo copies linked surety fields into a
 * bill's "entry_surety" rows, while cancelSuretiesLink strips each bill's row from its surety and
 * saves the changed sureties in one batch.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillSourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.SuretyReleaseTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SuretyHelper {

    // Per business entity: common surety property key -> that entity's own property name
    private static final Map<String, Map<String, String>> entityBizPropMap = new HashMap<>(16);

    /**
     * Columns loaded when searching by debt id: surety header fields plus the "entry" rows and
     * their "debtbillid", joined into one comma-separated string ending in "entry.debtbillid".
     */
    private static final String LOAD_SURETY_BY_DEBIT_PROPS = String.join(",",
        "id", "entry", "finorginfo",
        "finorgother", "amount", "surplusamount", "settleaccount", "intdate",
        "term", "investorgtype", "currency",
        "expiredate",
        String.join(".", "entry", "debtbillid")
    );

    /**
     * Narrower column list for the credit-row search, with only the id and the "entry_credit" rows
     * and their "creditbillid"; sureties loaded through it do not carry the amount, account or
     * date fields.
     */
    private static final String LOAD_SURETY_BY_CREDIT_PROPS = String.join(",",
        "id", "entry_credit", String.join(".", "entry_credit", "creditbillid")
    );

    static {
        // Each map sends a common key (left) to the entity's own field (right); for example, key
        // "bizno" resolves to "creditno" here but to "billno" for "gm_letterofguarantee".
        Map<String, String> lcBizPropMap = new HashMap<>(16);
        lcBizPropMap.put("org", "org");
        lcBizPropMap.put("status", "billstatus");
        lcBizPropMap.put("bizno", "creditno");
        lcBizPropMap.put("finorginfo", "bank");
        lcBizPropMap.put("currency", "currency");
        lcBizPropMap.put("amount", "amount");
        lcBizPropMap.put("suretystatus", "creditstatus");
        lcBizPropMap.put("credit", "creditlimit");
        lcBizPropMap.put("debtstartdate", "bizdate");
        lcBizPropMap.put("debtenddate", "validdate");
        entityBizPropMap.put("lc_lettercredit", lcBizPropMap);
        // Both entity names share this one map instance, as do the later pairs registered below,
        // so a change to it affects both entities.
        entityBizPropMap.put("lc_lettercredit_init", lcBizPropMap);

        Map<String, String> gmBizPropMap = new HashMap<>(16);
        gmBizPropMap.put("org", "applyorg");
        gmBizPropMap.put("status", "billstatus");
        gmBizPropMap.put("bizno", "billno");
        gmBizPropMap.put("finorginfo", "finorginfo");
        gmBizPropMap.put("currency", "currency");
        gmBizPropMap.put("amount", "amount");
        gmBizPropMap.put("suretystatus", "bizstatus");
        gmBizPropMap.put("credit", "creditlimit");
        gmBizPropMap.put("debtstartdate", "startdate");
        gmBizPropMap.put("debtenddate", "expiredate");
        entityBizPropMap.put("gm_letterofguarantee", gmBizPropMap);

        Map<String, String> cdmBizPropMap = new HashMap<>(16);
        cdmBizPropMap.put("org", "company");
        cdmBizPropMap.put("status", "billstatus");
        cdmBizPropMap.put("bizno", "draftbillno");
        cdmBizPropMap.put("finorginfo", "drawerorg");
        cdmBizPropMap.put("currency", "currency");
        cdmBizPropMap.put("amount", "amount");
        cdmBizPropMap.put("suretystatus", "draftbillstatus");
        cdmBizPropMap.put("credit", "creditlimit");
        cdmBizPropMap.put("debtstartdate", "issuedate");
        cdmBizPropMap.put("debtenddate", "draftbillexpiredate");
        entityBizPropMap.put("cdm_payablebill", cdmBizPropMap);

        Map<String, String> cdmApplyPropMap = new HashMap<>(16);
        cdmApplyPropMap.put("org", "company");
        cdmApplyPropMap.put("status", "billstatus");
        cdmApplyPropMap.put("bizno", "billno");
        cdmApplyPropMap.put("finorginfo", "drawerorg");
        cdmApplyPropMap.put("currency", "currency");
        // Differs from the "cdm_payablebill" map only in "bizno" and "amount", which read "billno"
        // and "amounttotal" here.
        cdmApplyPropMap.put("amount", "amounttotal");
        cdmApplyPropMap.put("suretystatus", "draftbillstatus");
        cdmApplyPropMap.put("credit", "creditlimit");
        cdmApplyPropMap.put("debtstartdate", "issuedate");
        cdmApplyPropMap.put("debtenddate", "draftbillexpiredate");
        entityBizPropMap.put("cdm_payablebill_ap_manual", cdmApplyPropMap);

        // Unlike the other maps, this one has "billno" and "investorgtype" keys but no
        // "suretystatus", "credit" or date keys, so getBizPropName returns null for those keys on
        // these two entities.
        Map<String, String> creditLimitPropMap = new HashMap<>(16);
        creditLimitPropMap.put("billno", "number");
        creditLimitPropMap.put("status", "status");
        creditLimitPropMap.put("org", "org");
        creditLimitPropMap.put("bizno", "contractno");
        creditLimitPropMap.put("finorginfo", "bank");
        creditLimitPropMap.put("investorgtype", "banktype");
        creditLimitPropMap.put("currency", "currency");
        creditLimitPropMap.put("amount", "totalamt");
        entityBizPropMap.put("cfm_creditlimit", creditLimitPropMap);
        entityBizPropMap.put("creditm_limit_framework", creditLimitPropMap);

        Map<String, String> loanContractPropMap = new HashMap<>(16);
        loanContractPropMap.put("org", "org");
        loanContractPropMap.put("status", "billstatus");
        loanContractPropMap.put("bizno", "contractno");
        loanContractPropMap.put("finorginfo", "creditor");
        loanContractPropMap.put("currency", "currency");
        loanContractPropMap.put("amount", "amount");
        loanContractPropMap.put("suretystatus", "contractstatus");
        loanContractPropMap.put("credit", "creditlimit");
        loanContractPropMap.put("debtstartdate", "startdate");
        loanContractPropMap.put("debtenddate", "enddate");
        entityBizPropMap.put("cfm_loancontractbill", loanContractPropMap);
        entityBizPropMap.put("fl_leasecontractbill", loanContractPropMap);

        Map<String, String> loanBillPropMap = new HashMap<>(16);
        loanBillPropMap.put("org", "org");
        loanBillPropMap.put("status", "billstatus");
        loanBillPropMap.put("bizno", "billno");
        loanBillPropMap.put("finorginfo", "creditor");
        loanBillPropMap.put("currency", "currency");
        loanBillPropMap.put("amount", "amount");
        loanBillPropMap.put("suretystatus", "drawtype");
        loanBillPropMap.put("credit", "creditlimit");
        loanBillPropMap.put("debtstartdate", "startintdate");
        loanBillPropMap.put("debtenddate", "expiredate");
        entityBizPropMap.put("cfm_loanbill", loanBillPropMap);
        entityBizPropMap.put("fl_receiptbill", loanBillPropMap);
    }

    /**
     * Two-step lookup that returns null for an unknown entity and also for a known entity whose
     * map lacks the key, so callers must handle null in both cases. Example: ("cfm_loanbill",
     * "debtenddate") gives "expiredate", and ("cfm_creditlimit", "debtenddate") gives null.
     */
    public static String getBizPropName(String entity, String prop) {
        if (!entityBizPropMap.containsKey(entity)) { return null; }
        Map<String, String> bizPropMap = entityBizPropMap.get(entity);
        return bizPropMap.get(prop);
    }


    /**
     * 判断当前应付是否发起过保证金还款
     */
    public static boolean alreadySuretyRepay(Long billId, String bizType) {
        // Any "fbd_suretyreleasebill" record that matches both the repayment bill id and its type
        // counts as a prior repayment; no status condition is added, so release bills in every
        // status count.
        QFilter filter = new QFilter("repaybillid", "=", billId)
                .and("repaybilltype", "=", bizType);
        return TmcDataServiceHelper.exists("fbd_suretyreleasebill", filter.toArray());
    }

    /**
     * Marks every "entry" row whose "debttype" is "cdm_payablebill" as repaid in full by copying
     * its "debtamt" into "repaydebtamt"; rows of other debt types keep their values.
     */
    private static void setEntrysDebtAmt(DynamicObject targetBill) {
        DynamicObjectCollection entrys = targetBill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            String bizType = entry.getString("debttype");
            if ("cdm_payablebill".equals(bizType)) {
                entry.set("repaydebt", true);
                entry.set("repaydebtamt", entry.getBigDecimal("debtamt"));
            }
        }
    }

    /**
     * Picks the release type from the surety's "expiredate" and the entry's "repaydate": no expiry
     * date gives CURRENT, a repay date strictly before expiry gives INADVANCE, and any later or
     * equal date gives EXPIRE. Example: repaid ten days before expiry yields INADVANCE, while
     * repaid at the same instant as expiry yields EXPIRE, because before is strict.
     */
    private static String getReleaseType(DynamicObject suretyEntry, DynamicObject suretyBill) {
        Date expireDate = suretyBill.getDate("expiredate");
        if (EmptyUtil.isEmpty(expireDate)) {
            return SuretyReleaseTypeEnum.CURRENT.getValue();
        }
        Date repayDate = suretyEntry.getDate("repaydate");
        if (repayDate.before(expireDate)) {
            //提前结清
            return SuretyReleaseTypeEnum.INADVANCE.getValue();
        } else {
            //到期结清
            return SuretyReleaseTypeEnum.EXPIRE.getValue();
        }
    }

    /**
     * 设置保证金关联信息至表单
     *
     * @param bill 表单
     */
    public static void setSuretyInfo(DynamicObject bill) {
        // Matches any surety with an "entry" row pointing at this bill, without a status
        // condition, so sureties in every status are listed.
        QFilter idFilter = new QFilter("entry.debtbillid", "=", bill.getPkValue());
        // SURETY_PROPS includes the entry-level "debtbillid" and "suretysource" so that
        // getSuretySource can find this bill's row without another load.
        DynamicObject[] suretyBills = BusinessDataServiceHelper.load("fbd_suretybill", String.join(",", SURETY_PROPS), idFilter.toArray());
        // When nothing is linked, the bill's "entry_surety" rows are left as they were.
        if (EmptyUtil.isEmpty(suretyBills)) {
            return;
        }
        setSuretyEntryInfo(bill, suretyBills);
    }

    /**
     * Appends one "entry_surety" row per surety without clearing the existing rows, so running it
     * twice on the same bill duplicates them. It reads the header fields listed in SURETY_PROPS
     * and the "entry" rows, so the sureties passed in should be loaded with those columns.
     */
    public static void setSuretyEntryInfo(DynamicObject bill, DynamicObject[] suretyBills) {
        DynamicObjectCollection entrySurety = bill.getDynamicObjectCollection("entry_surety");
        for (DynamicObject suretyBill : suretyBills) {
            DynamicObject addNew = entrySurety.addNew();
            addNew.set("suretybill", suretyBill);
            addNew.set("suretyfinorg", suretyBill.getDynamicObject("finorginfo"));
            addNew.set("suretycurrency", suretyBill.getDynamicObject("currency"));
            addNew.set("suretyamount", suretyBill.getBigDecimal("amount"));
            addNew.set("suretyaccount", suretyBill.getDynamicObject("settleaccount"));
            addNew.set("suretyintdate", suretyBill.getDate("intdate"));
            addNew.set("suretyterm", suretyBill.getString("term"));
            addNew.set("suretyexpiredate", suretyBill.getDate("expiredate"));
            // The cast requires the bill's primary key to be a Long.
            addNew.set("suretysource", getSuretySource((Long) bill.getPkValue(), suretyBill));
        }
    }

    /**
     * Column list for the setSuretyInfo load; the two entry-level fields feed getSuretySource.
     */
    private static final String[] SURETY_PROPS = new String[] {
        "finorginfo", "currency", "amount", "settleaccount", "intdate", "term",
        "expiredate", "entry.debtbillid", "entry.suretysource"
    };

    /**
     * Returns the "suretysource" of the first "entry" row whose "debtbillid" equals the bill id,
     * and falls back to BillSourceEnum.HAND when no row matches. Long.equals compares values, so
     * boxed ids of equal value match.
     */
    private static String getSuretySource(Long id, DynamicObject suretyBill) {
        DynamicObjectCollection entrys = suretyBill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entrys) {
            Long debtBillId = entry.getLong("debtbillid");
            if (id.equals(debtBillId)) {
                return entry.getString("suretysource");
            }
        }
        return BillSourceEnum.HAND.getValue();
    }

    /**
     * Restricted to audited sureties; loadSuretyBillByDebitAllStatus is the same search without
     * the status condition.
     */
    public static DynamicObject loadSuretyBillByDebit(Long debitId) {
        QFilter qFilter = new QFilter("entry.debtbillid", "=", debitId);
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        return TmcDataServiceHelper.loadSingle("fbd_suretybill", LOAD_SURETY_BY_DEBIT_PROPS, new QFilter[]{qFilter});
    }

    /**
     * Credit-row counterpart of loadSuretyBillByDebit, also restricted to audited sureties and
     * loading only the narrow credit column list.
     */
    public static DynamicObject loadSuretyBillByCredit(Long creditId) {
        QFilter qFilter = new QFilter("entry_credit.creditbillid", "=", creditId);
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        return TmcDataServiceHelper.loadSingle("fbd_suretybill", LOAD_SURETY_BY_CREDIT_PROPS, new QFilter[]{qFilter});
    }

    public static DynamicObject loadSuretyBillByDebitAllStatus(Long debitId) {
        QFilter qFilter = new QFilter("entry.debtbillid", "=", debitId);
        return TmcDataServiceHelper.loadSingle("fbd_suretybill", LOAD_SURETY_BY_DEBIT_PROPS, new QFilter[]{qFilter});
    }

    public static DynamicObject loadSuretyBillByCreditAllStatus(Long creditId) {
        QFilter qFilter = new QFilter("entry_credit.creditbillid", "=", creditId);
        return TmcDataServiceHelper.loadSingle("fbd_suretybill", LOAD_SURETY_BY_CREDIT_PROPS, new QFilter[]{qFilter});
    }

    /**
     * Only the exact name "cfm_creditlimit" takes the credit branch and matches
     * "entry_credit.creditbillid"; any other name, including "creditm_limit_framework", matches
     * "entry.debtbillid".
     */
    public static QFilter getSuretyEntryFilter(Long selectedId, String entityName) {
        QFilter qFilter;
        if (StringUtils.equals("cfm_creditlimit", entityName)) {
            qFilter = new QFilter("entry_credit.creditbillid", "=", selectedId);
        } else {
            qFilter = new QFilter("entry.debtbillid", "=", selectedId);
        }
        return qFilter;
    }

    /**
     * Batch form of getSuretyEntryFilter that uses an "in" condition on the id list under the same
     * entity rule.
     */
    public static QFilter getBatchSuretyEntryFilter(List<Long> selectedIds, String entityName) {
        QFilter qFilter;
        if (StringUtils.equals("cfm_creditlimit", entityName)) {
            qFilter = new QFilter("entry_credit.creditbillid", "in", selectedIds);
        } else {
            qFilter = new QFilter("entry.debtbillid", "in", selectedIds);
        }
        return qFilter;
    }

    /**
     * Extends a newly built single-id filter in place with the saved-status condition, so only
     * sureties still in SAVE status match.
     */
    public static QFilter getSuretyEntryFilterWithSave(Long bizId, String entityName) {
        QFilter qFilter = getSuretyEntryFilter(bizId, entityName);
        qFilter.and("billstatus", "=", BillStatusEnum.SAVE.getValue());
        return qFilter;
    }

    /**
     * Uses the same entity rule as getSuretyEntryFilter and delegates to the audited-only loaders.
     */
    public static DynamicObject loadSuretyByBizId(Long bizId, String entityName) {
        DynamicObject suretyBill;
        if (StringUtils.equals("cfm_creditlimit", entityName)) {
            suretyBill = loadSuretyBillByCredit(bizId);
        } else {
            suretyBill = loadSuretyBillByDebit(bizId);
        }
        return suretyBill;
    }

    /**
     * Uses the same entity rule but delegates to the loaders that accept any status, which
     * removeSuretyLink relies on.
     */
    public static DynamicObject loadSuretyByBizIdAllStatus(Long bizId, String entityName) {
        DynamicObject suretyBill;
        if (StringUtils.equals("cfm_creditlimit", entityName)) {
            suretyBill = loadSuretyBillByCreditAllStatus(bizId);
        } else {
            suretyBill = loadSuretyBillByDebitAllStatus(bizId);
        }
        return suretyBill;
    }

    /**
     * Collects every surety changed by removeSuretyLink and saves them all in one
     * SaveServiceHelper.save call. Bills without a linked surety are skipped, and no save happens
     * when no surety changed.
     */
    public static void cancelSuretiesLink(DynamicObject[] bizBill) {
        if (EmptyUtil.isEmpty(bizBill)) {
            return;
        }
        List<DynamicObject> saveSuretyList = new ArrayList<>(bizBill.length);
        for (DynamicObject bill : bizBill) {
            DynamicObject surety = removeSuretyLink(bill);
            if (EmptyUtil.isNoEmpty(surety)) {
                saveSuretyList.add(surety);
            }
        }
        if (EmptyUtil.isNoEmpty(saveSuretyList)) {
            SaveServiceHelper.save(saveSuretyList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Loads the bill's surety in any status and removes, in memory only, the rows that point at
     * this bill; the caller must save the returned object. Returns null for an empty bill or when
     * no surety is linked.
     */
    public static DynamicObject removeSuretyLink(DynamicObject bizBill) {
        if (EmptyUtil.isEmpty(bizBill)) {
            return null;
        }
        DynamicObject surety = loadSuretyByBizIdAllStatus(bizBill.getLong("id"), bizBill.getDataEntityType().getName());
        if (EmptyUtil.isEmpty(surety)) {
            return null;
        }
        // Credit rows hold the linked bill as a referenced object, so its id is read through
        // "creditbillid", while debt rows store the id directly in "debtbillid".
        if (StringUtils.equals("cfm_creditlimit", bizBill.getDataEntityType().getName())) {
            surety.getDynamicObjectCollection("entry_credit").removeIf(d -> d.getDynamicObject("creditbillid").getLong("id") == bizBill.getLong("id"));
        } else {
            surety.getDynamicObjectCollection("entry").removeIf(d -> d.getLong("debtbillid") == bizBill.getLong("id"));
        }
        return surety;
    }
}
