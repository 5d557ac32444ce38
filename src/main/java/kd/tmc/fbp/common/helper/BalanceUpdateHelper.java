/*
 * Maintains a table of daily running balances, one row per account, currency and business date.
 * Each row holds that day's credit and debit totals, the previous balance, the amount (previous
 * plus credit minus debit) and an available balance. There are three ways in: rebuild a series
 * from a start date by deleting rows and saving freshly chained ones; save one day and re-chain
 * every later row; or patch a date range and recompute it in SQL. Opening balances generally come
 * from the amount of the latest row strictly before the affected date. Raw SQL runs on the TMC
 * route against the entity's table alias, while object rows go through SaveServiceHelper.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.bean.BalanceUpdateInfo;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BalanceUpdateHelper {

    /**
     * Used by updateNetxBizDateBalance2 as the start date when the info has no business date, so
     * recomputation begins from the earliest possible date.
     */
    public static final Date MIN_BIZ_DATE = DateUtils.getAppointDay(1900, 1, 1);
    public static final Date MAX_BIZ_DATE = DateUtils.getAppointDay(9999, 12, 31);
    private static final BigDecimal MAX_FREEAMOUNT = BigDecimal.valueOf(Integer.MAX_VALUE);
    /**
     * Columns loaded by queryLstBlanceObj, queryNextBizDateBalances and queryBalanceColls; the
     * loaded rows are later updated by id, so id must stay in this list.
     */
    private static final String SELECT_FIELDS = "id,company,accountbank,currency,bizdate,debitamount,creditamount,amount,lstbalance,valibalance,modifytime";
    /**
     * Self-join that recomputes a whole date range. For each day a it sums credit minus debit over
     * every day b in the range: up to and including a for famount, strictly before a for
     * flstbalance. It then adds the opening balance (%2$f, printed with six decimals).
     * Placeholders are table, opening balance, account id, currency id, and start and end date as
     * yyyy-MM-dd. Example: opening 100, day 1 credit 50, day 2 debit 30 gives day 1 famount 150
     * and flstbalance 100, and day 2 famount 120 and flstbalance 150.
     */
    private static final String QUERY_BALANCE_SQL = "SELECT a.fbizdate, \n" +
            "   SUM(case when a.fbizdate >= b.fbizdate then b.fcreditamount-b.fdebitamount else 0 end) + %2$f as famount,\n" +
            "   SUM(case when a.fbizdate > b.fbizdate then b.fcreditamount-b.fdebitamount else 0 end) + %2$f as flstbalance\n" +
            "FROM %1$s a, %1$s b\n WHERE a.faccountbankid = b.faccountbankid\n" +
            "   AND a.fcurrencyid = b.fcurrencyid\n" +
            "   AND a.faccountbankid = %3$d\n" +
            "   AND a.fcurrencyid = %4$d\n" +
            "   AND a.fbizdate >= '%5$s' AND a.fbizdate <= '%6$s'\n" +
            "   AND b.fbizdate >= '%5$s' AND b.fbizdate <= '%6$s'\n" +
            "   GROUP BY a.fbizdate\n    ORDER BY a.fbizdate";

    /**
     * FROM clause shared by both correlated subqueries of UPDATE_NEXT_BALANCE_SQL. The last
     * condition ties a to the outer row t, b covers every row on or after the start date, and the
     * CASE expressions drop b rows after t's date. Placeholders are table, account id, currency id
     * and start date.
     */
    private static final String FROM_BALANCE_SQL = "FROM %1$s a, %1$s b\n WHERE a.faccountbankid = b.faccountbankid\n" +
            "   AND a.fcurrencyid = b.fcurrencyid\n" +
            "   AND a.faccountbankid = %2$d  \n" +
            "   AND a.fcurrencyid = %3$d \n" +
            "   AND a.fbizdate >= '%4$s' \n" +
            "   AND b.fbizdate >= '%4$s' \n" +
            "   AND t.faccountbankid = a.faccountbankid AND t.fcurrencyid = a.fcurrencyid AND t.fbizdate = a.fbizdate";

    /**
     * Rewrites famount and flstbalance of every row strictly after the start date. The row on the
     * start date is only summed, not updated, so %2$f must be the balance before the start date.
     * Placeholders are table, opening balance, FROM clause, account id, currency id and start
     * date.
     */
    private static final String UPDATE_NEXT_BALANCE_SQL = "UPDATE %1$s t \n  SET famount = (SELECT SUM(case when a.fbizdate >= b.fbizdate then b.fcreditamount-b.fdebitamount else 0 end) + %2$f as famount \n       %3$s),\n" +
            "  flstbalance = (SELECT SUM(case when a.fbizdate > b.fbizdate then b.fcreditamount-b.fdebitamount else 0 end) + %2$f as flstbalance \n       %3$s) \n" +
            "WHERE t.faccountbankid = %4$d AND t.fcurrencyid = %5$d AND t.fbizdate > '%6$s'";

    /**
     * Copies the account balance into the available balance for the same rows, which discards any
     * frozen amount.
     */
    private static final String UPDATE_VALIBALANCE_SQL = "UPDATE %1$s t SET fvalibalance = famount WHERE t.faccountbankid = %2$d AND t.fcurrencyid = %3$d AND t.fbizdate > '%4$s'";

    /**
     * Parameters in order are amount, previous balance, available balance and row id; callers pass
     * the amount twice, so available equals amount.
     */
    private static final String SQL_UPDATE_BALANCE = "UPDATE %s SET famount = ?, flstbalance = ?, fvalibalance = ? WHERE fid = ?";

    /**
     * Removes the account's rows in one currency from the given date on, inclusive.
     */
    private static final String SQL_DELETE_BALANCE = "DELETE FROM %s WHERE faccountbankid = ? AND fcurrencyid = ? AND fbizdate >= ?";

    /**
     * Rebuilds one account's series from a start date; the list is sorted in place by date, and
     * its earliest item supplies the account and currency for the whole call. If a row exists
     * before the start date (beginDate, or the earliest item's date when null), the rebuild starts
     * the day after that row and chains from its amount. Otherwise it starts at the earliest
     * item's date, from that item's previous balance or zero. Example: beginDate the 10th and last
     * row the 5th, so rows from the 6th are deleted and items from the 6th on are saved.
     */
    public static void initBillBlance(String entityName, List<BalanceUpdateInfo> balanceList, Date beginDate) {
        if (EmptyUtil.isEmpty(balanceList)) {
            return;
        }
        balanceList.sort(Comparator.comparing(BalanceUpdateInfo::getBizDate));
        BalanceUpdateInfo initBalance = balanceList.get(0);
        Long bizBillId = initBalance.getBizBillId();
        Date initBizDate = initBalance.getBizDate();
        Date beginBizDate = beginDate != null ? beginDate : initBizDate;
        // 查询生效日期的上一笔余额，没有取默认值
        DynamicObject lstBlanceObj = queryLstBlanceObj(entityName, bizBillId, initBalance.getCurrencyId(), beginBizDate);
        BigDecimal lstBalance;
        if (lstBlanceObj != null) {
            Date lstBizDate = lstBlanceObj.getDate("bizdate");
            beginBizDate = DateUtils.getNextDay(lstBizDate, 1);
            lstBalance = lstBlanceObj.getBigDecimal("amount");
        } else {
            lstBalance = initBalance.getLstBalance() != null ? initBalance.getLstBalance() : BigDecimal.ZERO;
            beginBizDate = initBizDate;
        }
        final Date startDate = beginBizDate;
        // Deletion comes before the save because saveBillBlanceByBalanceList creates a new row for
        // every date and never looks for existing ones.
        DB.update(DBRouteConst.TMC, String.format(SQL_DELETE_BALANCE, getEntityTableName(entityName)), new Object[]{bizBillId, initBalance.getCurrencyId(), beginBizDate});
        // 过滤小于生效日期的
        balanceList = balanceList.stream().filter(b -> b.getBizDate().compareTo(startDate) >= 0).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(balanceList)) {
            return;
        }
        saveBillBlanceByBalanceList(entityName, balanceList, lstBalance);
    }

    /**
     * Saves one new row per distinct date in ascending order, starting from lstBalance and
     * chaining each row's previous balance from the amount of the row before it. Items sharing a
     * date merge into one row. Frozen amounts accumulate across dates and are never reset, so each
     * day's available balance subtracts every freeze seen so far. Example: opening 100, day 1
     * credit 50 with freeze 10, then day 2 debit 20, gives amounts 150 and 130 and available
     * balances 140 and 120.
     */
    public static void saveBillBlanceByBalanceList(String entityName, List<BalanceUpdateInfo> balanceList, BigDecimal lstBalance) {
        BigDecimal totalFreezeAmount = BigDecimal.ZERO;
        List<DynamicObject> dynamicObjs = new ArrayList<>(balanceList.size());
        // 按交易日期分组
        TreeMap<Date, List<BalanceUpdateInfo>> dateListMap = new TreeMap<>(balanceList.stream().collect(Collectors.groupingBy(BalanceUpdateInfo::getBizDate)));
        for (Map.Entry<Date, List<BalanceUpdateInfo>> entry : dateListMap.entrySet()) {
            List<BalanceUpdateInfo> balances = entry.getValue();
            BalanceUpdateInfo updateInfo = balances.get(0);
            // 多笔item就累加
            if (balances.size() > 1) {
                // With several items on one date, the first is copied through a JSON round trip so
                // that summing into it leaves the caller's item unchanged; a single item is used
                // as is and gets modified below.
                updateInfo = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(updateInfo), BalanceUpdateInfo.class);
                int size = balances.size() - 1;
                for (int i = 1; i <= size; i++) {
                    BalanceUpdateInfo balance = balances.get(i);
                    updateInfo.setCreditAmount(defaultZero(updateInfo.getCreditAmount()).add(defaultZero(balance.getCreditAmount())));
                    updateInfo.setDebitAmount(defaultZero(updateInfo.getDebitAmount()).add(defaultZero(balance.getDebitAmount())));
                    // Freeze amounts of the second and later items go straight into the running
                    // total; the first item's freeze is added after the loop, once per date.
                    BigDecimal freezeAmount = balance.getFreezeAmount();
                    if (freezeAmount != null) {
                        totalFreezeAmount = totalFreezeAmount.add(freezeAmount);
                    }
                }
            }
            if (updateInfo.getFreezeAmount() != null) {
                totalFreezeAmount = totalFreezeAmount.add(updateInfo.getFreezeAmount());
            }
            // The row receives the cumulative total rather than this date's freeze alone, and
            // createBalanceObj subtracts it from the amount.
            updateInfo.setFreezeAmount(totalFreezeAmount);
            updateInfo.setLstBalance(lstBalance);
            DynamicObject balanceObj = createBalanceObj(entityName, updateInfo);
            dynamicObjs.add(balanceObj);
            // This row's amount becomes the previous balance of the next date, which the TreeMap
            // yields in ascending order.
            lstBalance = balanceObj.getBigDecimal("amount");
        }
        SaveServiceHelper.save(dynamicObjs.toArray(new DynamicObject[0]));
    }

    /**
     * Splits the items by account id and rebuilds each account separately with the same start
     * date; the grouping gives no particular account order.
     */
    public static void batchInitBillBlance(String entityName, List<BalanceUpdateInfo> balanceList, Date beginDate) {
        if (EmptyUtil.isEmpty(balanceList)) {
            return;
        }
        Map<Long, List<BalanceUpdateInfo>> bizBillMap = balanceList.stream()
                .collect(Collectors.groupingBy(BalanceUpdateInfo::getBizBillId));
        for (Map.Entry<Long, List<BalanceUpdateInfo>> entry : bizBillMap.entrySet()) {
            initBillBlance(entityName, entry.getValue(), beginDate);
        }
    }

    /**
     * 批量更新余额
     */
    public static void updateBalanceByDetail(String entityName, List<BalanceUpdateInfo> balanceList, Date beginDate, Date endDate, BigDecimal lstBalance) {
        BalanceUpdateInfo balance = balanceList.get(0);
        Long bizBillId = balance.getBizBillId();
        Long currencyId = balance.getCurrencyId();
        List<DynamicObject> addNewBalanceList = new ArrayList<>(16);
        List<DynamicObject> updateBalanceList = new ArrayList<>(16);
        // 查询范围内的单据余额
        List<DynamicObject> balanceColls = BalanceUpdateHelper.queryBalanceColls(entityName, bizBillId, currencyId, beginDate, endDate);
        // 返回值，快速更新余额使用
        Map<Date, DynamicObject> balanceMap = balanceColls.stream().collect(Collectors.toMap(b -> b.getDate("bizdate"), b -> b));
        for (BalanceUpdateInfo balanceUpdateInfo : balanceList) {
            Date bizDate = balanceUpdateInfo.getBizDate();
            DynamicObject balanceObj = balanceMap.get(bizDate);
            // 不存在则新增
            if (balanceObj == null) {
                // 创建余额对象
                balanceObj = BalanceUpdateHelper.createBalanceObj(entityName, balanceUpdateInfo);
                addNewBalanceList.add(balanceObj);
                // Registering the new row lets the recomputed balances below be matched to it by
                // date.
                balanceMap.put(bizDate, balanceObj);
                continue;
            }
            // 存在余额表则更新
            balanceObj.set("creditamount", defaultZero(balanceUpdateInfo.getCreditAmount()));
            balanceObj.set("debitamount", defaultZero(balanceUpdateInfo.getDebitAmount()));
            updateBalanceList.add(balanceObj);
        }
        // Rows must be stored before the recomputation, because the SQL reads the table rather
        // than these objects.
        if (!addNewBalanceList.isEmpty()) {
            SaveServiceHelper.save(addNewBalanceList.toArray(new DynamicObject[addNewBalanceList.size()]));
        }
        if (!updateBalanceList.isEmpty()) {
            SaveServiceHelper.update(updateBalanceList.toArray(new DynamicObject[updateBalanceList.size()]));
        }
        // 重新计算范围内记录(含新增)的余额
        List<Object[]> params = new ArrayList<>(16);
        String tableName = BalanceUpdateHelper.getEntityTableName(entityName);
        // The opening balance is embedded with %f via doubleValue, so it is rounded to six
        // decimals; the dates are cut to yyyy-MM-dd strings.
        DB.query(DBRouteConst.TMC, String.format(QUERY_BALANCE_SQL, tableName, lstBalance.doubleValue(), bizBillId, currencyId,
                        DateUtils.formatString(beginDate, "yyyy-MM-dd"),
                        DateUtils.formatString(endDate, "yyyy-MM-dd")), rs -> {
                    while (rs.next()) {
                        // Result dates missing from balanceMap are skipped, so only rows loaded or
                        // created by this call are rewritten.
                        DynamicObject balanceObj = balanceMap.get(rs.getDate("fbizdate"));
                        if (balanceObj == null) {
                            continue;
                        }
                        BigDecimal amount = rs.getBigDecimal("famount");
                        BigDecimal lstbalance = rs.getBigDecimal("flstbalance");
                        // The available balance is set equal to the amount, dropping any freeze on
                        // these rows.
                        params.add(new Object[]{amount, lstbalance, amount, balanceObj.getLong("id")});
                    }
                    return balanceMap;
                });
        DB.executeBatch(DBRouteConst.TMC, String.format(SQL_UPDATE_BALANCE, tableName), params);
    }

    /**
     * Builds an unsaved row from an info item, with null credit, debit and previous balance
     * counted as zero. The available balance subtracts the freeze only when one is given. Example:
     * previous 100, credit 50, debit 20 and freeze 30 give amount 130 and available 100.
     */
    public static DynamicObject createBalanceObj(String entityName, BalanceUpdateInfo balanceInfo) {
        DynamicObject balanceObj = TmcDataServiceHelper.newDynamicObject(entityName);
        balanceObj.set("company", balanceInfo.getCompanyId());
        balanceObj.set("accountbank", balanceInfo.getBizBillId());
        balanceObj.set("currency", balanceInfo.getCurrencyId());
        balanceObj.set("bizdate", balanceInfo.getBizDate());
        BigDecimal creditAmount = defaultZero(balanceInfo.getCreditAmount());
        BigDecimal debitAmount = defaultZero(balanceInfo.getDebitAmount());
        balanceObj.set("creditamount", creditAmount);
        balanceObj.set("debitamount", debitAmount);
        BigDecimal lstBalance = defaultZero(balanceInfo.getLstBalance());
        balanceObj.set("lstbalance", lstBalance);
        // 可用余额：账户余额-冻结金额
        BigDecimal amount = lstBalance.add(creditAmount.subtract(debitAmount));
        balanceObj.set("amount", amount);
        BigDecimal validBalance = amount;
        // 冻结金额不为null时，计算可用余额
        BigDecimal freezeAmount = balanceInfo.getFreezeAmount();
        if (freezeAmount != null) {
            validBalance = amount.subtract(freezeAmount);
        }
        balanceObj.set("valibalance", validBalance);
        Timestamp currentTime = DateUtils.getCurrentTime();
        balanceObj.set("createtime", currentTime);
        balanceObj.set("keycol", balanceInfo.genKeyCol());
        return balanceObj;
    }

    /**
     * Recomputes every row strictly after the info's date entirely in SQL. The opening balance is
     * the info's previous balance or, when null, the amount of the latest row before that date
     * (zero if none). The row on the date itself keeps its stored balances, but its credit minus
     * debit enters every later sum. Afterwards the available balance of the same rows is set to
     * their amount.
     */
    public static void updateNetxBizDateBalance2(String entityName, BalanceUpdateInfo balanceInfo) {
        Long bizBillId = balanceInfo.getBizBillId();
        Long currencyId = balanceInfo.getCurrencyId();
        Date bizDate = (balanceInfo.getBizDate() != null) ? balanceInfo.getBizDate() : MIN_BIZ_DATE;
        String bizDateStr = DateUtils.formatString(bizDate, "yyyy-MM-dd");
        String tableName = getEntityTableName(entityName);
        BigDecimal lstBalance = balanceInfo.getLstBalance() != null ? balanceInfo.getLstBalance()
                : getLstBalance(entityName, bizBillId, currencyId, bizDate);
        String fromSql = String.format(FROM_BALANCE_SQL, tableName, bizBillId, currencyId, bizDateStr);
        String updateSql = String.format(UPDATE_NEXT_BALANCE_SQL, tableName,
                lstBalance.doubleValue(), fromSql, bizBillId, currencyId, bizDateStr);
        // Must run before the available-balance statement below, which copies the famount written
        // here.
        DB.execute(DBRouteConst.TMC, updateSql);
        // 更新可用余额=账户余额
        DB.execute(DBRouteConst.TMC, String.format(UPDATE_VALIBALANCE_SQL, tableName, bizBillId, currencyId, bizDateStr));
    }

    /**
     * Re-chains every row strictly after the info's date in Java and writes them with one batch
     * update, each row's previous balance being the prior row's amount. Example: start 120, then
     * rows with credit 10 and debit 40, give amounts 130 and 90 with previous balances 120 and
     * 130. The available balance is set to the amount.
     */
    public static void updateNetxBizDateBalance(String entityName, BalanceUpdateInfo balanceInfo) {
        Long bizBillId = balanceInfo.getBizBillId();
        Long currencyId = balanceInfo.getCurrencyId();
        Date bizDate = balanceInfo.getBizDate();
        List<DynamicObject> balances = queryNextBizDateBalances(entityName, bizBillId, currencyId, bizDate);
        if (EmptyUtil.isEmpty(balances)) {
            return;
        }
        BigDecimal lstBalance = balanceInfo.getLstBalance();
        // 查询下一个交易日，如果不连续，前面单据产生了，那么后续应该以前面的账户余额为基础
        Date date = balances.get(0).getDate("bizdate");
        // When the first later row is after bizDate, the chain starts from
        // balanceInfo.calcAmount() rather than from the previous balance.
        if (date.after(bizDate)) {
            // 当前单据的账户余额
            lstBalance = balanceInfo.calcAmount();
        } else {
            lstBalance = lstBalance != null ? lstBalance : BalanceUpdateHelper.getLstBalance(entityName, bizBillId, currencyId, bizDate);
        }
        List<Object[]> params = new ArrayList<>(balances.size());
        for (DynamicObject balance : balances) {
            BigDecimal creditAmount = defaultZero(balance.getBigDecimal("creditamount"));
            BigDecimal debitAmount = defaultZero(balance.getBigDecimal("debitamount"));
            BigDecimal dcAmount = creditAmount.subtract(debitAmount);
            BigDecimal amount = lstBalance.add(dcAmount);
            // 更新数据参数
            params.add(new Object[]{amount, lstBalance, amount, balance.getLong("id")});
            // 下一笔
            lstBalance = amount;
        }
        DB.executeBatch(DBRouteConst.TMC, String.format(SQL_UPDATE_BALANCE, getEntityTableName(entityName)), params);
    }

    /**
     * Returns the latest row strictly before bizDate as an info item, or null when there is none.
     */
    public static BalanceUpdateInfo queryLstBalance(String entityName, Long bizBillId, Long currencyId, Date bizDate) {
        DynamicObject balanceObj = queryLstBlanceObj(entityName, bizBillId, currencyId, bizDate);
        if (balanceObj == null) {
            return null;
        }
        return transBillBalance(balanceObj);
    }

    /**
     * Amount of the latest row strictly before bizDate, or zero when the account has no earlier
     * row in that currency.
     */
    public static BigDecimal getLstBalance(String entityName, Long bizBillId, Long currencyId, Date bizDate) {
        DynamicObject lstBalance = queryLstBlanceObj(entityName, bizBillId, currencyId, bizDate);
        return lstBalance != null ? lstBalance.getBigDecimal("amount") : BigDecimal.ZERO;
    }


    /**
     * Loads rows of the account and currency dated strictly before bizDate, ordered by date
     * descending with a count of 1. It returns the first of them, the closest earlier day, or null
     * when nothing matches.
     */
    public static DynamicObject queryLstBlanceObj(String entityName, Long bizBillId, Long currencyId, Date bizDate) {
        QFilter filter = new QFilter("accountbank.id", "=", bizBillId);
        filter.and("currency.id", "=", currencyId);
        filter.and("bizdate", "<", bizDate);
        DynamicObject[] balances = TmcDataServiceHelper.load(entityName, SELECT_FIELDS, filter.toArray(), "bizdate desc", 1);
        return EmptyUtil.isEmpty(balances) ? null : balances[0];
    }

    /**
     * Rows strictly after bizDate in ascending date order, which is the order
     * updateNetxBizDateBalance chains them in; the list comes from Arrays.asList and cannot grow
     * or shrink.
     */
    public static List<DynamicObject> queryNextBizDateBalances(String entityName, Long bizBillId, Long currencyId, Date bizDate) {
        QFilter filter = new QFilter("accountbank.id", "=", bizBillId);
        filter.and("currency.id", "=", currencyId);
        filter.and("bizdate", ">", bizDate);
        DynamicObject[] dynamicObjs = TmcDataServiceHelper.load(entityName, SELECT_FIELDS, filter.toArray(), "bizdate");
        return Arrays.asList(dynamicObjs);
    }

    /**
     * Rows of one account ordered by date, with both date bounds inclusive. Each null argument
     * drops its condition, so a null currency returns all currencies and null dates leave the
     * range open.
     */
    public static List<DynamicObject> queryBalanceColls(String entityName, Long bizBillId, Long currencyId, Date beginDate, Date endDate) {
        QFilter filter = new QFilter("accountbank.id", "=", bizBillId);
        if (currencyId != null) {
            filter.and("currency.id", "=", currencyId);
        }
        if (beginDate != null) {
            filter.and("bizdate", ">=", beginDate);
        }
        if (endDate != null) {
            filter.and("bizdate", "<=", endDate);
        }
        DynamicObject[] dynamicObjs = TmcDataServiceHelper.load(entityName, SELECT_FIELDS, filter.toArray(), "bizdate");
        return Arrays.asList(dynamicObjs);
    }

    /**
     * Covers every currency of the account; when nothing matches it returns the shared immutable
     * Collections.EMPTY_LIST, so callers must not add to the result.
     */
    public static List<BalanceUpdateInfo> queryBalanceList(String entityName, Long bizBillId, Date beginDate, Date endDate) {
        List<DynamicObject> dynamicObjs = queryBalanceColls(entityName, bizBillId, null, beginDate, endDate);
        if (EmptyUtil.isEmpty(dynamicObjs)) {
            return Collections.EMPTY_LIST;
        }
        return transBillBalanceList(dynamicObjs);
    }

    /**
     * Totals rows per company and currency over the filtered range. amount and valibalance are
     * summed over every matching row, so a range with several dates yields the sum of daily
     * balances, not a closing balance. An empty currency list means all currencies, and null dates
     * leave the range open.
     */
    public static List<BalanceUpdateInfo> queryBalanceGroupByCompanyId(String entityName, List<Long> companyIds, List<Long> currencyIds, Date beginDate, Date endDate) {
        QFilter filter = new QFilter("company.id", "in", companyIds);
        if (EmptyUtil.isNoEmpty(currencyIds)) {
            filter.and("currency.id", "in", currencyIds);
        }
        if (beginDate != null) {
            filter.and("bizdate", ">=", beginDate);
        }
        if (endDate != null) {
            filter.and("bizdate", "<=", endDate);
        }
        List<BalanceUpdateInfo> balanceList = new ArrayList<>(16);
        DataSet ds = QueryServiceHelper.queryDataSet("tmc.fbp.queryBalanceGroupByCompanyId",
                entityName, "company.id,currency.id,debitamount,creditamount,amount,lstbalance,valibalance",
                filter.toArray(), null);
        DataSet dataSet = ds.groupBy(new String[]{"company.id", "currency.id"})
                .sum("amount").sum("valibalance").sum("debitamount").sum("creditamount").finish();
        BalanceUpdateInfo info;
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            info = BalanceUpdateInfo.build(null, row.getLong("company.id"), row.getLong("currency.id"))
                    .setAmount(row.getBigDecimal("amount"))
                    .setValiBalance(row.getBigDecimal("valibalance"))
                    .setCreditAmount(row.getBigDecimal("creditamount"))
                    .setDebitAmount(row.getBigDecimal("debitamount"));
            balanceList.add(info);
        }
        return balanceList;
    }

    /**
     * Converts each loaded row; null or empty input gives the immutable Collections.EMPTY_LIST.
     */
    public static List<BalanceUpdateInfo> transBillBalanceList(List<DynamicObject> dynamicObjs) {
        if (EmptyUtil.isEmpty(dynamicObjs)) {
            return Collections.EMPTY_LIST;
        }
        List<BalanceUpdateInfo> balanceList = new ArrayList<>(dynamicObjs.size());
        for (DynamicObject dynObj : dynamicObjs) {
            balanceList.add(transBillBalance(dynObj));
        }
        return balanceList;
    }

    /**
     * Copies a row into an info item, reading account, currency and company through their id
     * paths; the freeze amount is not copied.
     */
    private static BalanceUpdateInfo transBillBalance(DynamicObject dynObj) {
        BalanceUpdateInfo balance = new BalanceUpdateInfo();
        balance.setId(dynObj.getLong("id"))
                .setBizBillId(dynObj.getLong("accountbank.id"))
                .setCurrencyId(dynObj.getLong("currency.id"))
                .setCompanyId(dynObj.getLong("company.id"))
                .setBizDate(dynObj.getDate("bizdate"))
                .setAmount(dynObj.getBigDecimal("amount"))
                .setLstBalance(dynObj.getBigDecimal("lstbalance"))
                .setValiBalance(dynObj.getBigDecimal("valibalance"))
                .setDebitAmount(dynObj.getBigDecimal("debitamount"))
                .setCreditAmount(dynObj.getBigDecimal("creditamount"));
        return balance;
    }

    /**
     * Saves or overwrites one day's row, then re-chains every later row, and returns the row's id.
     * The previous balance is the latest earlier row's amount, else initBalance, else zero. A
     * same-date row is looked up as the latest row before the next day, kept only if its date
     * matches. A reused row keeps its stored credit and debit, while a new row takes the info's.
     * Amount and available balance are then recomputed, ignoring the freeze.
     */
    public static Long saveBillBlance(String entityName, BalanceUpdateInfo balanceUpdateInfo, BigDecimal initBalance) {
        DynamicObject balanceObj = null;
        DynamicObject lastBalanceObj = queryLstBlanceObj(entityName,
                balanceUpdateInfo.getBizBillId(), balanceUpdateInfo.getCurrencyId(), balanceUpdateInfo.getBizDate());
        BigDecimal lstBalance = lastBalanceObj == null ? initBalance : lastBalanceObj.getBigDecimal("amount");
        lstBalance = lstBalance != null ? lstBalance : BigDecimal.ZERO;
        DynamicObject dateBalanceObj = queryLstBlanceObj(entityName, balanceUpdateInfo.getBizBillId(), balanceUpdateInfo.getCurrencyId(), DateUtils.getNextDay(balanceUpdateInfo.getBizDate(), 1));
        if (dateBalanceObj != null) {
            Date lastBizDate = dateBalanceObj.getDate("bizdate");
            // The comparison is exact, so a stored row on the same day with a different time part
            // does not match and a new row is created.
            if (lastBizDate.compareTo(balanceUpdateInfo.getBizDate()) == 0) {
                balanceObj = dateBalanceObj;
            }
        }
        if (balanceObj == null) {
            balanceObj = createBalanceObj(entityName, balanceUpdateInfo);
        }
        balanceObj.set("lstbalance", lstBalance);
        BigDecimal amount = lstBalance.add(balanceObj.getBigDecimal("creditamount").subtract(balanceObj.getBigDecimal("debitamount")));
        balanceObj.set("amount", amount);
        balanceObj.set("valibalance", amount);
        // An id of 0 marks a row not yet stored, so it is inserted; a reused row is updated
        // instead.
        if (balanceObj.getLong("id") == 0) {
            SaveServiceHelper.save(new DynamicObject[]{balanceObj});
        } else {
            SaveServiceHelper.update(new DynamicObject[]{balanceObj});
        }
        // The row's data goes in with its previous balance set, so later rows are chained from
        // this row.
        updateNetxBizDateBalance(entityName, transBillBalance(balanceObj));
        return balanceObj.getLong("id");
    }

    /**
     * The entity's alias serves as the physical table name in the raw SQL above.
     */
    public static String getEntityTableName(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName).getAlias();
    }

    public static BigDecimal defaultZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * compareTo ignores scale, so 0.00 counts as zero; a null value throws NullPointerException.
     */
    public static boolean isZero(BigDecimal value) {
        return BigDecimal.ZERO.compareTo(value) == 0;
    }

}
