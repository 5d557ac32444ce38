/*
 * Builds one Algo DataSet of cash holdings for a list of organizations on a query date, from bank
 * account balances (bei_bankbalance), deposits (cim_deposit less cim_release withdrawals) and
 * wealth-management subscriptions (cim_finsubscribe less cim_redeem redemptions). Each source is
 * split into restricted and unrestricted parts, using the enabled restricted-fund usages and
 * audited restriction and lift bills. Each part is tagged with a CashTypeEnum name and number and
 * projected onto the account columns. The parts are then unioned, floored at zero and passed to
 * AmountTransHelper for currency conversion. With includeLastYear, rows are also produced for the
 * last day of each of the previous 11 months, each carrying that date as bizdate. getFundDatas
 * selects balances through the open bank accounts of the organizations, while getTrendFundDatas
 * filters balances and restriction bills by company and organization directly.
 */
package kd.tmc.fbp.common.helper;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.algo.olap.util.Pair;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CashTypeEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.model.cash.CashFundsRequest;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 查询资金数据工具类
 * 来源包括：账户、存款、理财
 * 1.账户余额
 * 2.账户受限、非受限计算
 * 3.存款
 * 4.存款受限、非受限计算
 * 5.理财
 * 6.汇率转换
 */
public class CashFundsCommonHelper {

    /**
     * Used only for the elapsed-millisecond timing logs of each retrieval step, keyed by algoKey.
     */
    private static final Log logger = LogFactory.getLog(CashFundsCommonHelper.class);
    /**
     * Column holding the display text of the fund category; filled from CashTypeEnum.getText, or
     * from the case expressions for deposits.
     */
    private static final String FUND_TYPE_NAME = "fundtypename";
    /**
     * Column holding the numeric fund category from CashTypeEnum.getNumber; deposits of an
     * unmapped type get 99.
     */
    private static final String FUND_TYPE = "fundtype";
    /**
     * Count of month-end dates before the query date that are added when includeLastYear is true;
     * together with the query date this gives 12 dates per key.
     */
    private static final int PREVIOUS_MONTHS = 11;
    /**
     * Currency id column. Its name is also passed to the rate conversion as the source-currency
     * field, so every unioned source must expose it under this name.
     */
    private static final String CURRENCY = "currency";
    /**
     * Wraps a text in single quotes so that addFields evaluates it as a string literal and not as
     * a field reference.
     */
    private static final String STRING_FORMAT = "'%s'";

    /**
     * The four investment types loaded as deposits. They are exactly the values the fundTypeName
     * and fundType case expressions map, so every deposit row loaded through this list gets a real
     * category.
     */
    private static final List<String> INVEST_TYPE_LIST = Arrays.asList(InvestTypeEnum.notice.getValue(), InvestTypeEnum.fixed.getValue(),
            InvestTypeEnum.structure.getValue(), InvestTypeEnum.huge.getValue());

    /**
     * Target column names for the two category expressions added to deposit and finance rows, in
     * the order name then number.
     */
    private static final String[] FUND_TYPE_ARRAY = {FUND_TYPE_NAME, FUND_TYPE};
    /**
     * 获取账户，存款，理财的中间表
     */
    public static DataSet getFundDatas(final CashFundsRequest cashFundsRequest) {
        // Start time, used to log the account step and the whole retrieval separately.
        long start = System.currentTimeMillis();
        // algoKey is passed down as the prefix of the query and Algo names, and is written into
        // each timing log line.
        String algoKey = cashFundsRequest.getAlgoKey();
        List<Long> orgIds = cashFundsRequest.getOrgIds();
        Date queryDate = cashFundsRequest.getQueryDate();
        Boolean includeLastYear = cashFundsRequest.getIncludeLastYear();

        Set<Long> currencys = new HashSet<>(16);
        // 账户中间表
        DataSet accountDs = getAvailableFundsOld(algoKey, orgIds, queryDate, includeLastYear, currencys);
        // 添加资金类别字段
        accountDs = accountDs.addFields(new String[]{String.format(STRING_FORMAT, CashTypeEnum.ACCOUNT.getText()),
                        CashTypeEnum.ACCOUNT.getNumber() + "", "0.0"},
                new String[]{FUND_TYPE_NAME, FUND_TYPE, "frate"});

        long accountTime = System.currentTimeMillis();
        logger.info("CashFundsDataHelper账户取数耗时" + algoKey + "cost : " + (accountTime - start));

        // 存款中间表
        DataSet depositDs = getDeposit(algoKey + "deposit", orgIds, queryDate, INVEST_TYPE_LIST, includeLastYear);
        // 存款类别
        String fundTypeName = String.format("case when fundtypevalue='notice' then '%1$s' when fundtypevalue='fixed' then '%2$s' "
                        + "when fundtypevalue='structure' then '%3$s' when fundtypevalue='huge' then '%4$s' else '' end",
                CashTypeEnum.NOTICE.getText(), CashTypeEnum.FIX.getText(),
                CashTypeEnum.STRUCT.getText(), CashTypeEnum.HUGE.getText());
        String fundType = String.format("case when fundtypevalue='notice' then %1$s when fundtypevalue='fixed' then %2$s "
                        + "when fundtypevalue='structure' then %3$s when fundtypevalue='huge' then %4$s else 99 end",
                CashTypeEnum.NOTICE.getNumber(), CashTypeEnum.FIX.getNumber(),
                CashTypeEnum.STRUCT.getNumber(), CashTypeEnum.HUGE.getNumber());
        // The expressions are evaluated per row on fundtypevalue, which the deposit query fills
        // from investvarieties.investtype. For example, a 'fixed' row gets the FIX text and
        // number.
        depositDs = depositDs.addFields(new String[]{fundTypeName, fundType}, FUND_TYPE_ARRAY);

        // 理财认购中间表
        DataSet financeDs = getFinsubScribe(algoKey, orgIds, queryDate, null, includeLastYear);
        // The finance set is tagged only when one was returned. Otherwise the union below combines
        // only accounts and deposits.
        if (financeDs != null) {
            financeDs = financeDs.addFields(new String[]{String.format(STRING_FORMAT, CashTypeEnum.FINANCE.getText()),
                            CashTypeEnum.FINANCE.getNumber() + ""},
                    FUND_TYPE_ARRAY);
        }
        // The account set's columns, in their order, define the shape of the union. Deposit and
        // finance rows are projected onto these same names, so their extra columns such as
        // intdate, cleardate or iopv are dropped. Any column added to the account query must also
        // exist in both other sources.
        String[] fieldNames = accountDs.getRowMeta().getFieldNames();
        // 合并
        DataSet allDs;
        if (financeDs != null) {
            // Union needs identical column lists and order, which the select(fieldNames)
            // projections provide.
            allDs = accountDs.union(new DataSet[]{depositDs.select(fieldNames), financeDs.select(fieldNames)});
        } else {
            allDs = accountDs.union(depositDs.select(fieldNames));
        }

        // 如果受限小于0则置为0
        allDs = allDs.updateFields(
                new String[]{"realrestrictedamt", "realvalibalance", "frate"},
                new String[]{
                        "case when realrestrictedamt is null or realrestrictedamt < 0 then 0 else realrestrictedamt end",
                        "case when realvalibalance is null or realvalibalance < 0 then 0 else realvalibalance end",
                        "case when frate is null or frate < 0 then 0 else frate end"});

        // Keeps source-currency copies of the three amounts, taken before the conversion step
        // below. These copies are not in getTransFields, so they are not part of the set handed to
        // the converter.
        allDs = allDs.addFields(new String[]{"amount", "realvalibalance", "realrestrictedamt"},
                new String[]{"amountoriginal", "realvalibalanceoriginal", "realrestrictedamtoriginal"});
        // The label covers everything up to here: accounts, deposits, finance and the merge, but
        // not the rate conversion that follows.
        logger.info("CashFundsDataHelper.getFundDatas取数总耗时" + algoKey + "cost : " + (System.currentTimeMillis() - start));

        // 金额字段的汇率转换
        allDs = tranDataSetRate(allDs, getTransFields(), queryDate, cashFundsRequest.getOrgViewId(), cashFundsRequest.getBaseCurrency());
        // Amounts listed in getTransFields are expressed through AmountTransHelper in baseCurrency
        // for the org view on queryDate.
        return allDs;
    }

