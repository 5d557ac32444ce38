// Stand-in for the platform's dispatch to the creditm application's creditService (reached through DispatchServiceHelper): limits are cfm_creditlimit rows, occupations one cfm_credituse row per bill; answers are JSON.
package kd.bos.service.creditm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A bill occupies the limit named by its "creditlimit" field for its "amount". Available amount = the limits' totalamt
 * less what their uses hold (amount - returnamt). A confirm that names a pre-occupying bill (preId) returns that much of
 * the pre-occupation, recorded as a return row whose e_returnid is the confirming bill.
 */
public class CreditService {

    private static final String USE = "cfm_credituse";

    static {
        DB.execute(DBRoute.base, "CREATE TABLE IF NOT EXISTS t_cfm_creditvariety (fcredittypeid BIGINT, fbizbaseid BIGINT,"
                + " fformid VARCHAR(100))");
    }

    public String getCreditLimitAvaAmt(String bean) {
        return JSON.toJSONString(available(JSON.parseObject(bean)));
    }

    public String checkCreditLimitAmt(String bean) {
        JSONObject param = JSON.parseObject(bean);
        BigDecimal available = available(param);
        BigDecimal bizAmt = nvl(param.getBigDecimal("bizAmt"));
        JSONObject result = new JSONObject();
        result.put("avaAmt", available);
        result.put("bizAmt", bizAmt);
        result.put("pass", available.compareTo(bizAmt) >= 0);
        return result.toJSONString();
    }

