/*
 * Wraps the remote credit service so business bills can read available credit, occupy it, cancel
 * an occupation, release it and undo a release. The public methods that take DynamicObject bills
 * copy ids, entity names, bill numbers and flags into a CreditLimitInfo, ReturnCreditLimitInfo or
 * CreditLimitUseBean. The single-bean overloads serialize that bean to JSON and send it through
 * invokeBizService under one method name. They then parse the JSON reply back into a bean. Before
 * confirming or cancelling, the helper queries cfm_credituse records to decide whether to link the
 * source bill. Apart from the fixed service name, no state is kept between calls.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信额度服务助手
 *
 */
public class CreditLimitServiceHelper {

    /**
     * Service name passed on every dispatch; with the TMC app value and the creditm module it
     * fixes the remote target.
     */
    private static final String SERVICE = "creditService";

    /**
     * 获取额度可用余额
     *
     * @param creditLimitId     信控方案Id
     * @param orgId             法人id
     * @param creditTypeId      额度类型Id
     * @param startDate         开始日期
     * @param endDate           结束日期
     * @return java.math.BigDecimal 可用余额
     */
    public static BigDecimal getCreditLimitAvaAmt(Long creditLimitId,Long orgId,Long creditTypeId,Date startDate,Date endDate){
        // The five arguments go into one bean because the remote getCreditLimitAvaAmt call takes a
        // single JSON string.
        CreditLimitUseBean bean = new CreditLimitUseBean();
        bean.setCreditLimitId(creditLimitId);
        bean.setOrgId(orgId);
        bean.setCreditTypeId(creditTypeId);
        bean.setStartDate(startDate);
        bean.setEndDate(endDate);

        return getCreditLimitAvaAmt(bean);
    }

