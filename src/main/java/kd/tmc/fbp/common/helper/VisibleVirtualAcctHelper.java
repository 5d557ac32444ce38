/*
 * Builds QFilter conditions that include or exclude virtual bank accounts and financial
 * institutions whose bank category number equals BANK_CATE_NUMBER. Several methods first query the
 * matching ids and return a "not in" filter. When nothing matches, they return QFilter.of("1=1"),
 * which keeps every row, so callers can always add the result to their own filters. The other
 * members return fixed field conditions, return a quoted name list for those institutions, or
 * check whether a single bank category record has that number.
 */
package kd.tmc.fbp.common.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 虚拟账户是否显示辅助类
 */
public class VisibleVirtualAcctHelper {

    /**
     * This number is compared with bank_cate.number on institutions and with the number of a
     * bd_bankcgsetting record.
     */
    private static final String BANK_CATE_NUMBER = "BC-9999";

    /**
     * 排除银行类别为“虚拟网银”的金融机构
     * @return
     */
    public static QFilter notVirtualBankQf() {
        // 银行类别为虚拟网银的金融机构
        QFilter cateNumberQF = new QFilter("bank_cate.number", "=", BANK_CATE_NUMBER);
        // Only institution ids are selected. They become the exclusion list for the "id" field.
        DynamicObjectCollection col = QueryServiceHelper.query("bd_finorginfo",
                "id", cateNumberQF.toArray());
        // With no matching institution, the "1=1" filter leaves the caller's query unrestricted.
        if (col.size() > 0) {
            List<Object> collect = col.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            return new QFilter("id", "not in", collect);
        }
        return QFilter.of("1=1");
    }

    /**
     * 排除所有“是否虚拟账户”为“是”的银行账户
     * @return
     */
    public static QFilter notVirtualAcctIdQf() {
        // 银行账户id
        QFilter virtualQF = new QFilter("isvirtual", "=", "1");
        // The ids of accounts with isvirtual "1" are collected, and rows are excluded through
        // their accountbank field.
        DynamicObjectCollection col = QueryServiceHelper.query("bd_accountbanks",
                "id", virtualQF.toArray());
        if (col.size() > 0) {
            List<Object> collect = col.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            return new QFilter("accountbank", "not in", collect);
        }
        return QFilter.of("1=1");
    }

    public static QFilter notVirtualAcctToBillQf() {
        // 银行账户id
        QFilter virtualQF = new QFilter("isvirtual", "=", "1");
        // This builds the same accountbank exclusion as notVirtualAcctIdQf, from the same query.
        DynamicObjectCollection col = QueryServiceHelper.query("bd_accountbanks",
                "id", virtualQF.toArray());
        if (col.size() > 0) {
            List<Object> collect = col.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
            return new QFilter("accountbank", "not in", collect);
        }
        return QFilter.of("1=1");
    }

    /**
     * 虚拟账户过滤
     * @return
     */
    public static QFilter virtualAcctQf() {
        return new QFilter("isvirtual", "=", "1");
    }

    /**
     * 非虚拟结算方式
     * @return
     */
    public static QFilter notVirtualSettleQf(){
        // Rows whose settlementtype equals "14" are excluded.
        return new QFilter("settlementtype", "!=", "14");
    }

    /**
     * 银行类别为“虚拟网银”的金融机构名称及其小计名称
     * @return
     */
    public static String getVirtualBank() {
        // 银行类别为虚拟网银的金融机构
        QFilter cateNumberQF = new QFilter("bank_cate.number", "=", BANK_CATE_NUMBER);
        // For each loaded institution, the name is appended in single quotes, followed by the name
        // plus the localized "小计" suffix. Commas separate all entries, and no comma follows the
        // last one. For example, institutions X and Y give 'X','X小计','Y','Y小计'.
        DynamicObject[] load = BusinessDataServiceHelper.load("bd_finorginfo", "id,name", cateNumberQF.toArray());
        StringBuilder bankFilter = new StringBuilder();
        if (load.length>0){
           for (int i=0;i<load.length;i++){
               if (i==load.length-1){
                   bankFilter = bankFilter.append('\'').append(load[i].getString("name")).append('\'').append(',');
                   bankFilter = bankFilter.append('\'').append(load[i].getString("name")).append(ResManager.loadKDString("小计", "VisibleVirtualAcctHelper_0",
                           "tmc-fbp-common", new Object[0])).append('\'');
               }else {
                   bankFilter = bankFilter.append('\'').append(load[i].getString("name")).append('\'').append(',');
                   bankFilter = bankFilter.append('\'').append(load[i].getString("name")).append(ResManager.loadKDString("小计", "VisibleVirtualAcctHelper_0",
                           "tmc-fbp-common", new Object[0])).append('\'').append(',');
               }
           }
           return bankFilter.toString();
        }
        // null is returned rather than an empty string when no institution has this category.
        return null;
    }

    /**
     * 排除所有“是否虚拟账户”为“是”的银行账户 id
     * @return
     */
    public static QFilter notVirtualAcctQf() {
        // 银行账户id
        QFilter virtualQF = new QFilter("isvirtual", "=", "1");

        Set<Long> ids = new HashSet<>(16);
        // The DataSet is closed by try-with-resources, and the HashSet drops repeated ids. Unlike
        // the accountbank variants, this filter is on "id", so it is meant for queries on the
        // account entity itself.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryVirtual", "bd_accountbanks", "id", virtualQF.toArray(), null)) {
            while (ds.hasNext()) {
                ids.add(ds.next().getLong("id"));
            }
        }
        if (ids.size() > 0) {
            return new QFilter("id", "not in", ids);
        }
        return QFilter.of("1=1");
    }

    /**
     * 银行日记账的虚拟账户控制
     * 通过 账户的 isvirtual 字段控制
     * @return
     */
    public static QFilter notVirtualAcctQfTOBankJournal() {
        // The condition is applied through the accountbank reference, so no query is run first.
        return new QFilter("accountbank.isvirtual", "!=", "1");
    }

    /**
     * 是根据该属性是否为“是”进行附加过滤，规则如下：
     * - 为“是” ： 附加  “是否虚拟账户” = “是” 的条件
     * - 为 “否” ： “是否虚拟账户” = “否”
     *
     * @param virtual 是否过滤虚拟账户
     * @return
     */
    public static QFilter virtualOrNotAcctQf(Boolean virtual) {
        // null and false both lead to notVirtualAcctQf, which runs a query. Only true gives the
        // plain isvirtual = "1" condition.
        if (virtual != null && virtual) {
            return virtualAcctQf();
        }
        return notVirtualAcctQf();
    }
    /**
     * 判断是不是虚拟账户
     *
     * @param id 账户id
     * @return
     */
    public static Boolean checkVirtualAcct(Long id) {
        // A null or zero id returns false without loading anything. Otherwise the bd_bankcgsetting
        // record is loaded, and true is returned only if its number equals BANK_CATE_NUMBER. A
        // missing record gives false.
        if (id != null && id.compareTo(0L) != 0) {
            DynamicObject data =  BusinessDataServiceHelper.loadSingle(id, "bd_bankcgsetting");
            if (data != null && BANK_CATE_NUMBER.equals(data.getString("number"))) {
                return true;
            }
        }
        return false;
    }
}
