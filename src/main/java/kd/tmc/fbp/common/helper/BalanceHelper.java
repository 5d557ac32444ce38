/*
 * Builds manually entered bank balance records of entity bei_bankbalance and keeps the enddate of
 * neighbouring stored records in line when balances are added or deleted.
 * handDoSaveBalanceOperation loads an existing record to overwrite or creates a new one, fills it
 * from a ModelAgent and gets its end date from dealEndDate. handDoBatchSaveBalanceOperation feeds
 * it rows grouped by account and currency in ascending date order. dealEndDate and deleteBalance
 * query stored records of the same account and currency and append the ones whose enddate they
 * change to the caller's updateBalanceList. Records are only appended to the two caller-owned
 * lists; nothing here saves them.
 */
package kd.tmc.fbp.common.helper;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BalanceHelper {

    private static final Log logger = LogFactory.getLog(BalanceHelper.class);
    /**
     * Read on the row's ModelAgent in batch mode and cast to Integer, where 1 means overwrite the
     * stored record.
     */
    private static final String KEY_OVERRIDE = "isoverride";

    /**
     * index and bizDates place this row among the batch dates of its account and currency; a
     * single save passes a one-element list.
     */
    public static void handDoSaveBalanceOperation(int index, List<Date> bizDates, boolean isBatch, boolean isOverride, ModelAgent modelAgent, List<DynamicObject> saveBalanceList, List<DynamicObject> updateBalanceList) {
        DynamicObject accountBank = (DynamicObject) modelAgent.getValue("accountbank");
        if (isBatch) {
            // In batch mode the row's own flag replaces the isOverride argument, so the batch
            // caller's false is only a placeholder.
            isOverride = ((Integer) modelAgent.getValue(KEY_OVERRIDE)).intValue() == 1;
        }
        Date bizdate = (Date) modelAgent.getValue("bizdate");
        DynamicObject currency = (DynamicObject) modelAgent.getValue("currency");
        DynamicObject balance;
        if (isOverride) {
            // Overwriting requires a stored record for the same account number, currency number
            // and date; without one the whole operation fails with KDBizException.
            balance = checkIfExist(modelAgent);
            if (EmptyUtil.isEmpty(balance)) {
                logger.error("覆盖余额异常，获取的余额信息【账户 {}，余额日期 {}】为空。", accountBank.getString("name"), modelAgent.getValue("bizdate"));
                throw new KDBizException(ResManager.loadKDString("余额覆盖异常，获取的余额信息为空。", "BalanceHelper_1", "tmc-fbp-common", new Object[0]));
            }
            balance.set("isupdate", "1");
        } else {
            balance = BusinessDataServiceHelper.newDynamicObject("bei_bankbalance");
            balance.set("accountbank", accountBank);
            balance.set("company", accountBank.getDynamicObject("company"));
            balance.set("bizdate", modelAgent.getValue("bizdate"));
            balance.set("currency", modelAgent.getValue("currency"));
            balance.set("bank", accountBank.getDynamicObject("bank"));
        }
        // The current list size is appended so records built in the same millisecond still differ,
        // e.g. millis 123 with two records already listed gives HAND-123-2.
        balance.set("billno", "HAND-".concat(String.valueOf(System.currentTimeMillis())).concat("-" + saveBalanceList.size()));
        // Computed before the row is added, and may add neighbouring stored records to
        // updateBalanceList as a side effect.
        Date lastEndDate = dealEndDate(index, bizDates, bizdate, accountBank.getLong("id"), currency.getLong("id"), updateBalanceList);
        logger.info("余额计算结束日期===lastEndDate:{}", lastEndDate);
        balance.set("enddate", lastEndDate);
        balance.set("amount", modelAgent.getValue("amount"));
        balance.set("valibalance", modelAgent.getValue("valibalance"));
        balance.set("lstbalance", modelAgent.getValue("lstbalance"));
        balance.set("freezebalance", modelAgent.getValue("freezebalance"));
        balance.set("datasource", "hand");
        balance.set("creator", RequestContext.get().getCurrUserId());
        balance.set("modifier", RequestContext.get().getCurrUserId());
        balance.set("createtime", DateUtils.getCurrentTime());
        balance.set("modifytime", DateUtils.getCurrentTime());
        saveBalanceList.add(balance);
    }

    public static void handDoBatchSaveBalanceOperation(DynamicObjectCollection entryEntities, List<DynamicObject> saveBalanceList, List<DynamicObject> updateBalanceList) {
        // Key is accountId#currencyId; each group is sorted ascending by bizdate because
        // dealEndDate reads index-1 and index+1 as the previous and next dates.
        Map<String, List<DynamicObject>> groupedAndSorted = entryEntities.stream().collect(
                Collectors.groupingBy(balance -> balance.getDynamicObject("accountbank").getLong("id") + "#" + balance.getDynamicObject("currency").getLong("id"),
                        Collectors.collectingAndThen(Collectors.toList(), list ->
                                list.stream().sorted(Comparator.comparing(t->t.getDate("bizdate"))).collect(Collectors.toList()))
                )
        );
        // Groups come out of the map in no defined order; only the order within a group matters.
        for (List<DynamicObject> balance : groupedAndSorted.values()) {
            List<Date> bizDates = balance.stream().map(s -> s.getDate("bizdate")).collect(Collectors.toList());
            for (int i = 0; i < balance.size(); i++) {
                handDoSaveBalanceOperation(i, bizDates, true, false, new  ModelAgent(balance.get(i)), saveBalanceList, updateBalanceList);
            }
        }
    }

    /**
     * Returns the end date for the balance at bizdate and closes earlier stored periods that it
     * splits. With batch dates day 5 and day 9 and a stored record at day 7, index 1 sets that
     * record's enddate to day 9 and index 0 gets day 7, provided getDiffDays for the pair is not
     * 2.
     */
    public static Date dealEndDate(int index, List<Date> bizDates, Date bizdate, Object accountBankId, Object currencyId, List<DynamicObject> updateBalanceList) {
        int size = bizDates.size();
        // Only the first row of a group looks for a stored record that starts before it and ends
        // after it; that record is cut to end at this date.
        if (index == 0) {
            // 第一条：最小日期
            Date minDate = bizdate;
            QFilter minFilter = new QFilter("accountbank", QCP.equals, accountBankId);
            minFilter.and("currency", QCP.equals, currencyId);
            minFilter.and("bizdate", QCP.less_than, minDate);
            minFilter.and("enddate", QCP.large_than, minDate);
            DynamicObject minLastBalance = TmcDataServiceHelper.loadSingle("bei_bankbalance", "id,bizdate,enddate", minFilter.toArray());
            if (EmptyUtil.isNoEmpty(minLastBalance)) {
                // 当前余额时间和下一条余额时间之间的结束时间
                minLastBalance.set("enddate", minDate);
                updateBalanceList.add(minLastBalance);
            }
            logger.info("余额计算结束日期===i:{} minFilter:{}", index, minFilter);
        }
        // A single date ends at the nearest later stored record, or, if there is none, at the
        // far-future date returned at the end.
        if (size == 1) {
            // 最后一条：最大日期
            Date maxDate = bizdate;
            // 查询大于maxDate的
            QFilter maxFilter = new QFilter("accountbank", QCP.equals, accountBankId);
            maxFilter.and("currency", QCP.equals, currencyId);
            maxFilter.and("bizdate", QCP.large_than, maxDate);
            DynamicObject maxNextBalance = loadNearest(maxFilter, "bizdate");
            if (EmptyUtil.isNoEmpty(maxNextBalance)) {
                return maxNextBalance.getDate("bizdate");
            }
            logger.info("余额计算结束日期===i:{} maxFilter:{}", index, maxFilter);
        }
        if (size > 1) {
            // The first row has no previous batch date, so the backward search is skipped for it.
            Date lastBizDate = index > 0 ? bizDates.get(index - 1) : null;
            logger.info("余额计算结束日期===lastBizDate:{} bizdate:{}", lastBizDate, bizdate);
            // When getDiffDays returns 2 for the pair, no stored record is looked up between them.
            if (lastBizDate != null && DateUtils.getDiffDays(lastBizDate, bizdate) != 2) {
                QFilter lastFilter = new QFilter("accountbank", QCP.equals, accountBankId);
                lastFilter.and("currency", QCP.equals, currencyId);
                lastFilter.and("bizdate", QCP.large_than, lastBizDate);
                lastFilter.and("bizdate", QCP.less_than, bizdate);
                DynamicObject lastBalance = loadNearest(lastFilter, "bizdate desc");
                if (EmptyUtil.isNoEmpty(lastBalance)) {
                    lastBalance.set("enddate", bizdate);
                    updateBalanceList.add(lastBalance);
                }
                logger.info("余额计算结束日期===i:{} lastFilter:{}", index, lastFilter);
            }
            // The last row uses 9999-12-31 as its upper bound, so any later stored record can
            // become its end date.
            Date nextBizDate = index < size - 1 ? bizDates.get(index + 1) : DateUtils.stringToDate("9999-12-31", "yyyy-MM-dd");
            logger.info("余额计算结束日期===bizdate:{} nextBizDate:{}", bizdate, nextBizDate);
            // A stored record strictly between this date and the next batch date ends this balance
            // earlier than the next batch row.
            if (DateUtils.getDiffDays(bizdate, nextBizDate) != 2) {
                QFilter nextFilter = new QFilter("accountbank", QCP.equals, accountBankId);
                nextFilter.and("currency", QCP.equals, currencyId);
                nextFilter.and("bizdate", QCP.large_than, bizdate);
                nextFilter.and("bizdate", QCP.less_than, nextBizDate);
                DynamicObject nextBalance = loadNearest(nextFilter, "bizdate");
                if (EmptyUtil.isNoEmpty(nextBalance)) {
                    return nextBalance.getDate("bizdate");
                }
                logger.info("余额计算结束日期===i:{} nextFilter:{}", index, nextFilter);
            }
            return nextBizDate;
        }
        // Reached only when bizDates is empty, or for a single date with no later stored record.
        return DateUtils.stringToDate("9999-12-31", "yyyy-MM-dd");
    }

    /**
     * Loads at most one record ordered by orderBy, so the sort direction decides whether the
     * nearest earlier or later record is returned; returns null when none match.
     */
    private static DynamicObject loadNearest(QFilter filter, String orderBy) {
        DynamicObject[] balances = TmcDataServiceHelper.load("bei_bankbalance", "id,bizdate,enddate", filter.toArray(), orderBy, 1);
        return EmptyUtil.isEmpty(balances) ? null : balances[0];
    }

    /**
     * Matches by bank account number, currency number and exact bizdate, not by ids; the save path
     * treats an empty result as an error.
     */
    public static DynamicObject checkIfExist(ModelAgent bankBalance) {
        DynamicObject accountBank = (DynamicObject) bankBalance.getValue("accountbank");
        DynamicObject currency = (DynamicObject) bankBalance.getValue("currency");
        String acctBankNum = accountBank.getString("bankaccountnumber");
        String currencyNum = currency.getString("number");
        QFilter qFilter = new QFilter("accountbank.bankaccountnumber", "=", acctBankNum);
        qFilter.and(new QFilter("currency.number", "=", currencyNum));
        qFilter.and(new QFilter("bizdate", "=", bankBalance.getValue("bizdate")));
        return BusinessDataServiceHelper.loadSingle("bei_bankbalance", qFilter.toArray());
    }

    /**
     * For each deleted balance, the latest surviving earlier record of the same account and
     * currency takes over the deleted record's enddate.
     */
    public static void deleteBalance(List<DynamicObject> balancesList, List<DynamicObject> updateBalanceList) {
        // Sorted descending so the latest deleted date of each group is handled first.
        Map<String, List<DynamicObject>> groupedAndSorted = balancesList.stream().collect(
                Collectors.groupingBy(
                        balance -> balance.getDynamicObject("accountbank").getLong("id") + "#" + balance.getDynamicObject("currency").getLong("id"),
                        Collectors.collectingAndThen(
                                Collectors.toList(),
                                list -> list.stream().sorted(Comparator.comparing((DynamicObject t) -> t.getDate("bizdate")).reversed()).collect(Collectors.toList())
                        )
                )
        );
        for (Map.Entry<String, List<DynamicObject>> entry : groupedAndSorted.entrySet()) {
            String entryKey = entry.getKey();
            String[] split = entryKey.split("#");
            // The key was built from two ids joined by #, so both parts parse back to longs.
            Long accountId = Long.parseLong(split[0]);
            Long currencyId = Long.parseLong(split[1]);
            List<DynamicObject> balances = entry.getValue();
            // Ids of the records being deleted are excluded from the search so a record in the
            // same batch never becomes a predecessor.
            List<Long> ids = balances.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
            for (int i = 0; i < balances.size(); i++) {
                DynamicObject balance = balances.get(i);
                Date bizDate = balance.getDate("bizdate");
                // A record whose later neighbour in the batch gives getDiffDays of 2 is skipped;
                // the latest record of the group is always handled.
                if (i != 0) {
                    Date nextBizDate = balances.get(i - 1).getDate("bizdate");
                    if (DateUtils.getDiffDays(bizDate, nextBizDate) == 2) {
                        continue;
                    }
                }
                QFilter lastFilter = new QFilter("accountbank", QCP.equals, accountId);
                lastFilter.and("currency", QCP.equals, currencyId);
                lastFilter.and("bizdate", QCP.less_than, bizDate);
                lastFilter.and("id", QCP.not_in, ids);
                DynamicObject[] lastBalances = TmcDataServiceHelper.load("bei_bankbalance", "id,bizdate,enddate", lastFilter.toArray(), "bizdate desc", 1);
                logger.info("余额计算结束日期delete===i:{} lastFilter:{}", i, lastFilter);
                // A predecessor already queued keeps its first enddate. Deleting day 3 and day 6
                // with stored day 1 left: day 6 sets day 1's enddate to its own, and day 3 then
                // finds day 1 already listed and changes nothing.
                if (EmptyUtil.isNoEmpty(lastBalances) && updateBalanceList.stream().noneMatch(b -> b.getLong("id") == lastBalances[0].getLong("id"))) {
                    Date endDate = balance.getDate("enddate");
                    lastBalances[0].set("enddate", endDate);
                    updateBalanceList.add(lastBalances[0]);
                }
            }
        }
    }

}