    /**
     * 确认额度占用 实占/预占
     *
     * @param bill          单据
     * @param srcBill       所属批复单据
     * @param isPreOccupy   是否预占
     * @return kd.tmc.fbp.common.model.CreditLimitInfo
     */
    @Deprecated
    public static CreditLimitInfo confirmCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean isPreOccupy){
        // Keeps the old signature working by stamping the occupation with the current time.
        return confirmCreditLimit(bill, srcBill, isPreOccupy, new Date());
    }

    /**
     * Builds the occupation request from the bill and sends it to the remote confirmCreditLimit,
     * with createTime stored as the occupation time. bill must be non-null and its primary key
     * must be a Long, or the cast below throws.
     */
    public static CreditLimitInfo confirmCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean isPreOccupy, Date createTime){
        CreditLimitInfo confirm = new CreditLimitInfo();
        confirm.setId((Long)bill.getPkValue());
        confirm.setEntityName(bill.getDataEntityType().getName());

        confirm.setBillno(bill.getString("billno"));
        // Per the parameter doc, true asks for a pre-occupation (frozen amount) and false for an
        // actual occupation.
        confirm.setPreOccupy(isPreOccupy);
        confirm.setCreatetime(createTime);
        //取来源核心单据
        if (EmptyUtil.isNoEmpty(srcBill)) {
            //判断来源核心单据是否有预占用，有 则记录 预占用关联id  预占用单据实体编码
            boolean isPreOccupyApply = hasPreOccupyBill(srcBill.getDataEntityType().getName(), (Long)srcBill.getPkValue());
            // Without an open pre-occupation for the source bill, preId and preEntityName stay
            // unset and the request names only the bill itself.
            if (isPreOccupyApply){
                confirm.setPreId((Long)srcBill.getPkValue());
                confirm.setPreEntityName(srcBill.getDataEntityType().getName());
            }
        }

        //初始化单按租赁合同单记录额度占用
        if ("fl_leasecontractbill_init".equals(bill.getDataEntityType().getName())) {
            // The initialisation bill is recorded under the regular lease contract entity, which
            // overrides the name set above. This runs after hasPreOccupyBill, which used srcBill's
            // own name, not this one.
            confirm.setEntityName("fl_leasecontractbill");
        }

        return confirmCreditLimit(confirm);
    }

    /**
     * 取消单据占用授信额度
     *
     * @param bill          单据
     * @param srcBill       所属批复单据
     * @param isPreOccupy   是否预占
     * @return kd.tmc.fbp.common.model.CreditLimitInfo
     */
    public static CreditLimitInfo cancelCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean isPreOccupy){
        // Builds the same request shape as confirmation but without a create time. The source bill
        // id here is read from the id field rather than the pk value.
        CreditLimitInfo confirm = new CreditLimitInfo();
        confirm.setId((Long)bill.getPkValue());
        confirm.setEntityName(bill.getDataEntityType().getName());

        confirm.setBillno(bill.getString("billno"));
        confirm.setPreOccupy(isPreOccupy);

        // Same renaming as in confirmation, so the cancellation targets the occupation recorded
        // under fl_leasecontractbill.
        if ("fl_leasecontractbill_init".equals(bill.getDataEntityType().getName())) {
            confirm.setEntityName("fl_leasecontractbill");
        }

        if (EmptyUtil.isNoEmpty(srcBill)){
            // srcBill is linked only when a cfm_credituse record for it has a return entry
            // pointing at this bill's id; otherwise preId stays unset.
            boolean hasReturn = hasReturnBill(confirm, srcBill.getDataEntityType().getName(), srcBill.getLong("id"));
            if (hasReturn){
                confirm.setPreId(srcBill.getLong("id"));
                confirm.setPreEntityName(srcBill.getDataEntityType().getName());
            }
        }

        return cancelCreditLimit(confirm);
    }

    /**
     * 释放额度
     *
     * @param bill              单据
     * @param srcBill           所属批复单据
     * @param isPreOccupy       是否预占
     * @param srcAmount         本次执行金额
     * @param returnBillId      执行单据id
     * @return kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo
     */
    @Deprecated
    public static ReturnCreditLimitInfo returnCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean isPreOccupy, BigDecimal srcAmount, Long returnBillId){
        // Delegates with isLast false, so the release is not marked as the final one.
        return returnCreditLimit(bill, srcBill, isPreOccupy, srcAmount, returnBillId, false);
    }

    /**
     * 释放额度
     *
     * @param bill              单据
     * @param srcBill           所属批复单据
     * @param isPreOccupy       是否预占
     * @param srcAmount         本次执行金额
     * @param returnBillId      执行单据id
     * @param isLast            是否最后一次释放
     * @return kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo
     */
    @Deprecated
    public static ReturnCreditLimitInfo returnCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean isPreOccupy, BigDecimal srcAmount, Long returnBillId, boolean isLast){
        // Uses the current time as the release time.
        return returnCreditLimit(bill, srcBill, isPreOccupy, srcAmount, returnBillId, isLast, new Date());
    }

    /**
     * getReturnInfo fills the identity fields from both bills, and then the amount and the
     * last-release flag are added before the remote call. For example, executing 300 passes
     * returnAmt 300 with isLast false until the final execution.
     */
    public static ReturnCreditLimitInfo returnCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean isPreOccupy, BigDecimal srcAmount, Long returnBillId, boolean isLast, Date returnTime){
        ReturnCreditLimitInfo param = getReturnInfo(bill, srcBill, isPreOccupy, returnBillId, returnTime);
        param.setReturnAmt(srcAmount);
        param.setLast(isLast);

        return returnCreditLimit(param);
    }

    /**
     * Variant that also sets isPart to mark a partial release; it always stamps the current time.
     */
    @Deprecated
    public static ReturnCreditLimitInfo returnCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean isPreOccupy, BigDecimal srcAmount, Long returnBillId, boolean isLast, boolean isPart){
        ReturnCreditLimitInfo param = getReturnInfo(bill, srcBill, isPreOccupy, returnBillId, new Date());
        param.setReturnAmt(srcAmount);
        param.setLast(isLast);
        param.setPart(isPart);
        return returnCreditLimit(param);
    }

    /**
     * Per-entry release: amounts are keyed by entry id in entryReturnAmtMap instead of a single
     * returnAmt, which this path does not set.
     */
    @Deprecated
    public static ReturnCreditLimitInfo returnCreditLimitByEntry(DynamicObject bill, DynamicObject srcBill, boolean isPreOccupy, Map<Long, BigDecimal> entryReturnAmtMap, Long returnBillId, boolean isLast){
        ReturnCreditLimitInfo param = getReturnInfo(bill, srcBill, isPreOccupy, returnBillId, new Date());
        param.setEntryReturnAmtMap(entryReturnAmtMap);
        param.setLast(isLast);

        return returnCreditLimit(param);
    }

    /**
     * 取消占用释放额度
     *
     * @param bill              单据
     * @param srcBill           所属批复单据
     * @param isPreOccupy       是否预占
     * @param srcAmount         本次执行金额
     * @param returnBillId      执行单据id
     * @return kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo
     */
    public static ReturnCreditLimitInfo cancelReturnCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean isPreOccupy, BigDecimal srcAmount, Long returnBillId){
        //获取释放额度必要数据
        ReturnCreditLimitInfo param = getCancelReturnInfo(bill, srcBill, isPreOccupy, returnBillId);

        // The request identifies the release to undo by the source bill's id, entity name and bill
        // number plus the executing bill's id.
        return cancelReturnCreditLimit(param);
    }

    /**
     * 取消单据释放额度
     *
     * @param bill              单据
     * @param srcBill           所属批复单据
     * @param isPreOccupy       是否预占
     * @param returnBillId      执行单据id
     * @param isPart            是否部分释放
     * @return kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo
     */
    public static ReturnCreditLimitInfo cancelReturnCreditLimit(DynamicObject bill, DynamicObject srcBill, boolean isPreOccupy, Long returnBillId, boolean isPart){
        //获取释放额度必要数据
        ReturnCreditLimitInfo param = getCancelReturnInfo(bill, srcBill, isPreOccupy, returnBillId);
        // isPart is the only field added beyond what getCancelReturnInfo fills.
        param.setPart(isPart);

        return cancelReturnCreditLimit(param);
    }

    /**
     * 调整额度使用
     *
     * @param entityName    业务单据实体编码
     * @param pkId          业务单据内码
     * @param bizAmt        业务金额
     * @param isPreOccupy   是否冻结占用
     * @return kd.tmc.fbp.common.model.CreditLimitUseBean
     */
    public static CreditLimitUseBean updateCreditLimitUse(String entityName, Long pkId, BigDecimal bizAmt, boolean isPreOccupy) {
        // Identifies the usage by the business bill's entity name and pk. bizAmt carries the
        // adjusted amount, and isPreOccupy says whether the usage is a frozen occupation.
        CreditLimitUseBean confirm = new CreditLimitUseBean();
        confirm.setEntityName(entityName);
        confirm.setPkId(pkId);
        confirm.setBizAmt(bizAmt);
        confirm.setPreOccupy(isPreOccupy);

        return updateCreditLimitUse(confirm);
    }

    /**
     * 自动占用额度
     *
     * @param param     额度使用信息
     * @return kd.tmc.fbp.common.model.CreditLimitUseBean
     */
    public static CreditLimitUseBean autoUseCreditLimit(CreditLimitUseBean param) {

        // Every remote method here returns a JSON string that is parsed back into a bean; for this
        // call, the bean type matches the request's.
        String info = (String) invokeBizService("autoUseCreditLimit", SerializationUtils.toJsonString(param));
        return SerializationUtils.fromJsonString(info, CreditLimitUseBean.class);
    }

    /**
     * Checks the requested amount via the remote checkCreditLimitAmt; unlike the request, the
     * reply is a CreditLimitF7ResBean.
     */
    public static CreditLimitF7ResBean validataCreditLimitAmt(CreditLimitUseBean param) {
        String info = (String) invokeBizService("checkCreditLimitAmt", SerializationUtils.toJsonString(param));
        return SerializationUtils.fromJsonString(info, CreditLimitF7ResBean.class);
    }

    /**
     * The reply is a JSON value parsed straight to BigDecimal.
     */
    private static BigDecimal getCreditLimitAvaAmt(CreditLimitUseBean param) {

        String info = (String) invokeBizService("getCreditLimitAvaAmt", SerializationUtils.toJsonString(param));
        return SerializationUtils.fromJsonString(info, BigDecimal.class);
    }

    private static CreditLimitInfo confirmCreditLimit(CreditLimitInfo param) {

        String info = (String) invokeBizService("confirmCreditLimit", SerializationUtils.toJsonString(param));
        return SerializationUtils.fromJsonString(info, CreditLimitInfo.class);
    }

    private static CreditLimitInfo cancelCreditLimit(CreditLimitInfo param){

        String info = (String) invokeBizService("cancelCreditLimit", SerializationUtils.toJsonString(param));
        return SerializationUtils.fromJsonString(info, CreditLimitInfo.class);
    }

    /**
     * Sends the whole list as one JSON array in a single dispatch, and the reply is parsed as one
     * ReturnCreditLimitInfo, not one per item.
     */
    public static ReturnCreditLimitInfo batchRreturnCreditLimit(List<ReturnCreditLimitInfo> paramList) {

        String info = (String) invokeBizService("batchReturnCreditLimit", SerializationUtils.toJsonString(paramList));
        return SerializationUtils.fromJsonString(info, ReturnCreditLimitInfo.class);
    }

    /**
     * 释放额度
     *
     * @param param     原单单据信息
     * @return kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo
     */
    public static ReturnCreditLimitInfo returnCreditLimit(ReturnCreditLimitInfo param) {

        String info = (String) invokeBizService("returnCreditLimit", SerializationUtils.toJsonString(param));
        return SerializationUtils.fromJsonString(info, ReturnCreditLimitInfo.class);
    }

    /**
     * 取消占用后，释放额度
     *
     * @param param     原单单据信息
     * @return kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo
     */
    public static ReturnCreditLimitInfo cancelReturnCreditLimit(ReturnCreditLimitInfo param) {

        String info = (String) invokeBizService("cancelReturnCreditLimit", SerializationUtils.toJsonString(param));
        return SerializationUtils.fromJsonString(info, ReturnCreditLimitInfo.class);
    }

    /**
     * Like the batch release, the list goes as one JSON array and a single ReturnCreditLimitInfo
     * comes back.
     */
    public static ReturnCreditLimitInfo batchCancelReturnCreditLimit(List<ReturnCreditLimitInfo> paramList) {

        String info = (String) invokeBizService("batchCancelReturnCreditLimit", SerializationUtils.toJsonString(paramList));
        return SerializationUtils.fromJsonString(info, ReturnCreditLimitInfo.class);
    }

    public static CreditLimitUseBean updateCreditLimitUse(CreditLimitUseBean param) {

        String info = (String) invokeBizService("updateCreditLimitUse", SerializationUtils.toJsonString(param));
        return SerializationUtils.fromJsonString(info, CreditLimitUseBean.class);
    }

    /**
     * 删除额度使用
     *
     * @param billId        需删除的单据id
     * @param entryIds      删除的分录id
     * @return java.util.Map
     */
    public static Map deleteCreditLimitUse(Long billId, Set<Long> entryIds){
        // One map entry keyed by bill id with the entry-id set as its value, which is why the
        // capacity is 1.
        Map<Long,Object> paramMap = new HashMap<>(1);
        paramMap.put(billId, entryIds);

        String info = (String) invokeBizService("deleteCreditLimitUse", SerializationUtils.toJsonString(paramMap));
        return SerializationUtils.fromJsonString(info, Map.class);
    }

    /**
     * 新增额度多币种
     *
     * @param creditTypeId  额度种类id
     * @param bizBillId     业务单据id
     * @param formId        业务单据formid
     * @return java.util.Map
     */
    public static Map addCreditVariety(Long creditTypeId, Long bizBillId, String formId){
        // The bill id is stored under the key bizBaseId alongside the credit type and form id.
        Map<String,Object> paramMap = new HashMap<>(3);
        paramMap.put("creditTypeId", creditTypeId);
        paramMap.put("bizBaseId", bizBillId);
        paramMap.put("formId", formId);

        String info = (String) invokeBizService("addCreditVariety", SerializationUtils.toJsonString(paramMap));
        return SerializationUtils.fromJsonString(info, Map.class);
    }

    /**
     * 删除额度多币种
     *
     * @param creditTypeId  额度种类id
     * @param bizBillId     业务单据id
     * @param formId        业务单据formid
     * @return java.util.Map
     */
    public static Map deleteCreditVariety(Long creditTypeId, Long bizBillId, String formId){
        // Uses the same three keys as addCreditVariety, so both calls name the variety the same
        // way.
        Map<String,Object> paramMap = new HashMap<>(3);
        paramMap.put("creditTypeId", creditTypeId);
        paramMap.put("bizBaseId", bizBillId);
        paramMap.put("formId", formId);

        String info = (String) invokeBizService("deleteCreditVariety", SerializationUtils.toJsonString(paramMap));
        return SerializationUtils.fromJsonString(info, Map.class);
    }

    /**
     * Every remote call in this helper funnels through here. The TMC app value, the creditm module
     * and SERVICE fix the target, and method picks the operation. Each caller passes one JSON
     * string and casts the result to String.
     */
    private static Object invokeBizService(String method, Object... param){
        return DispatchServiceHelper
                .invokeBizService(TmcAppEnum.TMC.getValue(), "creditm", SERVICE, method, param);
    }

    /***
      * @Description: 根据来源单据id，获取额度使用单
      *
      * @param: billId
      * @param: billType
      * @return DynamicObject: kd.bos.dataentity.entity.DynamicObject
      */
    public static DynamicObject getCreditUseBill(Long billId, String billType) {
        // Loads at most one unreleased usage (isrelease '0'), sorted by createtime descending. If
        // several match the source bill and type, only the newest is returned.
        DynamicObject[] creditUses = TmcDataServiceHelper.load("cfm_credituse",
                "id,amount,currency,preamount,returnamt,creditlimit,realamt,bizcreditamount,creditrate,creditratio",
                new QFilter[]{new QFilter("sourcebillid", "=", billId)
                        .and("sourcetype", "=", billType).and("isrelease", "=", "0")}, "createtime desc", 1);
        // Returns null when no record matches.
        return EmptyUtil.isNoEmpty(creditUses) ? creditUses[0] : null;
    }

    /**
     * 查找是否有预占用单
     *
     * @param entityName  单据实体编码
     * @param billId      单据id
     * @return boolean
     */
    private static boolean hasPreOccupyBill(String entityName, Long billId) {
        // The three conditions are combined with AND: same source type, same source bill, and a
        // positive preamount.
        QFilter filter = new QFilter("sourcetype", "=", entityName);
        filter.and(new QFilter("sourcebillid", "=", billId));
        filter.and(new QFilter("preamount", ">", Constants.ZERO));
        // A raw SQL comparison keeps only records whose returnamt differs from fpreamount.
        filter.and(QFilter.sqlExpress("returnamt","!=","fpreamount"));
        return TmcDataServiceHelper.exists("cfm_credituse", filter.toArray());
    }

    /**
     * 获取额度释放信息
     *
     * @param bill          执行单据
     * @param srcBill       额度占用原单
     * @param isPreOccupy   原单是否预占用（冻结）
     * @param returnBillId  执行单据Id
     * @param returnTime    释放时间
     * @return kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo
     */
    private static ReturnCreditLimitInfo getReturnInfo(DynamicObject bill, DynamicObject srcBill, boolean isPreOccupy, Long returnBillId, Date returnTime){
        // Id and entityName name the source bill that holds the occupation, while preEntityName
        // and bizBillId name the executing bill. Both bills must be non-null with Long primary
        // keys.
        ReturnCreditLimitInfo param = new ReturnCreditLimitInfo();
        param.setId((Long)srcBill.getPkValue());
        param.setEntityName(srcBill.getDataEntityType().getName());
        param.setPreOccupy(isPreOccupy);

        param.setPreEntityName(bill.getDynamicObjectType().getName());
        param.setReturnBillId(returnBillId);
        param.setBizBillId((Long)bill.getPkValue());

        param.setReturnTime(returnTime);
        return param;
    }

    /**
     * 获取额度释放 取消相关信息
     *
     * @param bill          执行单据
     * @param srcBill       额度占用原单
     * @param isPreOccupy   原单是否预占用（冻结）
     * @param returnBillId  执行单据Id
     * @return kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo
     */
    private static ReturnCreditLimitInfo getCancelReturnInfo(DynamicObject bill, DynamicObject srcBill, boolean isPreOccupy, Long returnBillId){
        // Unlike getReturnInfo, this adds the source bill number and sets no release time or
        // preEntityName.
        ReturnCreditLimitInfo param = new ReturnCreditLimitInfo();
        param.setId((Long)srcBill.getPkValue());
        param.setEntityName(srcBill.getDataEntityType().getName());
        param.setBillno(srcBill.getString("billno"));
        param.setPreOccupy(isPreOccupy);

        param.setReturnBillId(returnBillId);
        param.setBizBillId((Long)bill.getPkValue());

        return param;
    }

    /**
     * 取消单据释放额度时，验证是否有释放
     *
     * @param confirm     单据占用信息
     * @param entityName  单据实体
     * @param billId      单据id
     * @return boolean
     */
    private static boolean hasReturnBill(CreditLimitInfo confirm, String entityName, Long billId) {
        // Matches usage records of the source bill whose return entries have e_returnid equal to
        // this bill's id. Only such a match lets cancelCreditLimit link the source bill.
        QFilter filter = new QFilter("sourcebillid", "=", billId)
                .and(new QFilter("sourcetype", "=", entityName))
                .and(new QFilter("returnentry.e_returnid", "=", confirm.getId()));
        return TmcDataServiceHelper.exists("cfm_credituse", new QFilter[]{filter});
    }
}