    /**
     * Same pipeline as getFundDatas, except the account part comes from getAvailableFunds. That
     * method filters balances by company and by exact query-day and month-end dates instead of
     * choosing the latest balance per date, so it does no one-year row redistribution of its own.
     */
    public static DataSet getTrendFundDatas(final CashFundsRequest cashFundsRequest) {
        long start = System.currentTimeMillis();
        String algoKey = cashFundsRequest.getAlgoKey();
        List<Long> orgIds = cashFundsRequest.getOrgIds();
        Date queryDate = cashFundsRequest.getQueryDate();
        Boolean includeLastYear = cashFundsRequest.getIncludeLastYear();

        // 账户中间表
        DataSet accountDs = getAvailableFunds(algoKey, orgIds, queryDate, includeLastYear);
        // 添加资金类别字段
        accountDs = accountDs.addFields(new String[]{String.format(STRING_FORMAT, CashTypeEnum.ACCOUNT.getText()),
                        CashTypeEnum.ACCOUNT.getNumber() + "", "0.0"},
                new String[]{FUND_TYPE_NAME, FUND_TYPE, "frate"});

        // Account-step timing, measured from the start of this method.
        long accountTime = System.currentTimeMillis();
        logger.info("CashFundsDataHelper账户取数耗时" + algoKey + "cost : " + (accountTime - start));

        // 存款中间表
        DataSet depositDs = getDeposit(algoKey + "deposit", orgIds, queryDate, INVEST_TYPE_LIST, includeLastYear);
        // 存款类别
        String fundTypeName = String.format("case when fundtypevalue='notice' then '%1$s' when fundtypevalue='fixed' then '%2$s' "
                        + "when fundtypevalue='structure' then '%3$s' when fundtypevalue='huge' then '%4$s' else '' end",
                CashTypeEnum.NOTICE.getText(), CashTypeEnum.FIX.getText(),
                CashTypeEnum.STRUCT.getText(), CashTypeEnum.HUGE.getText());
        String fundType = String.format("case when fundtypevalue='notice' then %1$s when fundtypevalue='fixed' then %2$s "
                        + "when fundtypevalue='structure' then %3$s when fundtypevalue='huge' then %4$s else 99 end",
                CashTypeEnum.NOTICE.getNumber(), CashTypeEnum.FIX.getNumber(),
                CashTypeEnum.STRUCT.getNumber(), CashTypeEnum.HUGE.getNumber());
        // Adds the deposit category name and number with the same mapping as in getFundDatas.
        depositDs = depositDs.addFields(new String[]{fundTypeName, fundType}, FUND_TYPE_ARRAY);

        // 理财认购中间表
        DataSet financeDs = getFinsubScribe(algoKey, orgIds, queryDate, null, includeLastYear);
        // Tags finance rows with the FINANCE category only when a finance set was returned.
        if (financeDs != null) {
            financeDs = financeDs.addFields(new String[]{String.format(STRING_FORMAT, CashTypeEnum.FINANCE.getText()),
                            CashTypeEnum.FINANCE.getNumber() + ""},
                    FUND_TYPE_ARRAY);
        }
        // The account column order again defines the union shape; deposit and finance sets are
        // projected to it.
        String[] fieldNames = accountDs.getRowMeta().getFieldNames();
        // 合并
        DataSet allDs;
        // Three-way union when finance data exists, otherwise accounts and deposits only.
        if (financeDs != null) {
            allDs = accountDs.union(new DataSet[]{depositDs.select(fieldNames), financeDs.select(fieldNames)});
        } else {
            allDs = accountDs.union(depositDs.select(fieldNames));
        }

        // 如果受限小于0则置为0
        allDs = allDs.updateFields(
                new String[]{"realrestrictedamt", "realvalibalance", "frate"},
                new String[]{
                        "case when realrestrictedamt is null or realrestrictedamt < 0 then 0 else realrestrictedamt end",
                        "case when realvalibalance is null or realvalibalance < 0 then 0 else realvalibalance end",
                        "case when frate is null or frate < 0 then 0 else frate end"});

        // Source-currency copies taken before conversion, as in getFundDatas.
        allDs = allDs.addFields(new String[]{"amount", "realvalibalance", "realrestrictedamt"},
                new String[]{"amountoriginal", "realvalibalanceoriginal", "realrestrictedamtoriginal"});
        logger.info("CashFundsDataHelper.getFundDatas取数总耗时" + algoKey + "cost : " + (System.currentTimeMillis() - start));

        // 金额字段的汇率转换
        allDs = tranDataSetRate(allDs, getTransFields(), queryDate, cashFundsRequest.getOrgViewId(), cashFundsRequest.getBaseCurrency());
        return allDs;
    }

    /**
     * Account part for getFundDatas. It resolves the bank accounts open on the query date, loads
     * their balances, and computes restricted and available amounts. With includeLastYear it then
     * reduces the history to one row per account, currency and range date. The currencys set is
     * received but not filled here.
     */
    private static DataSet getAvailableFundsOld(String algoKey,
                                                List<Long> orgIds,
                                                Date queryDate,
                                                boolean includeLastYear,
                                                Set<Long> currencys) {
        // Only accounts opened before the day after queryDate and not closed before that day are
        // queried.
        List<Long> accountIds = getAccountIds(orgIds, queryDate);
        // Without includeLastYear this yields balance records whose enddate reaches past the query
        // day. With it, all balances up to the query day are loaded and the one-year split below
        // chooses among them.
        DataSet orinalDs = getOrinalBalanceOld(algoKey, queryDate, includeLastYear, accountIds);
        // 考虑拆分受限，非受限
        DataSet usageLimitDs = getLimitedFundsOld(orinalDs, algoKey, queryDate, accountIds);
        // 拆分一年数据
        if (includeLastYear) {
            // Descending bizdate order is required. dealOneYearDataSetOld takes the first
            // qualifying row per key and date, so the first one seen must be the latest.
            usageLimitDs = usageLimitDs.orderBy(new String[]{"bizdate DESC"});
            usageLimitDs = dealOneYearDataSetOld(usageLimitDs, queryDate, algoKey);
        }
        return usageLimitDs;
    }

    /**
     * Splits the given accounts by whether they have a balance dated between the previous day and
     * the query day. Results go to the output sets. twoDateIds gets one balance id per account and
     * currency, currencys gets every currency seen, and notTwoDateAccount gets the accounts
     * without such a balance. accountIds itself is modified.
     */
    private static void splitAccountIds(Set<Long> accountIds, Date queryDate, Set<Long> twoDateIds, Set<Long> currencys,
                                        Set<Long> notTwoDateAccount) {
        logger.info("allaccount count:" + accountIds.size());
        QFilter filter = new QFilter("accountbank", "in", accountIds);
        filter.and("bizdate", "<=", DateUtils.getDataFormat(queryDate, false));
        // Lower bound is DateUtils.getDataFormat(..., true) of the day returned by
        // getLastDay(queryDate, 1); upper bound is getDataFormat(queryDate, false).
        filter.and("bizdate", ">=", DateUtils.getDataFormat(DateUtils.getLastDay(queryDate, 1), true));
        // Sorted by bizdate descending, so the first row met for a key is its latest balance.
        DataSet twoDayDataSet = QueryServiceHelper.queryDataSet("splitAccountIds", "bei_bankbalance",
                "id,accountbank,bizdate,currency", filter.toArray(), "bizdate desc");
        Set<Long> extisAccounts = new HashSet<Long>(16);
        Set<String> extisAccountsKeys = new HashSet<String>(16);
        for (Row row : twoDayDataSet) {
            // Key is the account id and currency id concatenated as text; for example, account 12
            // with currency 3 gives "123".
            String twoDateIdsKey = String.valueOf(row.getLong("accountbank")) + row.getLong("currency");
            // Set.add returns false for a repeated key, so only the first, latest row per account
            // and currency contributes its id.
            if (extisAccountsKeys.add(twoDateIdsKey)) {
                twoDateIds.add(row.getLong("id"));
                extisAccounts.add(row.getLong("accountbank"));
            }
            // Collected for every row, not just the first per key.
            currencys.add(row.getLong("currency"));
        }
        // Accounts found are removed from the caller's set. What remains is then copied to
        // notTwoDateAccount.
        accountIds.removeAll(extisAccounts);
        notTwoDateAccount.addAll(accountIds);
        logger.info("extis towdate account count:" + extisAccounts.size());
        logger.info("extis towdate balanceid count:" + twoDateIds.size());
        logger.info("not extis towdate account count:" + notTwoDateAccount.size());
        logger.info("currencys count:" + currencys.size() + JSON.toJSONString(currencys));
    }