    public String confirmCreditLimit(String info) {
        JSONObject param = JSON.parseObject(info);
        Long billId = param.getLong("id");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, param.getString("entityName"));
        BigDecimal amount = nvl(bill.getBigDecimal("amount"));
        if (param.getLong("preId") != null) {
            DynamicObject pre = use(param.getString("preEntityName"), param.getLong("preId"));
            if (pre != null) {
                BigDecimal left = pre.getBigDecimal("amount").subtract(pre.getBigDecimal("returnamt"));
                addReturn(pre, billId, amount.min(left));
            }
        }
        occupy(param.getString("entityName"), billId, param.getString("billno"), bill.getLong("creditlimit.id"), amount,
                param.getBooleanValue("preOccupy"), param.getDate("createtime"));
        return info;
    }

    public String cancelCreditLimit(String info) {
        JSONObject param = JSON.parseObject(info);
        DynamicObject use = existing(param.getString("entityName"), param.getLong("id"));
        DeleteServiceHelper.delete(USE, new QFilter[]{new QFilter("id", "=", use.getPkValue())});
        if (param.getLong("preId") != null) {
            DynamicObject pre = use(param.getString("preEntityName"), param.getLong("preId"));
            if (pre != null) {
                removeReturns(pre, param.getLong("id"));
            }
        }
        return info;
    }

    public String autoUseCreditLimit(String bean) {
        JSONObject param = JSON.parseObject(bean);
        occupy(param.getString("entityName"), param.getLong("pkId"), null, param.getLong("creditLimitId"),
                nvl(param.getBigDecimal("bizAmt")), param.getBooleanValue("preOccupy"), new Date());
        return bean;
    }

    public String updateCreditLimitUse(String bean) {
        JSONObject param = JSON.parseObject(bean);
        DynamicObject use = existing(param.getString("entityName"), param.getLong("pkId"));
        setAmount(use, nvl(param.getBigDecimal("bizAmt")), param.getBooleanValue("preOccupy"));
        SaveServiceHelper.save(new DynamicObject[]{use});
        return bean;
    }

    /** Returns returnAmt (or the sum of entryReturnAmtMap; all that is left when last) of the bill's occupation. */
    public String returnCreditLimit(String info) {
        JSONObject param = JSON.parseObject(info);
        DynamicObject use = existing(param.getString("entityName"), param.getLong("id"));
        BigDecimal amount = nvl(param.getBigDecimal("returnAmt"));
        JSONObject entryAmounts = param.getJSONObject("entryReturnAmtMap");
        if (entryAmounts != null) {
            for (Object value : entryAmounts.values()) {
                amount = amount.add(new BigDecimal(String.valueOf(value)));
            }
        }
        if (param.getBooleanValue("last")) {
            amount = use.getBigDecimal("amount").subtract(use.getBigDecimal("returnamt"));
        }
        addReturn(use, param.getLong("returnBillId"), amount);
        return info;
    }

    public String cancelReturnCreditLimit(String info) {
        JSONObject param = JSON.parseObject(info);
        removeReturns(existing(param.getString("entityName"), param.getLong("id")), param.getLong("returnBillId"));
        return info;
    }

    public String batchReturnCreditLimit(String infos) {
        String last = null;
        for (Object info : JSON.parseArray(infos)) {
            last = returnCreditLimit(JSON.toJSONString(info));
        }
        return last;
    }

    public String batchCancelReturnCreditLimit(String infos) {
        String last = null;
        for (Object info : JSON.parseArray(infos)) {
            last = cancelReturnCreditLimit(JSON.toJSONString(info));
        }
        return last;
    }

    /** Deletes the occupations of each bill id given as a key; answers the number deleted per bill. */
    public String deleteCreditLimitUse(String billEntries) {
        JSONObject result = new JSONObject();
        for (Object key : JSON.parseObject(billEntries).keySet()) {
            String billId = String.valueOf(key);
            QFilter[] filter = {new QFilter("sourcebillid", "=", Long.valueOf(billId))};
            result.put(billId, QueryServiceHelper.query(USE, "id", filter).size());
            DeleteServiceHelper.delete(USE, filter);
        }
        return result.toJSONString();
    }

    public String addCreditVariety(String variety) {
        JSONObject param = JSON.parseObject(variety);
        deleteCreditVariety(variety);
        DB.execute(DBRoute.base, "INSERT INTO t_cfm_creditvariety (fcredittypeid, fbizbaseid, fformid) VALUES (?, ?, ?)",
                new Object[]{param.getLong("creditTypeId"), param.getLong("bizBaseId"), param.getString("formId")});
        return varieties(param);
    }

    public String deleteCreditVariety(String variety) {
        JSONObject param = JSON.parseObject(variety);
        DB.execute(DBRoute.base, "DELETE FROM t_cfm_creditvariety WHERE fcredittypeid = ? AND fbizbaseid = ? AND fformid = ?",
                new Object[]{param.getLong("creditTypeId"), param.getLong("bizBaseId"), param.getString("formId")});
        return varieties(param);
    }

    private static String varieties(JSONObject param) {
        List<Long> ids = DB.query(DBRoute.base, "SELECT fbizbaseid FROM t_cfm_creditvariety WHERE fcredittypeid = ?",
                new Object[]{param.getLong("creditTypeId")}, rs -> {
                    List<Long> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getLong(1));
                    }
                    return list;
                });
        JSONObject result = new JSONObject();
        result.put("creditTypeId", param.getLong("creditTypeId"));
        result.put("bizBaseIds", ids);
        return result.toJSONString();
    }

    private static BigDecimal available(JSONObject param) {
        List<QFilter> filters = new ArrayList<>();
        addIfSet(filters, "id", "=", param.getLong("creditLimitId"));
        addIfSet(filters, "org", "=", param.getLong("orgId"));
        addIfSet(filters, "credittype", "=", param.getLong("creditTypeId"));
        addIfSet(filters, "enddate", ">=", param.getDate("startDate"));
        addIfSet(filters, "startdate", "<=", param.getDate("endDate"));
        List<Long> limitIds = new ArrayList<>();
        BigDecimal available = BigDecimal.ZERO;
        for (DynamicObject limit : QueryServiceHelper.query("cfm_creditlimit", "id, totalamt", filters.toArray(new QFilter[0]))) {
            limitIds.add(limit.getLong("id"));
            available = available.add(nvl(limit.getBigDecimal("totalamt")));
        }
        if (limitIds.isEmpty()) {
            return available;
        }
        for (DynamicObject use : QueryServiceHelper.query(USE, "amount, returnamt",
                new QFilter[]{new QFilter("creditlimit", "in", limitIds)})) {
            available = available.subtract(nvl(use.getBigDecimal("amount"))).add(nvl(use.getBigDecimal("returnamt")));
        }
        return available;
    }

    private static void addIfSet(List<QFilter> filters, String property, String operator, Object value) {
        if (value != null) {
            filters.add(new QFilter(property, operator, value));
        }
    }

    private static void occupy(String entityName, Long billId, String billno, Long limitId, BigDecimal amount,
                               boolean preOccupy, Date createTime) {
        DynamicObject use = use(entityName, billId);
        if (use == null) {
            use = BusinessDataServiceHelper.newDynamicObject(USE);
            use.set("sourcetype", entityName);
            use.set("sourcebillid", billId);
        }
        use.set("billno", billno);
        use.set("creditlimit", limitId);
        use.set("returnamt", BigDecimal.ZERO);
        use.getDynamicObjectCollection("returnentry").clear();
        use.set("createtime", createTime);
        setAmount(use, amount, preOccupy);
        SaveServiceHelper.save(new DynamicObject[]{use});
    }

    private static void setAmount(DynamicObject use, BigDecimal amount, boolean preOccupy) {
        use.set("amount", amount);
        use.set("bizcreditamount", amount);
        use.set("preamount", preOccupy ? amount : BigDecimal.ZERO);
        use.set("realamt", preOccupy ? BigDecimal.ZERO : amount);
        use.set("isrelease", use.getBigDecimal("returnamt").compareTo(amount) >= 0 && amount.signum() > 0);
    }

    private static void addReturn(DynamicObject use, Long returnId, BigDecimal amount) {
        DynamicObject row = use.getDynamicObjectCollection("returnentry").addNew();
        row.set("e_returnid", returnId);
        row.set("e_returnamt", amount);
        saveReturned(use, use.getBigDecimal("returnamt").add(amount));
    }

    private static void removeReturns(DynamicObject use, Long returnId) {
        BigDecimal returned = use.getBigDecimal("returnamt");
        for (Iterator<DynamicObject> it = use.getDynamicObjectCollection("returnentry").iterator(); it.hasNext(); ) {
            DynamicObject row = it.next();
            if (returnId.equals(row.getLong("e_returnid"))) {
                returned = returned.subtract(row.getBigDecimal("e_returnamt"));
                it.remove();
            }
        }
        saveReturned(use, returned);
    }

    private static void saveReturned(DynamicObject use, BigDecimal returned) {
        use.set("returnamt", returned);
        use.set("isrelease", returned.compareTo(use.getBigDecimal("amount")) >= 0);
        SaveServiceHelper.save(new DynamicObject[]{use});
    }

    private static DynamicObject existing(String entityName, Long billId) {
        DynamicObject use = use(entityName, billId);
        if (use == null) {
            throw new KDBizException(String.format("No credit-limit occupation of %s %s.", entityName, billId));
        }
        return use;
    }

    private static DynamicObject use(String entityName, Long billId) {
        DynamicObject row = QueryServiceHelper.queryOne(USE, "id",
                new QFilter[]{new QFilter("sourcetype", "=", entityName), new QFilter("sourcebillid", "=", billId)});
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.get("id"), USE);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