    /**
     * Redistributes balance rows, already sorted by bizdate descending, into one bucket per range
     * date. Each account and currency gets at most one row per date: the latest balance not after
     * that date. One balance can fill several dates.
     */
    private static DataSet dealOneYearDataSetOld(DataSet usageLimitDs, Date queryDate, String algoKey) {
        long start = System.currentTimeMillis();
        // 拆分一年数据
        Date[] rangeDates = rangeDate(queryDate, PREVIOUS_MONTHS);
        // One builder per range date, sharing the input row meta, so the buckets can be unioned
        // later.
        DataSetBuilder[] dataSetBuilders = buildDataSetBuilders(rangeDates.length, usageLimitDs.getRowMeta(),
                Algo.create(algoKey));

        Iterator<Row> it = usageLimitDs.iterator();
        // Per account+currency key, the range dates already filled, so later (older) rows skip
        // those slots.
        Map<String, List<Date>> afterDealedIdMap = new HashMap<>(1024);
        while (it.hasNext()) {
            Row row = it.next();
            String accountbankId = row.getString("accountbank");
            String currency = row.getString(CURRENCY);
            String key = accountbankId + currency;
            Date bizDate = row.getDate("bizDate");
            // 记录已存在的值
            List<Date> afterDealedIds = new ArrayList<>(10);
            // The list is shared through the map, so marks made for earlier rows of the same key
            // carry over.
            if (afterDealedIdMap.containsKey(key)) {
                afterDealedIds = afterDealedIdMap.get(key);
            }
            // count indexes the builder matching the current range date. It is advanced on both
            // the skip path and the normal path so the index stays aligned.
            int count = 0;
            for (Date lastDate : rangeDates) {
                Date endData = DateUtils.getDataFormat(lastDate, false);
                // This slot already holds a newer row for the key; the older row is ignored for
                // this date.
                if (afterDealedIds.contains(lastDate)) {
                    count++;
                    continue;
                }
                // 有些账户有多天的数据，每个日期只取不晚于该日的最新一条
                if (bizDate.compareTo(endData) <= 0) {
                    // Example: a key has balances at the last day of one month back and at
                    // mid-month two months back. The newer row fills the query-date and
                    // one-month-back slots. The older one is too late for one month back's slot,
                    // already filled anyway, and fills the two-months-back slot.
                    dataSetBuilders[count].append(row);
                    // 该区间已取数，其他日期不再取数
                    afterDealedIds.add(lastDate);
                }
                count++;
            }
            // Stores the list even when newly created, so the next row for the key sees the filled
            // dates.
            afterDealedIdMap.put(key, afterDealedIds);
        }
        // Each bucket's bizdate is rewritten to its range date, so rows read as balances on that
        // date regardless of when they were recorded.
        for (int i = 0; i < dataSetBuilders.length; i++) {
            DataSetBuilder dataSetBuilder = dataSetBuilders[i];
            // 业务日期统一为对应区间的日期
            if (i == 0) {
                // The first bucket starts the result. Later buckets are unioned onto it, so the
                // result holds rows for all 12 dates.
                usageLimitDs = dataSetBuilder.build().updateField("bizdate",
                        "to_date('" + DateUtils.formatString(rangeDates[i], "yyyy-MM-dd") + "', 'yy-MM-dd')");
            } else {
                usageLimitDs = usageLimitDs.union(dataSetBuilder.build().updateField("bizdate",
                        "to_date('" + DateUtils.formatString(rangeDates[i], "yyyy-MM-dd") + "', 'yy-MM-dd')"));
            }
        }
        // Timing for the redistribution step only.
        long end = System.currentTimeMillis();
        logger.info("CashFundsDataHelper__dealOneYearDataSet" + algoKey + "cost : " + (end - start));
        return usageLimitDs;
    }

    /**
     * Moves a date by i months with Calendar in the default time zone; negative i goes back.
     * Calendar clamps the day-of-month, so day 31 moved into a 30-day month gives day 30.
     */
    public static Date getLastAnyMonth(Date date, int i) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, i);
        return cal.getTime();
    }

    /**
     * 拆分受限、非受限资金并计算实际余额
     */
    private static DataSet getLimitedFundsOld(DataSet orinalDs, String algoKey, Date queryDate, List<Long> accountIds) {
        // Start time of the restricted and unrestricted split.
        long start = System.currentTimeMillis();
        // value0 holds balances whose account property is an enabled restricted-fund usage; their
        // whole amount becomes realrestrictedamt and they are labelled restricted. value1 holds
        // all other balances.
        Pair<DataSet, DataSet> splitUsageLimitDs = getLimitUsageAmountOld(orinalDs);
        // 受限
        DataSet usageLimitDs = splitUsageLimitDs.getValue0().addFields(new String[]{
                "amount", getUsageLimite(),
        }, new String[]{"realrestrictedamt", "limitusage"});
        // 不在受限资金使用范围内
        DataSet notusageLimitDs = splitUsageLimitDs.getValue1();
        // 资金受限原始单据
        DataSet fundsLimitDs = getLimitFundsAmountOld(algoKey, notusageLimitDs, queryDate, accountIds);
        // Removing realrestrictedamt lets the select below re-add it floored at 0 under the same
        // name. It lands as the last column, just before limitusage, matching the column order of
        // the restricted half.
        List<String> fieldNames = Arrays.stream(fundsLimitDs.getRowMeta().getFieldNames()).collect(Collectors.toList());
        fieldNames.remove("realrestrictedamt");
        // A negative value, where lifts exceed restrictions or valibalance exceeds amount, becomes
        // 0. The rows are then labelled unrestricted.
        fundsLimitDs = fundsLimitDs
                .select(String.join(",", fieldNames)
                        + ", case when realrestrictedamt < 0 then 0 else realrestrictedamt end realrestrictedamt")
                .addField(getNotUsageLimite(), "limitusage");

        // 实际受限金额不超过账户余额
        fundsLimitDs = fundsLimitDs.updateField("realrestrictedamt",
                "case when realrestrictedamt > amount then amount else realrestrictedamt end");
        // Both halves now share the columns and their order. realvalibalance is amount minus
        // realrestrictedamt, floored at 0; for example, amount 500 with a computed restriction of
        // 650 is first capped to 500, giving 0 available.
        long end = System.currentTimeMillis();
        logger.info("CashFundsDataHelper__getLimitedFunds" + algoKey + "cost : " + (end - start));
        // 实际余额 = 账户余额 - 实际受限
        return usageLimitDs.union(fundsLimitDs)
                .select(String.join(",", fundsLimitDs.getRowMeta().getFieldNames())
                        + ", case when amount - realrestrictedamt < 0 then 0 else amount - realrestrictedamt end realvalibalance");
    }

    /**
     * 计算非受限资金使用数据的受限金额
     */
    private static DataSet getLimitFundsAmountOld(String algoKey, DataSet notusageLimitDs, Date queryDate, List<Long> ids) {
        // 受限减去解限
        String[] filedNames = notusageLimitDs.getRowMeta().getFieldNames();
        // Audited restriction bills (businesstype 1) on these bank accounts, restricted up to
        // getDataFormat(queryDate, false).
        QFilter filter = new QFilter("bankacct", "in", ids);
        Date endData = DateUtils.getDataFormat(queryDate, false);
        filter.and("restricteddate", "<=", endData);
        filter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        filter.and("businesstype", "=", "1");
        // One row per restriction bill. billno links it to its lifts.
        DataSet manager = QueryServiceHelper.queryDataSet(algoKey + "getLimitFundsAmount", "am_restrictedfundsmanager",
                "bankacct,currency,billno,restrictedamt", new QFilter[]{filter}, null);

        // Audited lift bills (businesstype 2) up to the same cut-off. Each refers to its
        // restriction bill through srcbillno.
        QFilter liftFilter = new QFilter("bankacct", "in", ids);
        liftFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        liftFilter.and("businesstype", "=", "2");
        liftFilter.and("liftdate", "<=", endData);
        // 先合并同一笔单据下解限分录的本次解限金额
        DataSet managerEntry = QueryServiceHelper.queryDataSet(algoKey + "getLimitFundsAmount",
                "am_restrictedfundsmanager", "srcbillno,thistimeunblockamt", new QFilter[]{liftFilter}, null)
                .groupBy(new String[]{"srcbillno"}).sum("thistimeunblockamt").finish();

        // Lifted totals are attached per bill before grouping by account. Each bill's lift sum is
        // therefore counted once; bills without lifts get null, turned into 0 next.
        manager = manager.leftJoin(managerEntry).on("billno", "srcbillno")
                .select(new String[]{"bankacct", CURRENCY, "restrictedamt"}, new String[]{"thistimeunblockamt"}).finish();

        // 受限 - 解限
        // 汇总同银行账号同币种的 受限金额总数 和 本次解限金额总数
        manager = manager
                .select("bankacct,currency,restrictedamt,case when thistimeunblockamt is null then 0 else thistimeunblockamt end thistimeunblockamt")
                .groupBy(new String[]{"bankacct", CURRENCY}).sum("restrictedamt").sum("thistimeunblockamt").finish();

        // 有受限管理数据时取受限 - 解限，没有则取账户余额 - 可用余额
        notusageLimitDs = notusageLimitDs.leftJoin(manager).on("accountbank", "bankacct").on(CURRENCY, CURRENCY)
                .select(filedNames, new String[]{"restrictedamt", "thistimeunblockamt"}).finish();
        // When no bill matched the account and currency, the restriction is amount minus
        // valibalance; for example, 1000 and 700 give 300. Otherwise it is restricted minus
        // lifted; for example, bills of 300 and 200 with 120 lifted give 380.
        notusageLimitDs = notusageLimitDs.select(
                String.join(",", filedNames) + ", case when restrictedamt is null then amount - valibalance "
                        + "else restrictedamt - thistimeunblockamt end realrestrictedamt");
        // Still unclamped. The caller floors it at 0 and caps it at amount.
        return notusageLimitDs;
    }

    /**
     * 按账户性质拆分受限资金使用数据和其他数据
     */
    private static Pair<DataSet, DataSet> getLimitUsageAmountOld(DataSet orinalBalance) {
        // Ids of enabled restricted-fund usages, compared with each balance's account property id.
        List<Long> usageId = getLimitUsageIds();
        Pair<DataSet, DataSet> pair;
        // The split applies only when at least one usage is enabled.
        if (EmptyUtil.isNoEmpty(usageId)) {
            // 判断返回的acctproperty在受限资金使用的情况中
            String filterString = "acctproperty in (" + TmcBusinessBaseHelper.idListToString(usageId) + ")";
            // Index 0 holds the rows matching the filter and index 1 the rest, as read below.
            DataSet[] splitResult = orinalBalance.splitByFilter(new String[]{filterString}, true);
            pair = new Pair<>(splitResult[0], splitResult[1]);
        } else {
            // With no enabled usage, the restricted side is an empty set with the same row meta,
            // so the caller's union still lines up.
            pair = new Pair<>(DataSetHelper.createEmptyDataSet(orinalBalance.getRowMeta()), orinalBalance);
        }
        return pair;
    }

    /**
     * 按银行账户获取账户余额底表
     */
    private static DataSet getOrinalBalanceOld(String algoKey, Date queryDate, boolean includeLastYear, List<Long> accountIds) {
        // Start time for the balance query.
        long start = System.currentTimeMillis();
        // 账户余额底表
        String sic
                = "id,company, company.name companyname,bizdate,currency,currency.number currencynumber,"
                + "accountbank.id accountbank, accountbank.name accountbankname, accountbank.acctproperty.id acctproperty,"
                + "accountbank.bank.finorgtype.type finorgtype,accountbank.bank.id bank, accountbank.bank.name bankname,"
                + "accountbank.bank.bank_cate.id bankcateid, accountbank.bank.bank_cate.name bankcatename, accountbank.bank.bank_cate.bankproperty bankcateproperty,"
                + "accountbank.bank.country.id country, accountbank.bank.country.name countryname,"
                + "case when amount < 0 OR amount is null then 0 else amount end amount,"
                + "case when amount >= 0 AND valibalance > 0 AND amount < valibalance then amount "
                + "else case when valibalance < 0 OR valibalance is null then 0 else valibalance end end valibalance,"
                + "lstbalance,datasource,"
                + "case when accountbank.bank.country.twocountrycode = 'CN' then '1' else "
                + "case when accountbank.bank.country.threecountrycode = 'CHN' then '1' "
                + "else case when accountbank.bank.country = 0 or (TRIM(accountbank.bank.country.twocountrycode) = '' and TRIM(accountbank.bank.country.threecountrycode) = '') then '1' else '0' end end end isdomestic,"
                + "'0' as isoffset, accountbank.bank.org businessunit,'account' fundtypevalue";
        // 明细
        String detailsic = ",'' as productname,'' as detailbillno,"
                + "accountbank.bankaccountnumber bankaccountnumber,"
                + "accountbank.acctproperty.name acctpropertyname,"
                + "currency.name currencyname, 0 as depositamountoriginal,0 as depositamountrpt,"
                + "modifytime as bizupdatedate,null as startdate,null as enddate,null as deadline,null as interestrate";

        // amount is floored at 0. valibalance is capped at amount when amount is non-negative,
        // valibalance is positive and amount is smaller; for example, 100 and 150 give 100.
        // Otherwise valibalance is floored at 0. isdomestic is '1' for country code CN or CHN,
        // country id 0, or both codes blank. The detail columns hold constants so rows align with
        // deposit and finance rows.
        StringBuilder sicSb = new StringBuilder(sic).append(detailsic);
        // Restricts balances to the accounts resolved by getAccountIds.
        QFilter filter = new QFilter("accountbank.id", "in", accountIds);
        // 取查询日当天有效的余额记录
        QFilter dateFilter = getDateFilterOld(queryDate, includeLastYear);
        // Combines the date rule with the account list in one filter.
        filter.and(dateFilter);
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey + "orinalBalance", "bei_bankbalance",
                sicSb.toString(), new QFilter[]{filter}, "");
        long end = System.currentTimeMillis();
        logger.info("CashFundsDataHelper__getOrinalBalance" + algoKey + "cost : " + (end - start));
        return ds;
    }

    /**
     * For each account and currency, keeps only the rows at its latest bizdate. Rows tied on that
     * date all stay.
     */
    private static DataSet getLastBalance(DataSet dataSet) {
        String[] fieldName = dataSet.getRowMeta().getFieldNames();
        // Latest bizdate per account and currency.
        DataSet lastBalance = dataSet.select("accountbank,currency,bizdate")
                .groupBy(new String[]{"accountbank", CURRENCY}).max("bizdate").finish();
        // The inner join on all three keys keeps the matching rows and drops older ones.
        // select(fieldName) restores the original columns.
        dataSet = dataSet.join(lastBalance).on("accountbank", "accountbank").on(CURRENCY, CURRENCY).on("bizdate", "bizdate")
                .select(fieldName).finish();
        return dataSet;
    }

    /**
     * 余额日期早于查询日次日；不含近一年时，另需结束日期不早于查询日次日
     */
    private static QFilter getDateFilterOld(Date queryDate, boolean includeLastYear) {
        // Start of the day after queryDate, so bizdate < nextDate means any time up to the end of
        // the query day.
        Date nextDate = DateUtils.getDataFormat(DateUtils.getNextDay(queryDate, 1), true);
        QFilter dateFilter = new QFilter("bizdate", "<", nextDate);

        // For a single date, only balance records whose enddate reaches the next day are kept,
        // that is, records still valid on the query day. The one-year case keeps the full history
        // for dealOneYearDataSetOld.
        if (!includeLastYear) {
            dateFilter.and("enddate", ">=", nextDate);
        }
        return dateFilter;
    }

    /**
     * 获取组织下查询日已开户且未销户的银行账户id集合
     */
    public static List<Long> getAccountIds(List<Long> orgIds, Date queryDate) {
        // 账户
        QFilter accountFilter = new QFilter("openorg", "in", orgIds);
        // Opened before the start of the next day, which includes accounts opened on the query day
        // itself.
        accountFilter.and("opendate", "<", DateUtils.getNextDay(DateUtils.getDataFormat(queryDate, true), 1));
        // Never closed, or closed on or after the next day. An account closed on the query day is
        // therefore excluded.
        QFilter closeDateFilter = new QFilter("closedate", "is null", null).or("closedate", ">=",
                DateUtils.getNextDay(DateUtils.getDataFormat(queryDate, true), 1));
        // Both filters must hold. Duplicate ids are not expected from an id-only query on one
        // entity.
        DataSet bankAcctSet = QueryServiceHelper.queryDataSet("BankAcctSum", "bd_accountbanks", "id",
                new QFilter[]{accountFilter, closeDateFilter}, null);
        List<Long> accountIds = new ArrayList<>(10);
        // Reads the DataSet once, in query order. An empty result gives an empty list.
        while (bankAcctSet.hasNext()) {
            accountIds.add(bankAcctSet.next().getLong("id"));
        }
        return accountIds;
    }

    /**
     * 账户级别
     */
    private static DataSet getAvailableFunds(String algoKey, List<Long> orgIds,
                                                Date queryDate,
                                                boolean includeLastYear) {
        // Balances here are filtered by company and exact dates, not by open accounts.
        DataSet orinalDs = getOrinalBalance(algoKey, queryDate, includeLastYear, orgIds);
        // orgIds again filters the restriction bills by org, instead of by bank account as in the
        // old path.
        return getLimitedFunds(orinalDs, algoKey, queryDate, orgIds);
    }

    /**
     * 金额字段的汇率转换
     */
    private static DataSet tranDataSetRate(DataSet ds, Set<String> transFields, Date queryDate, Long orgViewId, Long baseCurrency) {
        // Delegates with CURRENCY as the source-currency column and the fields from
        // getTransFields.
        return AmountTransHelper.tranDataSetRate(ds, orgViewId, baseCurrency, CURRENCY, transFields, queryDate);
    }

    /**
     * Builds a one-column Long DataSet of currency ids; each Object[] in currencyRow must hold one
     * Long.
     */
    private static DataSet createCurrencyDs(List<Object[]> currencyRow) {
        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[]{CURRENCY}, new DataType[]{DataType.LongType});
        Input inputs = new CollectionInput(rowMeta, currencyRow);
        // A fixed Algo name is used for the in-memory set.
        return Algo.create("financecostcommonhelper.new").createDataSet(inputs);
    }

    /**
     * Fields handed to the rate conversion. The *original copies made in the public methods are
     * not in this set.
     */
    private static Set<String> getTransFields() {
        Set<String> transFields = new HashSet<>(8);
        transFields.add("amount");
        transFields.add("realvalibalance");
        transFields.add("realrestrictedamt");
        transFields.add("valibalance");
        transFields.add("lstbalance");
        transFields.add("depositamountrpt");
        return transFields;
    }

    /**
     * 拆分受限、非受限资金并计算实际余额
     */
    private static DataSet getLimitedFunds(DataSet orinalDs, String algoKey, Date queryDate, List<Long> orgIds) {
        // Same split as getLimitedFundsOld, but restriction bills are matched by org.
        long start = System.currentTimeMillis();
        // Restricted-usage accounts go to value0, with their whole amount counting as restricted.
        Pair<DataSet, DataSet> splitUsageLimitDs = getLimitUsageAmount(orinalDs);
        // 受限
        DataSet usageLimitDs = splitUsageLimitDs.getValue0().addFields(new String[]{
                "amount", getUsageLimite(),
        }, new String[]{"realrestrictedamt", "limitusage"});
        // 不在受限资金使用范围内
        DataSet notusageLimitDs = splitUsageLimitDs.getValue1();
        // 资金受限原始单据
        DataSet fundsLimitDs = getLimitFundsAmount(algoKey, notusageLimitDs, queryDate, orgIds);
        // realrestrictedamt is dropped from the list so the select below re-adds it floored at 0
        // in the last position, matching the restricted half.
        List<String> fieldNames = Arrays.stream(fundsLimitDs.getRowMeta().getFieldNames()).collect(Collectors.toList());
        fieldNames.remove("realrestrictedamt");
        // After flooring, these rows are labelled unrestricted. The cap below limits the
        // restriction to amount.
        fundsLimitDs = fundsLimitDs
                .select(String.join(",", fieldNames)
                        + ", case when realrestrictedamt < 0 then 0 else realrestrictedamt end realrestrictedamt")
                .addField(getNotUsageLimite(), "limitusage");

        // 实际受限金额不超过账户余额
        fundsLimitDs = fundsLimitDs.updateField("realrestrictedamt",
                "case when amount < realrestrictedamt then amount else realrestrictedamt end");
        // realvalibalance is then amount minus restriction, floored at 0.
        long end = System.currentTimeMillis();
        logger.info("CashFundsDataHelper__getLimitedFunds" + algoKey + "cost : " + (end - start));
        // 实际余额 = 账户余额 - 实际受限
        return usageLimitDs.union(fundsLimitDs)
                .select(String.join(",", fundsLimitDs.getRowMeta().getFieldNames())
                        + ", case when amount - realrestrictedamt < 0 then 0 else amount - realrestrictedamt end realvalibalance");
    }

    /**
     * 按账户性质拆分受限资金使用数据和其他数据
     */
    private static Pair<DataSet, DataSet> getLimitUsageAmount(DataSet orinalBalance) {
        // Enabled usage ids, compared with acctproperty.
        List<Long> usageId = getLimitUsageIds();
        Pair<DataSet, DataSet> pair;
        // With no enabled usage, every balance stays on the unrestricted side.
        if (EmptyUtil.isNoEmpty(usageId)) {
            // 判断返回的acctproperty在受限资金使用的情况中
            String filterString = "acctproperty in (" + TmcBusinessBaseHelper.idListToString(usageId) + ")";
            DataSet[] splitResult = orinalBalance.splitByFilter(new String[]{filterString}, true);
            pair = new Pair<>(splitResult[0], splitResult[1]);
        } else {
            // The empty set keeps the row meta so the later union works.
            pair = new Pair<>(DataSetHelper.createEmptyDataSet(orinalBalance.getRowMeta()), orinalBalance);
        }
        return pair;
    }

    /**
     * 定期、理财
     */
    private static DataSet getLimitUsageAmount(DataSet ds, String acctPropertyField) {
        // Used for deposit and finance rows. Rows whose account property, given by
        // acctPropertyField, is an enabled usage become fully restricted. For example,
        // realvalibalance 800 gives realrestrictedamt 800 and realvalibalance 0.
        List<Long> usageId = getLimitUsageIds();
        // Without enabled usages, ds is returned unchanged and keeps the '' limitusage set by the
        // queries.
        if (EmptyUtil.isNoEmpty(usageId)) {
            // 判断返回的acctproperty在受限资金使用的情况中
            String filterString = acctPropertyField + " in (" + TmcBusinessBaseHelper.idListToString(usageId) + ")";
            DataSet[] splitResult = ds.splitByFilter(new String[]{filterString}, true);
            // realrestrictedamt must take realvalibalance before the next line sets
            // realvalibalance to 0; reversing the two would lose the amount.
            DataSet limitDs = splitResult[0].updateFields(new String[]{"realrestrictedamt", "limitusage"},
                    new String[]{"realvalibalance", getUsageLimite()});
            limitDs = limitDs.updateField("realvalibalance", "0.0");
            // Restricted rows come first, then the others labelled unrestricted.
            ds = limitDs.union(splitResult[1].updateField("limitusage", getNotUsageLimite()));
        }
        return ds;
    }

    /**
     * 获取已启用的受限资金用途
     */
    private static List<Long> getLimitUsageIds() {
        // Only usage is read from the result; it is the id compared with account properties.
        String sic = "usage,bizdate";
        QFilter filter = new QFilter("enable", "=", "1");
        // Only enabled usages are loaded. Repeated usage ids remain in the list, which only
        // lengthens the in-clause.
        DynamicObjectCollection colls = QueryServiceHelper.query("am_restrictedfundusage", sic, filter.toArray());
        return colls.stream().map(v -> v.getLong("usage")).collect(Collectors.toList());
    }

    /**
     * 计算非受限资金使用数据的受限金额
     */
    private static DataSet getLimitFundsAmount(String algoKey, DataSet notusageLimitDs, Date queryDate, List<Long> orgIds) {
        // 受限减去解限
        String[] filedNames = notusageLimitDs.getRowMeta().getFieldNames();
        // Audited restriction bills of these organizations up to the end of the query day.
        QFilter filter = new QFilter("org", "in", orgIds);
        Date endData = DateUtils.getDataFormat(queryDate, false);
        filter.and("restricteddate", "<=", endData);
        filter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        filter.and("businesstype", "=", "1");
        // One row per restriction bill, linked to lifts by billno.
        DataSet manager = QueryServiceHelper.queryDataSet(algoKey + "getLimitFundsAmount", "am_restrictedfundsmanager",
                "bankacct,currency,billno,restrictedamt", new QFilter[] { filter }, null);

        // Audited lifts up to the same cut-off. srcbillno points to the restriction bill.
        QFilter liftFilter = new QFilter("org", "in", orgIds);
        liftFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        liftFilter.and("businesstype", "=", "2");
        liftFilter.and("liftdate", "<=", endData);
        // 先合并同一笔单据下解限分录的本次解限金额
        DataSet managerEntry = QueryServiceHelper.queryDataSet(algoKey + "getLimitFundsAmount",
                "am_restrictedfundsmanager", "srcbillno,thistimeunblockamt", new QFilter[] { liftFilter }, null)
                .groupBy(new String[] { "srcbillno" }).sum("thistimeunblockamt").finish();

        // Lifts are summed per bill before grouping by account, so each bill's lifts count once.
        manager = manager.leftJoin(managerEntry).on("billno", "srcbillno")
                .select(new String[] { "bankacct", CURRENCY, "restrictedamt" }, new String[] { "thistimeunblockamt" })
                .finish();

        // 受限 - 解限
        // 汇总同银行账号同币种的 受限金额总数 和 本次解限金额总数
        manager = manager
                .select("bankacct,currency,restrictedamt,case when thistimeunblockamt is null then 0 else thistimeunblockamt end thistimeunblockamt")
                .groupBy(new String[] { "bankacct", CURRENCY }).sum("restrictedamt").sum("thistimeunblockamt").finish();

        // 有受限管理数据时取受限 - 解限，没有则取账户余额 - 可用余额
        notusageLimitDs = notusageLimitDs.leftJoin(manager).on("accountbank", "bankacct").on(CURRENCY, CURRENCY)
                .select(filedNames, new String[] { "restrictedamt", "thistimeunblockamt" }).finish();
        // Falls back to amount minus valibalance when no bill matched; otherwise restricted minus
        // lifted.
        notusageLimitDs = notusageLimitDs.select(
                String.join(",", filedNames) + ", case when restrictedamt is null then amount - valibalance "
                        + "else restrictedamt - thistimeunblockamt end realrestrictedamt");
        return notusageLimitDs;
    }

    /**
     * 按组织获取账户余额底表
     */
    private static DataSet getOrinalBalance(String algoKey, Date queryDate, boolean includeLastYear, List<Long> orgIds) {
        // Start time for the company-based balance query.
        long start = System.currentTimeMillis();
        // 账户余额底表
        String sic
                = "id,company, company.name companyname,bizdate,currency,currency.number currencynumber,"
                + "accountbank.id accountbank, accountbank.name accountbankname, accountbank.acctproperty.id acctproperty,"
                + "accountbank.bank.finorgtype.type finorgtype,accountbank.bank.id bank, accountbank.bank.name bankname,"
                + " accountbank.bank.bank_cate.id bankcateid, accountbank.bank.bank_cate.name bankcatename,"
                + "accountbank.bank.country.id country, accountbank.bank.country.name countryname,"
                + "case when amount < 0 OR amount is null then 0 else amount end amount, "
                + "case when valibalance < 0 OR valibalance is null then 0 else valibalance end valibalance,"
                + "lstbalance,datasource,"
                + "case when accountbank.bank.country.twocountrycode = 'CN' then '1' else "
                + "case when accountbank.bank.country.threecountrycode = 'CHN' then '1' "
                + "else case when accountbank.bank.country = 0 or (TRIM(accountbank.bank.country.twocountrycode) = '' and TRIM(accountbank.bank.country.threecountrycode) = '') then '1' else '0' end end end isdomestic,"
                + "'0' as isoffset, accountbank.bank.org businessunit,'account' fundtypevalue";
        // 明细
        String detailsic = ",'' as productname,'' as detailbillno,"
                + "accountbank.bankaccountnumber bankaccountnumber,"
                + "accountbank.acctproperty.name acctpropertyname,"
                + "currency.name currencyname, 0 as depositamountoriginal,0 as depositamountrpt,"
                + "modifytime as bizupdatedate,null as startdate,null as enddate,null as deadline,null as interestrate";

        StringBuilder sicSb = new StringBuilder(sic).append(detailsic);
        // Balances are selected by company instead of by open account list.
        QFilter orgFilter = new QFilter("company", "in", orgIds);
        // 取查询日当天，及需要时前几个月月末日的数据
        QFilter dateFilter = getDateFilter(queryDate, includeLastYear);
        // A balance row is returned only when its bizdate falls on the query day or on one of the
        // month-end days. A month without a balance on its last day gives no row for that date.
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey + "orinalBalance", "bei_bankbalance", sicSb.toString(),
                new QFilter[]{dateFilter,orgFilter}, null);
        // Caps available balance at amount after both were floored at 0; for example, amount 100
        // and valibalance 150 give 100.
        ds = ds.updateField("valibalance", "case when amount < valibalance then amount else valibalance end");
        long end = System.currentTimeMillis();
        logger.info("CashFundsDataHelper__getOrinalBalance" + algoKey + "cost : " + (end - start));
        return ds;
    }

    /**
     * 业务日期为查询日当天；包含近一年时，另加前11个月各月末日当天
     */
    private static QFilter getDateFilter(Date queryDate, boolean includeLastYear) {
        // The query day's bounds come from DateUtils.getDataFormat with true for the lower and
        // false for the upper.
        QFilter dateFilter = new QFilter("bizdate", ">=", DateUtils.getDataFormat(queryDate, true));
        dateFilter.and("bizdate", "<=", DateUtils.getDataFormat(queryDate, false));
        // Without includeLastYear the filter covers only the query day.
        if (includeLastYear) {
            // Adds 11 OR branches. Branch i covers the last day of the month i+1 months back.
            for (int i = 0; i < PREVIOUS_MONTHS; i++) {
                Date lastMonthDate = DateUtils.getLastDateOfAnyMonth(queryDate, -(i + 1));
                QFilter monthEndFilter = new QFilter("bizdate", ">=", DateUtils.getDataFormat(lastMonthDate, true));
                monthEndFilter.and("bizdate", "<=", DateUtils.getDataFormat(lastMonthDate, false));
                // Each month-end range is OR-ed onto the growing filter, so any one matching day
                // is enough.
                dateFilter = dateFilter.or(monthEndFilter);
            }
        }
        return dateFilter;
    }

    /**
     * Loads audited deposits of the listed investment types that were not still being subscribed
     * and passed the channel rule. It nets withdrawals per date, fills balance columns and looks
     * up floating rates. The restricted split uses the settlement-side finacctproperty.
     */
    public static DataSet getDeposit(String algoKey,
                                     List<Long> orgIds,
                                     Date queryDate,
                                     List<String> investTypeList,
                                     boolean includeLastYear) {
        // Deposits of the given types, audited and not in subscribe_ing status.
        QFilter filter = new QFilter("investvarieties.investtype", "in", investTypeList)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("bizstatus", "!=", "subscribe_ing");
        // Online deposits count only when bebankstatus equals BeBillStatusEnum.TS. Offline
        // deposits and those flagged isredepositgenerate count unconditionally.
        QFilter channelFilter = QFilter.of("((tradechannel = ? AND bebankstatus = ?) OR tradechannel = ? OR isredepositgenerate='1')",
                "online", BeBillStatusEnum.TS.getValue(), "offline");
        filter.and(channelFilter);
        // The organization filter is applied on org, which is also selected as company.
        filter.and("org", "in", orgIds);
        // Normalized with DateUtils.getDataFormat(..., true). The same value feeds the date
        // filter, the withdrawal cut-off and the month-end range.
        queryDate = DateUtils.getDataFormat(queryDate, true);

        // null signals the single-date path to both getDepositDateFilter and handleDepositDateSet.
        Date[] rangeDates = includeLastYear ? rangeDate(queryDate, PREVIOUS_MONTHS) : null;
        // In the one-year case, cleardate is compared with the earliest range date, so deposits
        // cleared during the year still load and are filtered per date later.
        filter.and(getDepositDateFilter(queryDate, rangeDates));

        // interestrate is exposed as frate. lstbalance and datasource are constants so the columns
        // match the account rows. fundtypevalue carries the investment type used by the category
        // case expressions.
        String sic
                = "id,interesttype,referencerate,ratesign,ratefloatpoint,interestrate frate, org company,org.name companyname, "
                + "intdate, cleardate, currency,currency.number currencynumber, "
                + "amount, 0 lstbalance, ' ' datasource,"
                + "settleaccount.id accountbank, settleaccount.name accountbankname, settleaccount.acctproperty.id acctproperty, "
                + "finaccountf7.acctproperty.id finacctproperty,"
                + "finorginfo.finorgtype.type finorgtype,finorginfo bank, finorginfo.name bankname,"
                + "finorginfo.bank_cate.id bankcateid, finorginfo.bank_cate.name bankcatename, finorginfo.bank_cate.bankproperty bankcateproperty,"
                + "finorginfo.country.id country, finorginfo.country.name countryname,"
                + "case when finorginfo.country.twocountrycode = 'CN' then '1' else "
                + "case when finorginfo.country.threecountrycode = 'CHN' then '1' "
                + "else case when finorginfo.country = 0 or (TRIM(finorginfo.country.twocountrycode) = '' and TRIM(finorginfo.country.threecountrycode) = '') then '1' else '0' end end end isdomestic,"
                + "'0' as isoffset, finorginfo.org businessunit,investvarieties.investtype fundtypevalue";
        // 明细
        sic = sic + ",billno detailbillno,investvarieties.name productname,"
                + "finaccount bankaccountnumber,"
                + "finaccountf7.acctproperty.name as acctpropertyname,"
                + "'' as limitusage,currency.name currencyname,amount as depositamountoriginal,amount as depositamountrpt, "
                + "null as bizupdatedate,intdate as startdate,expiredate as enddate,term as deadline,interestrate";
        // 取出所有存款数据
        DataSet depositDs = QueryServiceHelper.queryDataSet(algoKey + "Deposit",
                "cim_deposit", sic, filter.toArray(), null);
        // 取出所有存款支取数据
        DataSet releaseDs = queryDepositRelease(algoKey, queryDate, orgIds);
        // 判断是否取一年期的数据
        DataSet allDs = handleDepositDateSet(depositDs, releaseDs, queryDate, rangeDates);

        // 金额为原币
        allDs = allDs.updateField("ramount", "case when ramount is null then 0 else ramount end");
        // valibalance is the principal left after withdrawals; for example, a 1000 deposit with
        // 300 withdrawn gives 700.
        allDs = allDs.addField("amount - ramount", "valibalance");
        // Deposits start with no restriction, and the available part equals valibalance.
        allDs = allDs.addField("0", "realrestrictedamt")
                .addField("valibalance", "realvalibalance");
        // amount is rewritten to the net principal, 700 in the example, while
        // depositamountoriginal and depositamountrpt still hold 1000.
        allDs = allDs.updateField("amount", "realvalibalance + realrestrictedamt").removeFields(new String[]{"ramount"});
        // 查询浮动利率对应利率
        allDs = FloatRateHelper.updateFloatRate(allDs, queryDate);
        // 拆分受限、非受限
        allDs = getLimitUsageAmount(allDs, "finacctproperty");
        // Rows now carry limitusage and realrestrictedamt set by the usage split.
        return allDs;
    }

    /**
     * 1.一年数据：按各日期拆分存款，并汇总截至各日期的支取金额
     * 2.不是一年数据：汇总支取金额，业务日期为查询日
     */
    private static DataSet handleDepositDateSet(DataSet depositDs, DataSet releaseDs, Date queryDate, Date[] rangeDates) {
        // Single-date path: all withdrawals up to the query day are summed per deposit and bizdate
        // is the query date.
        if (rangeDates == null) {
            DataSet depositFilterDs = depositDs;
            DataSet releaseFilterDs = releaseDs;
            // 支取可以分次支取
            releaseFilterDs = releaseFilterDs.groupBy(new String[]{"finbillno"}).sum("amount", "ramount").finish();
            // The left join keeps deposits without withdrawals, whose null ramount is set to 0 in
            // getDeposit.
            DataSet ds = depositFilterDs.leftJoin(releaseFilterDs).on("id", "finbillno")
                    .select(depositFilterDs.getRowMeta().getFieldNames(), new String[]{"ramount"}).finish();
            // bizdate is added as a constant because deposits have no balance date of their own.
            ds = ds.addField("to_date('" + DateUtils.formatString(queryDate, "yyyy-MM-dd") + "', 'yy-MM-dd')", "bizdate");
            return ds;
        }

        // One copy of each deposit per range date on which it is active, each with that date as
        // bizdate.
        DataSet depositFilterDs = getDepositDsForOneYear(depositDs, rangeDates);

        // 按各日期拆分截至该日期的支取数据
        DataSet releaseFilterDs = releaseDs;
        // One withdrawal bucket per range date, parallel to the deposit buckets.
        DataSetBuilder[] dataSetBuilders = buildDataSetBuilders(rangeDates.length, releaseFilterDs.getRowMeta(),
                Algo.create("handleDepositDateSet"));
        Iterator<Row> it = releaseFilterDs.iterator();
        while (it.hasNext()) {
            int count = 0;
            Row row = it.next();
            // redeemdate decides which range dates the withdrawal counts toward.
            Date redeemdate = row.getDate("redeemdate");
            for (Date lastDate : rangeDates) {
                // Cumulative: a withdrawal joins every slot whose date is on or after it. For
                // example, one made between the month-ends two and three months back counts for
                // the query date and for one and two months back, but not three.
                if (lastDate.compareTo(redeemdate) >= 0) {
                    dataSetBuilders[count].append(row);
                }
                count++;
            }
        }
        // Each bucket is labelled with its range date in releaseBizdate so it can be joined to the
        // deposit copy for the same date.
        for (int i = 0; i < dataSetBuilders.length; i++) {
            if (i == 0) {
                releaseFilterDs = dataSetBuilders[i].build().addField(
                        "to_date('" + DateUtils.formatString(rangeDates[i], "yyyy-MM-dd") + "', 'yy-MM-dd')",
                        "releaseBizdate");
            } else {
                releaseFilterDs =
                        releaseFilterDs.union(dataSetBuilders[i].build().addField(
                                "to_date('" + DateUtils.formatString(rangeDates[i], "yyyy-MM-dd") + "', 'yy-MM-dd')",
                                "releaseBizdate"));
            }
        }
        // Total withdrawn per deposit and date, under the name ramount.
        releaseFilterDs = releaseFilterDs.groupBy(new String[]{"finbillno", "releaseBizdate"}).sum("amount", "ramount").finish();

        // Joined on both deposit id and date, so each dated deposit copy gets only the withdrawals
        // made up to that date.
        return depositFilterDs.leftJoin(releaseFilterDs).on("id", "finbillno").on("bizdate", "releaseBizdate")
                .select(depositFilterDs.getRowMeta().getFieldNames(), new String[]{"ramount"}).finish();
    }

    /**
     * 一年数据存款拆分
     */
    private static DataSet getDepositDsForOneYear(DataSet depositDs, Date[] rangeDates) {
        // 一年数据的特殊处理
        DataSetBuilder[] depositFilterBuilders = buildDataSetBuilders(rangeDates.length, depositDs.getRowMeta(),
                Algo.create("handleDepositDateSet"));

        // 一年数据 筛选（存款 起息 <= 日期，结清 > 日期）
        Iterator<Row> it = depositDs.iterator();
        // Each deposit is tested against every range date independently.
        while (it.hasNext()) {
            Row row = it.next();
            // cleardate may be null for an open deposit. intdate is compared directly below, so
            // the code relies on it being present.
            Date cleardate = row.getDate("cleardate");
            Date intdate = row.getDate("intdate");
            int count = 0;
            for (Date lastDate : rangeDates) {
                // Active on a date when interest started on or before it and the deposit was not
                // cleared on or before it.
                if ((cleardate == null || cleardate.after(lastDate)) && intdate.compareTo(lastDate) <= 0) {
                    depositFilterBuilders[count].append(row);
                }
                count++;
            }
        }
        // Stays null only if there are no range dates. rangeDate always returns at least the query
        // date.
        DataSet depositFilterDs = null;
        for (int i = 0; i < depositFilterBuilders.length; i++) {
            // The first bucket starts the result, and later ones are unioned with their own
            // bizdate.
            if (i == 0) {
                depositFilterDs = depositFilterBuilders[i].build().addField(
                        "to_date('" + DateUtils.formatString(rangeDates[i], "yyyy-MM-dd") + "', 'yy-MM-dd')",
                        "bizdate");
            } else if (depositFilterDs != null) {
                depositFilterDs =
                        depositFilterDs.union(depositFilterBuilders[i].build().addField(
                                "to_date('" + DateUtils.formatString(rangeDates[i], "yyyy-MM-dd") + "', 'yy-MM-dd')",
                                "bizdate"));
            }
        }
        // Deposits active on none of the dates simply do not appear.
        return depositFilterDs;
    }

    /**
     * Returns months+1 dates in descending order: index 0 is queryDate, then the last day of each
     * month back, so the last element is the earliest.
     */
    private static Date[] rangeDate(Date queryDate, int months) {
        // Length 12 for PREVIOUS_MONTHS 11.
        Date[] array = new Date[months + 1];
        array[0] = queryDate;
        for (int i = 0; i < months; i++) {
            // getLastDateOfAnyMonth with -(i+1) gives the month end i+1 months back, matching the
            // range used by getDateFilter.
            Date lastMonthDate = DateUtils.getLastDateOfAnyMonth(queryDate, -(i + 1));
            array[i + 1] = lastMonthDate;
        }
        return array;
    }

    /**
     * 1.正常情况下 起息日 <= 查询日 且 结清日期为空或 > 查询日
     * 2.一年数据 起息日 <= 查询日 且 结清日期为空或 > 最早日期
     *
     * @param queryDate  查询日期
     * @param rangeDates 时间范围（null的时候是取正常情况）
     */
    private static QFilter getDepositDateFilter(Date queryDate, Date[] rangeDates) {
        // Single date: interest started by the query date and not cleared by it.
        if (rangeDates == null) {
            QFilter dateFilter = new QFilter("intdate", "<=", queryDate);
            dateFilter.and(QFilter.of("(cleardate IS NULL OR cleardate > ?)", queryDate));
            return dateFilter;
        }
        // Interest still has to start by the query date, the latest of the range.
        QFilter dateFilter = new QFilter("intdate", "<=", queryDate);
        // The last element is the earliest range date, so any deposit active on at least one date
        // is loaded.
        dateFilter.and(QFilter.of("(cleardate IS NULL OR cleardate > ?)", rangeDates[rangeDates.length - 1]));
        return dateFilter;
    }

    /**
     * 获取存款支取单，条件：
     * 1.单据状态已审核
     * 2.交易渠道 = 线下 或 (交易渠道 = 线上 and 银企状态 = 交易成功) 或 到期续存
     * 3.支取日期 小于等于 查询日期
     */
    private static DataSet queryDepositRelease(String algoKey, Date queryDate, List<Long> orgIds) {
        // Only audited withdrawals are counted.
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // The same online, offline rule as deposits. Withdrawals that roll principal, or principal
        // and interest, into a new deposit also count.
        QFilter channelFilter = QFilter.of("((tradechannel = ? AND bebankstatus = ?) OR tradechannel = ? OR expireredeposit in('principalredeposit','principalintredeposit'))",
                "online", BeBillStatusEnum.TS.getValue(), "offline");
        filter.and(channelFilter);
        filter.and("org", "in", orgIds);
        // The cut-off is the normalized query date passed by getDeposit, also in the one-year
        // case; older dates are handled when the buckets are built.
        filter.and("redeemdate", "<=", queryDate);
        // finbillno is the deposit id used in the joins, and amount is the withdrawn principal.
        return QueryServiceHelper.queryDataSet(algoKey + "NoticeDepositRelease",
                "cim_release", "finbillno,amount,redeemdate", filter.toArray(), null);
    }

    /**
     * 获取理财认购数据，扣减截至各日期的赎回金额
     */
    public static DataSet getFinsubScribe(String algoKey,
                                          List<Long> orgIds,
                                          Date queryDate,
                                          Map<String, Object> paramMap,
                                          boolean includeLastYear) {
        // Subscriptions expose finaccountf7 as the account and planrevenue as interestrate.
        // buycopies, iopv and redeemway are kept for the redemption netting and dropped later by
        // the union projection.
        String sic
                = "id,redeemway,investvarieties.name productname,amount,cleardate,valuedate,planrevenue,iopv,buycopies,org company,org.name companyname, "
                + "currency,currency.number currencynumber,"
                + "finaccountf7.id accountbank, finaccountf7.name accountbankname, finaccountf7.acctproperty.id acctproperty,"
                + "finorginfo.finorgtype.type finorgtype,finorginfo bank, finorginfo.name bankname,"
                + "finorginfo.bank_cate.id bankcateid, finorginfo.bank_cate.name bankcatename, finorginfo.bank_cate.bankproperty bankcateproperty,"
                + "finorginfo.country.id country, finorginfo.country.name countryname,"
                + "case when finorginfo.country.twocountrycode = 'CN' then '1' else "
                + "case when finorginfo.country.threecountrycode = 'CHN' then '1' "
                + "else case when finorginfo.country = 0 or (TRIM(finorginfo.country.twocountrycode) = '' and TRIM(finorginfo.country.threecountrycode) = '') then '1' else '0' end end end isdomestic,"
                + "'0' as isoffset, finorginfo.org businessunit,'finance' fundtypevalue";
        // 明细
        sic = sic + ",billno detailbillno,finaccount bankaccountnumber,"
                + "finaccountf7.acctproperty.name as acctpropertyname,"
                + "'' as limitusage,currency.name currencyname,amount as depositamountoriginal,amount as depositamountrpt,"
                + "null as bizupdatedate,valuedate as startdate,expiredate as enddate,term as deadline,planrevenue as interestrate";

        // Audited subscriptions of these organizations, excluding those still being subscribed.
        QFilter filter = new QFilter("org.id", "in", orgIds)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("finservicestatus", "!=", "subscribe_ing");

        // Online subscriptions need bebankstatus TS. Offline ones and renewals count without that.
        QFilter channelFilter = QFilter.of("((tradechannel = ? AND bebankstatus = ?) OR tradechannel = ? OR isrenewal='1')",
                "online", BeBillStatusEnum.TS.getValue(), "offline");
        filter.and(channelFilter);

        // Dates for which finance rows are produced: always the query date, plus 11 month ends
        // when includeLastYear.
        List<Date> dateList = new ArrayList<>();
        // Normalized with getDataFormat(..., true) like the deposit date.
        queryDate = DateUtils.getDataFormat(queryDate, true);
        dateList.add(queryDate);
        if (includeLastYear) {
            Date[] dateRange = rangeDate(queryDate, PREVIOUS_MONTHS);
            dateList.addAll(Arrays.asList(Arrays.copyOfRange(dateRange, 1, dateRange.length)));
            // Ascending order, so index 0 is the earliest date and the last index is the query
            // date.
            dateList.sort(Date::compareTo);
        }
        // Value date no later than the latest date.
        QFilter dateFilter = new QFilter("valuedate", "<=", dateList.get(dateList.size() - 1));
        // Not cleared by the earliest date. Per-date activity is checked again in
        // getfinsubscribeAndredeemDataset.
        QFilter clearDateFilter = QFilter.isNull("cleardate").or(new QFilter("cleardate", ">", dateList.get(0)));
        filter.and(dateFilter).and(clearDateFilter);

        DataSet finsubscribeDs = QueryServiceHelper.queryDataSet(algoKey + "NoticeDeposit",
                "cim_finsubscribe", sic, filter.toArray(), null);

        // Two copies: one is read to collect ids, the other goes on to the per-date join.
        DataSet[] copyDs = DataSetHelper.copy(finsubscribeDs);
        finsubscribeDs = copyDs[0];

        // The subscription ids limit the redemption query.
        Set<Long> finsubscribeIds = InvestCommonHelper.getFieldValues(copyDs[1], "id", Long.class);

        // Redemptions up to the query date; earlier dates filter this set again in memory.
        DataSet redeemDs = queryRedeem(algoKey, finsubscribeIds, queryDate);
        // 按各日期计算扣减赎回后的金额
        redeemDs = getfinsubscribeAndredeemDataset(finsubscribeDs, redeemDs, dateList);

        // Applies the restricted-usage split on the subscription account's property.
        redeemDs = getLimitUsageAmount(redeemDs, "acctproperty");

        return redeemDs;
    }

    /**
     * For each date, takes the subscriptions active on it and the redemptions on or before it,
     * nets them, and adds the balance columns. All dates are then unioned.
     */
    private static DataSet getfinsubscribeAndredeemDataset(DataSet finsubscribeDataset, DataSet redeemDataset, List<Date> dateList) {
        DataSet result = null;
        for (Date queryDate : dateList) {
            // The map binds the dateParam name used inside the filter expressions.
            Map<String, Object> dateParam = Collections.singletonMap("dateParam", queryDate);
            // Same activity rule as deposits: valued on or before the date and not cleared by it.
            DataSet finsubscribeDs = finsubscribeDataset.filter("(cleardate IS NULL OR cleardate > dateParam) AND valuedate <= dateParam", dateParam);
            // Redemptions are cumulative up to each date.
            DataSet redeemDs = redeemDataset.filter("redeemdate <= dateParam", dateParam);
            DataSet joinResult = joinRedeem(finsubscribeDs, redeemDs, "amount");
            // 补充业务日期、余额等字段，利率取预期收益率
            String dateStr = "to_date('" + DateUtils.formatString(queryDate, "yyyy-MM-dd") + "', 'yy-MM-dd')";
            // bizdate is the date, realvalibalance the net amount and frate the planned revenue
            // rate. realrestrictedamt and valibalance are 0 until the usage split.
            joinResult = joinResult.addFields(new String[]{dateStr, "0", "' '", "0", "0", "amount", "planrevenue"},
                    new String[]{"bizdate", "lstbalance", "datasource", "realrestrictedamt", "valibalance",
                            "realvalibalance", "frate"});
            // Each new date is prepended to the running union.
            if (result != null) {
                result = joinResult.union(result);
            } else {
                result = joinResult;
            }
        }
        // null only for an empty date list, which getFinsubScribe never passes.
        return result;
    }

    /**
     * Audited redemptions of the given subscriptions.
     */
    private static DataSet queryRedeem(String algoKey, Set<Long> finsubscribeIds, Date queryDate) {
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        QFilter channelFilter = QFilter.of("((tradechannel = ? AND bebankstatus = ?) OR tradechannel = ? OR isrenewal='1' OR isrollcapital='1')",
                "online", BeBillStatusEnum.TS.getValue(), "offline");
        filter.and(channelFilter);
        filter.and("finbillno", "in", finsubscribeIds);
        // A null date means no date limit.
        if (queryDate != null) {
            filter.and("redeemdate", "<=", queryDate);
        }
        // redeemamount carries the amount only for amount redemptions. Copy redemptions contribute
        // through copies*iopv in joinRedeem.
        String sic = "finbillno,redeemdate,redeemway,copies,amount,realrevenue,case when redeemway='amount_redeem' then amount "
                + "when redeemway='copies_redeem' then 0.0 else 0.0 end redeemamount";
        return QueryServiceHelper.queryDataSet(algoKey + "redeem", "cim_redeem", sic, filter.toArray(), null);
    }

    /**
     * 按赎回方式扣减理财赎回金额
     */
    private static DataSet joinRedeem(DataSet finsubscribeDs, DataSet redeemDs, String amountName) {
        // Totals copies and redeemed amount per subscription.
        redeemDs = redeemDs.groupBy(new String[]{"finbillno"}).sum("copies").sum("redeemamount").finish();
        // The left join keeps subscriptions without redemptions, which get null sums.
        DataSet ds = finsubscribeDs.leftJoin(redeemDs).on("id", "finbillno")
                .select(finsubscribeDs.getRowMeta().getFieldNames(), new String[]{"copies", "redeemamount"})
                .finish();
        // Nulls become 0 so the arithmetic below never yields null.
        ds = ds.updateFields(new String[]{"iopv", "copies", "redeemamount"},
                new String[]{"case when iopv is null then 0.0 else iopv end",
                        "case when copies is null then 0.0 else copies end",
                        "case when redeemamount is null then 0.0 else redeemamount end"});
        // The subscription's own redeemway picks the rule. Copies: amount minus copies*iopv, for
        // example 10000 minus 2000 copies at 1.05 gives 7900. Amount: amount minus redeemed
        // amount. Any other way: amount unchanged.
        String amountExpr = String.format(
                "case when redeemway='copies_redeem' then %1$s-(copies*iopv)"
                        + " when redeemway='amount_redeem' then %1$s-redeemamount else %1$s end",
                amountName);
        // The helper columns are removed so the result keeps the subscription layout.
        return ds.updateField(amountName, amountExpr).removeFields(new String[]{"copies", "redeemamount"});
    }

    /**
     * Creates size empty builders on the same Algo and row meta, so their outputs can be unioned.
     */
    private static DataSetBuilder[] buildDataSetBuilders(int size, RowMeta rowMeta, Algo algo) {
        DataSetBuilder[] builders = new DataSetBuilder[size];
        for (int i = 0; i < size; i++) {
            builders[i] = algo.createDataSetBuilder(rowMeta);
        }
        return builders;
    }

    /**
     * The localized text already includes single quotes, so callers can use it directly as a
     * string-literal expression.
     */
    private static String getUsageLimite() {
        return ResManager.loadKDString("'受限'", "CashFundsDataHelper_0", "tmc-fbp-common");
    }

    /**
     * Label for unrestricted rows, quoted the same way as getUsageLimite.
     */
    private static String getNotUsageLimite() {
        return ResManager.loadKDString("'非受限'", "CashFundsDataHelper_1", "tmc-fbp-common");
    }

}
