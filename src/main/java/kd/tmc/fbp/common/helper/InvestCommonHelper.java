/*
 * Builds the investment trial-balance view by querying fixed deposits and fund subscriptions,
 * subtracting redemptions and releases, and unioning both sources into one DataSet with a shared
 * column list. When the request has no date list, only balance columns are produced. Otherwise
 * each holding is expanded into income rows: audited accrual or redemption entries flagged
 * isrealbenifit '1', plus one estimated row computed from the rate. calculateProfit then clips
 * these rows to each requested date range and adds day weight and average principal, and estimated
 * floating-rate deposit rows get a second pass that splits them by reference-rate sub-period. Id
 * sets are always read from copies because getFieldValues closes its input, and amounts are
 * converted to the request's base currency at the end when an org view is given.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.model.tda.invest.DepositRow;
import kd.tmc.fbp.common.model.tda.invest.InvestRequest;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 投资通用数据帮助类
 *
 */
public class InvestCommonHelper {

    /**
     * Columns kept when only balances are requested; both sources are selected with this same
     * array, so the union lines their columns up by position.
     */
    private static final String[] BALANCE_FIELD_NAMES = {"id", "amount", "frate", "investtype", "investtname", "company", "companyname", "currency",
            "currencynumber", "currencyname", "finorgtype", "bank", "bankname", "bankcatename", "bankcateid", "accountbank", "accountbankname",
            "acctproperty", "isoffset", "businessunit", "initialrate", "bizdate", "residueterm", "term", "billno", "intdate", "expiredate",
            "bankaccountnumber", "originalamount", "initialamount", "initialamountrpt"};
    /**
     * Columns for the full view: the balance columns, then bill type, the income columns, the
     * columns appended by calculateProfit and the domestic flag; every name must be present in the
     * results of both sources.
     */
    private static final String[] FIELD_NAMES = {"id", "amount", "frate", "investtype", "investtname", "company", "companyname", "currency",
            "currencynumber", "currencyname", "finorgtype", "bank", "bankname", "bankcatename", "bankcateid", "accountbank", "accountbankname",
            "acctproperty", "isoffset", "businessunit", "initialrate", "bizdate", "residueterm", "term", "billno", "intdate", "expiredate",
            "bankaccountnumber", "originalamount", "initialamount", "initialamountrpt", "billtype", "revenuesort", "principle", "startdate", "enddate",
            "days", "convertdays", "expectrate", "expectprofit", "realprofit", "datetype", "dayweight", "avgprinciple", "customtype",
            "querydays", "isdomestic"};
    /**
     * Income columns in a fixed order. They are used both as the columns taken from accrual
     * entries in the right joins and as the target names of the estimated rows, so real and
     * estimated rows share one layout for union.
     */
    private static final String[] BENEFIT_INFO_FIELD_ARRAY = {"revenuesort", "principle", "startdate", "enddate", "days", "convertdays",
            "expectrate", "expectprofit", "realprofit"};
    /**
     * Parallel by index to EXTRA_DATA_TYPES. calculateProfit appends these columns after the
     * source columns, and dealQueryDate fills them in exactly this order: range index, day weight,
     * average principal, range type, range day count.
     */
    private static final String[] EXTRA_FIELD_NAMES = {"datetype", "dayweight", "avgprinciple", "customtype", "querydays"};
    private static final DataType[] EXTRA_DATA_TYPES = {DataType.IntegerType, DataType.BigDecimalType, DataType.BigDecimalType,
            DataType.StringType, DataType.IntegerType};
    /**
     * Bill type literal written by the deposit query; only rows of this type are registered for
     * floating-rate splitting.
     */
    private static final String BILL_TYPE_DEPOSIT = "10";
    /**
     * Bill type given to funds redeemed by copies, which dealQueryDate treats apart from
     * amount-redeemed funds tagged '20'.
     */
    private static final String BILL_TYPE_COPIED_REDEEM = "30";
    /**
     * Column set to '1' on rows from audited accrual or redemption records and left '0' on
     * estimated rows; it decides between prorating recorded income and computing income from the
     * rate.
     */
    private static final String IS_REAL_BENEFIT = "isrealbenifit";
    private static final String IS_REAL_BENEFIT_YES = "1";
    /**
     * Rates are percentages, so the profit formulas divide or multiply by this.
     */
    private static final BigDecimal HUNDRED = new BigDecimal("100");
    /**
     * Quoted so that, used as an addFields expression, it yields the string literal expected as
     * the revenuesort of estimated rows.
     */
    private static final String EXPECTED = "'expected'";


    /**
     * 获取试算平衡表 所以视图 数据
     *
     * @param request 投资请求参数
     * @return 实体集数据
     */
    public static DataSet getAllViewData(InvestRequest request) {
        // Both sources are built from the same request; a null date list makes each of them return
        // right after the balance columns.
        DataSet depositDs = getDeposit(request);
        DataSet finsubScribeDs = getFinsubScribe(request);
        // A null date list means balances only; an empty list is not treated the same way.
        boolean isBalanceOnly = request.getDateList() == null;
        String[] selectProps = isBalanceOnly ? BALANCE_FIELD_NAMES : FIELD_NAMES;
        // Money columns converted to the base currency. The income and principal columns exist
        // only in the full view, so they are added only then.
        Set<String> tranFieldNames = new HashSet<>(16);
        tranFieldNames.add("amount");
        tranFieldNames.add("initialamountrpt");
        if(!isBalanceOnly) {
            tranFieldNames.add("principle");
            tranFieldNames.add("avgprinciple");
            tranFieldNames.add("expectprofit");
            tranFieldNames.add("realprofit");
        }
        // Selecting both sides with the same array gives them an identical column order, which the
        // union relies on.
        DataSet unionDs = depositDs.select(selectProps).union(finsubScribeDs.select(selectProps));
        // Without an org view, amounts stay in each row's own currency as given by its currency
        // column.
        if (EmptyUtil.isEmpty(request.getOrgViewId())) {
            return unionDs;
        }
        // Converts the listed columns from each row's currency column to the request's base
        // currency, using the query date.
        return AmountTransHelper.tranDataSetRate(unionDs, request.getOrgViewId(), request.getBaseCurrency(), "currency", tranFieldNames, request.getQueryDate());
    }

    /**
     * 投资基金
     *
     * @param request 投资请求参数
     * @return 基金列表
     */
    private static DataSet getFinsubScribe(InvestRequest request) {
        String algoKey = request.getAlgoKey();
        Date queryDate = request.getQueryDate();
        // Each element is read by calculateProfit as begin date, end date and range type, in that
        // order.
        List<Object[]> dateList = request.getDateList();
        QFilter filter = request.getFilter();

        boolean isBalanceOnly = dateList == null;
        // Fund rows are tagged billtype '20' and isrealbenifit '0'. isdomestic is '1' when the
        // institution's country has two-letter code CN or three-letter code CHN, when there is no
        // country (id 0), or when both codes are blank; otherwise it is '0'.
        String sic = "id,'20' billtype,'0' isrealbenifit,billno,finaccount bankaccountnumber,"
                + "redeemway,basis,investvarieties.investtype investtype,investvarieties.name investtname,"
                + "amount,cleardate,valuedate intdate,expiredate,endinstdate lastrevenuedate,planrevenue frate,"
                + "iopv,buycopies,surpluscopies,org company,org.name companyname, currency,currency.number currencynumber,"
                + "currency.name currencyname,finaccountf7.id accountbank, finaccountf7.name accountbankname, "
                + "finaccountf7.acctproperty.id acctproperty,finorginfo.finorgtype.type finorgtype,finorginfo bank, "
                + "finorginfo.name bankname, finorginfo.bank_cate.id bankcateid, finorginfo.bank_cate.name bankcatename, "
                + "finorginfo.country.id country, finorginfo.country.name countryname,"

                + "case when finorginfo.country.twocountrycode = 'CN' then '1' else "
                + "case when finorginfo.country.threecountrycode = 'CHN' then '1' else "
                + "case when finorginfo.country = 0 "
                + "or (TRIM(finorginfo.country.twocountrycode) = '' and TRIM(finorginfo.country.threecountrycode) = '') then '1' "
                + "else '0' end end end isdomestic,"

                + "'0' as isoffset, finorginfo.org businessunit";
        // amount is copied three times before any redemption is subtracted. initialamount and
        // initialamountrpt keep the subscribed amount, while amounttemp is later reduced by every
        // redemption regardless of date, giving the principal still earning income.
        sic += ",amount initialamount, amount initialamountrpt, amount amounttemp";
        // The algo key gets a suffix so this query's DataSet is distinguishable from the
        // redemption and deposit queries built from the same key.
        DataSet finsubscribeDs = QueryServiceHelper.queryDataSet(algoKey + "finsubscribe", "cim_finsubscribe", sic, filter.toArray(), null);
        // A copy is passed because getFieldValues closes the DataSet it iterates, and the original
        // is still needed below.
        Set<Long> finsubscribeIds = getFieldValues(finsubscribeDs.copy(), "id", Long.class);

        // Reduces amount by redemptions dated on or before the query date, giving the balance held
        // at that date.
        finsubscribeDs = handleRedeem(algoKey, finsubscribeDs, finsubscribeIds, queryDate, "amount");

        // 维护对象上需要显示的字段
        finsubscribeDs = finsubscribeDs.addFields(new String[]{"amount", "frate", "to_date('" + DateUtils.formatString(queryDate, "yyyy-MM-dd") + "', 'yy-MM-dd')"}, new String[]{"originalamount", "initialrate", "bizdate"});
        // Runs after bizdate is added; term and residue term compare the query date with the
        // expiry date.
        finsubscribeDs = addTerm(finsubscribeDs, queryDate);

        if (isBalanceOnly) {
            // 只查询余额时不需要收益信息，直接返回
            return finsubscribeDs;
        }


        // Rows are split by redemption method: the first result holds amount-redeemed funds and
        // the second holds funds redeemed by copies.
        DataSet[] dataSets = finsubscribeDs.splitByFilter(new String[]{"redeemway='amount_redeem'", "redeemway='copies_redeem'"}, false);
        DataSet amountRedeemDs = dataSets[0];
        Set<Long> amountRedeemIds = getFieldValues(amountRedeemDs.copy(), "id", Long.class);
        // With a null date, every redemption is subtracted from amounttemp, so the estimated
        // income row starts from the principal left after all known redemptions.
        amountRedeemDs = handleRedeem(algoKey, amountRedeemDs, amountRedeemIds, null, "amounttemp");
        DataSet allDs = amountRedeemBenefits(algoKey, amountRedeemDs, amountRedeemIds);

        DataSet copiesRedeemDs = dataSets[1];
        // Marking these rows '30' makes dealQueryDate drop their estimated rows when no rate
        // exists and end their redemption-income rows a day earlier.
        copiesRedeemDs = copiesRedeemDs.updateField("billtype", "'30'");
        Set<Long> copiesRedeemIds = getFieldValues(copiesRedeemDs.copy(), "id", Long.class);
        // Only redemptions up to the query date produce realized income rows here.
        DataSet redeemDs = queryRedeem(algoKey, copiesRedeemIds, queryDate);
        // One row per redemption. Principal is redeemed copies times the fund's iopv (nulls
        // already zeroed by handleRedeem), and the recorded redemption revenue becomes both
        // expected and realized profit.
        redeemDs = copiesRedeemDs.rightJoin(redeemDs).on("id", "finbillno").
                select(copiesRedeemDs.getRowMeta().getFieldNames(),
                        new String[]{"'redeem_revenue' revenuesort", "copies*iopv principle", "redeemdate startdate", "redeemdate enddate",
                                "0 days", "0 convertdays", "0.0 expectrate", "realrevenue expectprofit", "realrevenue realprofit"}).finish();
        // The income period is moved to start at the value date, so it runs from intdate to the
        // redemption date. Rows are flagged as real, and missing revenue becomes 0.0.
        redeemDs = redeemDs.updateFields(new String[]{"startdate", "isrealbenifit", "expectprofit", "realprofit"},
                new String[]{"intdate", "'1'", "case when expectprofit is null then 0.0 else expectprofit end",
                        "case when realprofit is null then 0.0 else realprofit end"});
        // Adds the estimated row for the copies still held: principal is surplus copies times iopv
        // from intdate to expiredate at frate, or 0.0 when frate is null.
        copiesRedeemDs = copiesRedeemDs.addFields(new String[]{EXPECTED, "surpluscopies*iopv", "intdate", "expiredate",
                "0", "0", "case when frate is not null then frate else 0.0 end", "0.0", "0.0"}, BENEFIT_INFO_FIELD_ARRAY);
        // All three sets were built from the same header columns plus BENEFIT_INFO_FIELD_ARRAY,
        // which gives them the same layout the union needs.
        allDs = allDs.union(new DataSet[]{redeemDs, copiesRedeemDs});

        // 收益数据需要转换为查询日期序列的明细记录
        return calculateProfit(allDs, dateList, false, null);
    }

    /**
     * 处理投资 赎回
     *
     * @param algoKey         AlgoKey
     * @param finsubscribeDs  基金
     * @param finsubscribeIds 基金Id
     * @param queryDate       查询日期
     * @param amountName      字段名称
     * @return 实体集数据
     */
    private static DataSet handleRedeem(String algoKey, DataSet finsubscribeDs, Set<Long> finsubscribeIds, Date queryDate, String amountName) {
        // Redemptions are summed per fund so the left join keeps one row per fund; without
        // grouping, a fund with several redemptions would appear several times.
        DataSet redeemDs = queryRedeem(algoKey, finsubscribeIds, queryDate);
        redeemDs = redeemDs.groupBy(new String[]{"finbillno"}).sum("copies").sum("redeemamount").finish();
        DataSet ds = finsubscribeDs.leftJoin(redeemDs).on("id", "finbillno").
                select(finsubscribeDs.getRowMeta().getFieldNames(), new String[]{"copies", "redeemamount"}).finish();
        // Funds without redemptions get nulls from the left join; zeroing them keeps the
        // subtraction below from yielding null.
        ds = ds.updateFields(new String[]{"iopv", "copies", "redeemamount"},
                new String[]{"case when iopv is null then 0.0 else iopv end",
                        "case when copies is null then 0.0 else copies end",
                        "case when redeemamount is null then 0.0 else redeemamount end"});

        // Uses the fund's own redeemway: by copies it subtracts copies times iopv, by amount it
        // subtracts the redeemed amount, and any other way leaves the value unchanged. E.g. 1000
        // with 100 copies redeemed at iopv 1.2 becomes 880; 1000 with redemptions of 200 and 300
        // becomes 500.
        String amountExpr = String.format("case when redeemway='copies_redeem' then %1$s-(copies*iopv) when redeemway='amount_redeem' then %1$s-redeemamount else %1$s end", amountName);
        // The helper columns are dropped, so the result has exactly the input's columns.
        return ds.updateField(amountName, amountExpr).removeFields("copies", "redeemamount");
    }

    /**
     * 查询投资 赎回
     *
     * @param algoKey         AlgoKey
     * @param finsubscribeIds 基金Id
     * @param queryDate       查询日期
     * @return 实体集数据
     */
    private static DataSet queryRedeem(String algoKey, Set<Long> finsubscribeIds, Date queryDate) {
        // Only audited redemptions count, and among them online ones with bank status TS, offline
        // ones, and those marked as renewal or roll capital.
        QFilter filter = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        QFilter channelFilter = QFilter.of("((tradechannel = ? AND bebankstatus = ?) OR tradechannel = ? OR isrenewal='1' OR isrollcapital='1')",
                "online", BeBillStatusEnum.TS.getValue(), "offline");
        filter.and(channelFilter);
        filter.and("finbillno", QCP.in, finsubscribeIds);
        // A null date takes every redemption; a date keeps only those on or before it.
        if (queryDate != null) {
            filter.and("redeemdate", "<=", queryDate);
        }
        // redeemamount equals the redeemed amount only for amount redemptions and is 0.0
        // otherwise, so summing it never mixes in copy redemptions.
        String sic = "finbillno,redeemdate,redeemway,copies,amount,realrevenue,"
                + "case when redeemway='amount_redeem' then amount when redeemway='copies_redeem' then 0.0 else 0.0 end redeemamount";
        return QueryServiceHelper.queryDataSet(algoKey + "redeem", "cim_redeem", sic, filter.toArray(), null);
    }

    /**
     * 按金额赎回的投资 查找 收益
     *
     * @param algoKey    AlgoKey
     * @param finsubscribeDs 基金
     * @param ids        基金Id
     * @return 实体集数据
     */
    private static DataSet amountRedeemBenefits(String algoKey, DataSet finsubscribeDs, Set<Long> ids) {
        // Selects audited revenue bills with data source revenue for the given funds, one row per
        // entry.
        QFilter filter = new QFilter("finbillno", QCP.in, ids);
        filter.and("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        filter.and("datasource", QCP.equals, "revenue");
        String props = "id benefitid, finbillno sourcebillid,amount realsumprofit,revenuesort," +
                "entrys.erevenueamount realprofit,entrys.startdate startdate,entrys.enddate enddate," +
                "entrys.days days,entrys.finamount principle,entrys.eplanrevenue expectrate," +
                "entrys.convertdays convertdays,entrys.erevenueamount expectprofit";
        // Sorted by fund and entry end date, so each fund's entries come in period order.
        DataSet benefitsDs = QueryServiceHelper.queryDataSet(algoKey, "cim_revenue",
                props, filter.toArray(), "finbillno,entrys.enddate");
        // Each entry's expected profit is rescaled to its share of the bill's recorded total
        // before joining.
        benefitsDs = fixExpectProfit(benefitsDs);

        // 表头与收益分录右关联
        DataSet realDs = finsubscribeDs.rightJoin(benefitsDs).on("id", "sourcebillid").
                select(finsubscribeDs.getRowMeta().getFieldNames(), BENEFIT_INFO_FIELD_ARRAY).finish();
        // Every joined entry carries the header columns and its own income period; flagging it
        // real makes dealQueryDate prorate its profit instead of computing it from the rate.
        realDs = realDs.updateField(IS_REAL_BENEFIT, "'1'");

        // 补齐按预计收益计算的基金数据
        finsubscribeDs = finsubscribeDs.addFields(new String[]{EXPECTED, "amounttemp",
                "case when lastrevenuedate is not null then lastrevenuedate else intdate end",
                "expiredate", "0", "0", "case when frate is not null then frate else 0.0 end",
                "0.0", "0.0"}, BENEFIT_INFO_FIELD_ARRAY);
        // Each fund thus contributes its real entries plus one estimated row from amounttemp,
        // starting at the last revenue date (or the value date when there is none) and running to
        // expiry.
        return realDs.union(finsubscribeDs);
    }

    /**
     * 投资定期存款
     *
     * @param request 投资请求参数
     * @return 存款列表
     */
    private static DataSet getDeposit(InvestRequest request) {
        String algoKey = request.getAlgoKey();
        Date queryDate = request.getQueryDate();
        List<Object[]> dateList = request.getDateList();
        // Deposits use their own filter from the request, not the one used for funds.
        QFilter filter = request.getDepositFilter();

        boolean isBalanceOnly = dateList == null;
        // Deposit rows are tagged billtype '10' and isrealbenifit '0' and also carry interest
        // type, reference rate, sign and float point for floating-rate handling; isdomestic
        // follows the same rule as for funds.
        String sic = "id,'10' billtype,'0' isrealbenifit,billno,finaccount bankaccountnumber," +
                "investvarieties.investtype investtype,investvarieties.name investtname,interesttype," +
                "referencerate,ratesign,ratefloatpoint,amount,interestrate frate, intdate,cleardate,expiredate,lastrevenuedate," +
                "org company,org.name companyname, currency,currency.number currencynumber,currency.name currencyname," +

                "case when finorginfo.country.twocountrycode = 'CN' then '1' else "
                + "case when finorginfo.country.threecountrycode = 'CHN' then '1' else "
                + "case when finorginfo.country = 0 "
                + "or (TRIM(finorginfo.country.twocountrycode) = '' and TRIM(finorginfo.country.threecountrycode) = '') then '1' "
                + "else '0' end end end isdomestic,"

                + "settleaccount.id accountbank, settleaccount.name accountbankname, "
                + "settleaccount.acctproperty.id acctproperty,finorginfo.finorgtype.type finorgtype,finorginfo bank," +
                "finorginfo.name bankname, finorginfo.bank_cate.name bankcatename,finorginfo.bank_cate.id bankcateid," +
                "'0' as isoffset, finorginfo.org businessunit";
        // As for funds: initialamount and initialamountrpt keep the original amount, and
        // amounttemp is later reduced by all releases.
        sic += ",amount initialamount, amount initialamountrpt, amount amounttemp";
        DataSet depositDs = QueryServiceHelper.queryDataSet(algoKey + "Deposit", "cim_deposit", sic, filter.toArray(), null);
        // Ids come from a copy, as getFieldValues closes its input.
        Set<Long> depositIds = getFinBillNos(depositDs);
        // Releases on or before the query date reduce amount to the balance at that date.
        depositDs = handleDepositRelease(algoKey, depositDs, depositIds, queryDate, "amount");

        // 维护对象上需要显示的字段
        depositDs = depositDs.addFields(new String[]{"amount", "frate", "to_date('" + DateUtils.formatString(queryDate, "yyyy-MM-dd") + "', 'yy-MM-dd')"}, new String[]{"originalamount", "initialrate", "bizdate"});
        // Reference rate ids are gathered from a copy, and the floating rate is then applied as of
        // the query date; the same ids are reused by calculateProfit.
        Set<Long> referRateIds = FloatRateHelper.getReferRateIds(depositDs.copy());
        depositDs = FloatRateHelper.updateFloatRate(depositDs, referRateIds, queryDate);
        // Term and residue term are added after rates, measured from intdate and the query date to
        // expiry.
        depositDs = addTerm(depositDs, queryDate);

        if (isBalanceOnly) {
            // 只查询余额时不需要收益信息，直接返回
            return depositDs;
        }


        // All releases, whatever their date, reduce amounttemp, the principal of the estimated
        // income row.
        depositDs = handleDepositRelease(algoKey, depositDs, depositIds, null, "amounttemp");
        // Joins audited accrual entries and adds one estimated row per deposit; calculateProfit is
        // then told to split floating-rate deposits.
        DataSet allDs = depositBenefits(algoKey, depositDs, depositIds);
        // 收益数据需要转换为查询日期序列的明细记录
        return calculateProfit(allDs, dateList, true, referRateIds);
    }

    /**
     * 存款 减去 通知存款赎回金额，作业期初金额、期末金额
     *
     * @param algoKey   AlgoKey
     * @param depositDs 存款
     * @param depositIds     存款Id
     * @param queryDate 查询日期
     * @param amountName 金额字段
     * @return 实体集数据
     */
    private static DataSet handleDepositRelease(String algoKey, DataSet depositDs, Set<Long> depositIds, Date queryDate, String amountName) {
        // Releases arrive already summed per deposit, so the left join keeps one row per deposit.
        DataSet releaseDs = queryDepositRelease(algoKey, depositIds, queryDate);
        depositDs = depositDs.leftJoin(releaseDs).on("id", "finbillno").
                select(depositDs.getRowMeta().getFieldNames(), new String[]{"ramount"}).finish();

        // Deposits with no release keep their amount; e.g. 1000 with releases of 100 and 200
        // becomes 700.
        return depositDs.updateField(amountName,
                String.format("case when ramount is null then %1$s else %1$s-ramount end", amountName)).
                removeFields("ramount");
    }

    /**
     * 查询 通知存款赎回金额
     *
     * @param algoKey   AlgoKey
     * @param depositIds     存款Id
     * @param queryDate 查询日期
     * @return 实体集数据
     */
    private static DataSet queryDepositRelease(String algoKey, Set<Long> depositIds, Date queryDate) {
        // Counts audited releases that are online with bank status TS, offline, or redeposits of
        // principal or of principal with interest.
        QFilter filter = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        QFilter channelFilter = QFilter.of("((tradechannel = ? AND bebankstatus = ?) OR tradechannel = ? OR expireredeposit in('principalredeposit','principalintredeposit'))",
                "online", BeBillStatusEnum.TS.getValue(), "offline");
        filter.and(channelFilter);
        filter.and("finbillno", QCP.in, depositIds);
        if (queryDate != null) {
            filter.and("redeemdate", "<=", queryDate);
        }
        String sic = "finbillno,amount ramount,redeemdate";
        // Only the release amount and date are read, since the result is reduced to one sum per
        // deposit.
        DataSet releaseDs = QueryServiceHelper.queryDataSet(algoKey + "NoticeDepositRelease", "cim_release", sic, filter.toArray(), null);
        // Summed so each deposit yields at most one row for the join.
        return releaseDs.groupBy(new String[]{"finbillno"}).sum("ramount").finish();
    }

    /**
     * 收益计提单收益计划
     *
     * @param algoKey   AlgoKey
     * @param depositDs 存款
     * @param depositIds     存款Id
     * @return 实体集数据
     */
    private static DataSet depositBenefits(String algoKey, DataSet depositDs, Set<Long> depositIds) {
        // Accrual bills are matched by their source bill id, and only audited ones count.
        QFilter filter = new QFilter("sourcebillid", QCP.in, depositIds);
        filter.and("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        String props = "id benefitid, sourcebillid,actpreinstamt realsumprofit,revenuesort," +
                "entrys.instprincipalamt principle,entrys.inststartdate startdate,entrys.instenddate enddate,entrys.instdays days," +
                "entrys.ratetrandays convertdays,entrys.rate expectrate,entrys.instamt expectprofit,entrys.instamt realprofit";
        // Sorted by deposit and entry end date, so entries come in period order.
        DataSet benefitsDs = QueryServiceHelper.queryDataSet(algoKey, "cim_dptrevenue", props, filter.toArray(),
                "sourcebillid,entrys.instenddate");
        // Rescales each entry's expected profit to its share of the bill's recorded total.
        benefitsDs = fixExpectProfit(benefitsDs);

        // 表头与收益分录右关联
        DataSet realDs = depositDs.rightJoin(benefitsDs).on("id", "sourcebillid").
                select(depositDs.getRowMeta().getFieldNames(), BENEFIT_INFO_FIELD_ARRAY).finish();
        // Real entries are prorated by dealQueryDate and are never split by floating rate.
        realDs = realDs.updateField(IS_REAL_BENEFIT, "'1'");

        // 补齐按预计收益计算的存款数据
        depositDs = depositDs.addFields(new String[]{EXPECTED, "amounttemp",
                "case when lastrevenuedate is not null then lastrevenuedate else intdate end",
                "expiredate", "0", "0", "case when frate is not null then frate else 0.0 end",
                "0.0", "0.0"}, BENEFIT_INFO_FIELD_ARRAY);
        // Each deposit contributes its real entries plus one estimated row from amounttemp,
        // starting at the last revenue date or the value date.
        return realDs.union(depositDs);
    }

    /**
     * Scales each entry's expected profit so that the entries of one bill add up to the bill's
     * recorded total (realsumprofit) while keeping their proportions. E.g. entries of 30 and 70
     * with a total of 120 become 36 and 84. When a bill's entries sum to null or zero they are
     * kept as they are; when its total is null they become 0.0.
     */
    private static DataSet fixExpectProfit(DataSet ds) {
        DataSet daysRateDs = ds.groupBy(new String[]{"benefitid"}).sum("expectprofit", "days_rate_sum").finish();
        ds = ds.leftJoin(daysRateDs).on("benefitid", "benefitid").select(ds.getRowMeta().getFieldNames(), new String[]{"days_rate_sum"}).finish();
        return ds.updateField("expectprofit", "case when days_rate_sum is null or days_rate_sum=0 then expectprofit when realsumprofit is null then 0.0 else realsumprofit*(expectprofit/days_rate_sum) end");
    }

    /**
     * 修改为 实际的期初收益
     * 按照试算日期分割 收益数据拷贝
     *
     * @param ds                 收益表数据集
     * @param dateList           日期区间列表
     * @param handleFloatRate    是否处理浮动利率
     * @param referRateIds       参考利率Ids
     * @return 实体集数据
     */
    private static DataSet calculateProfit(DataSet ds, List<Object[]> dateList, boolean handleFloatRate, Set<Long> referRateIds) {

        // The output layout is the input's columns followed by EXTRA_FIELD_NAMES, with types
        // copied likewise; both passes share this meta.
        DataType[] dataTypes = ds.getRowMeta().getDataTypes();
        String[] fieldNames = ds.getRowMeta().getFieldNames();
        String[] newFieldNames = new String[fieldNames.length + EXTRA_FIELD_NAMES.length];
        DataType[] newDataTypes = new DataType[dataTypes.length + EXTRA_DATA_TYPES.length];
        System.arraycopy(fieldNames, 0, newFieldNames, 0, fieldNames.length);
        System.arraycopy(EXTRA_FIELD_NAMES, 0, newFieldNames, fieldNames.length, EXTRA_FIELD_NAMES.length);
        System.arraycopy(dataTypes, 0, newDataTypes, 0, dataTypes.length);
        System.arraycopy(EXTRA_DATA_TYPES, 0, newDataTypes, dataTypes.length, EXTRA_DATA_TYPES.length);
        RowMeta builderMeta = RowMetaFactory.createRowMeta(newFieldNames, newDataTypes);
        DataSetBuilder builder = Algo.create("InvestDataHelper.calculateProfit").createDataSetBuilder(builderMeta);
        Map<Long, Map<Date, String>> allReferRateDataMap = null;
        Map<String, DepositRow> depositRowMap = null;
        if (handleFloatRate) {
            // Reference rates are loaded up to the end date of the last range in the list, so with
            // floating rates the list must be non-empty.
            Date queryEndDate = (Date) dateList.get(dateList.size() - 1)[1];
            // 列出 所有日期 对应的 参考利率
            allReferRateDataMap = FloatRateHelper.getReferRateDataMap(referRateIds, queryEndDate);
            // Filled during the first pass with estimated floating-rate deposit rows, keyed for
            // lookup in the second pass.
            depositRowMap = new HashMap<>(1024);
        }

        // Each source row yields one output row per date range its period overlaps, or none.
        for (Row row : ds) {
            dealQueryDate(dateList, fieldNames, builder, row, allReferRateDataMap, depositRowMap);
        }
        // Pass-one rows carry clipped periods and the extra columns, which the second pass reads
        // back.
        DataSet buildDs = builder.build();

        // Fund data needs no second pass.
        if (!handleFloatRate) {
            return buildDs;
        }

        // 第2次遍历 按照利率不同，分隔为多条数据
        builder = Algo.create("InvestDataHelper.calculateProfit2").createDataSetBuilder(builderMeta);
        // Second pass: rows found in depositRowMap become one row per rate sub-period, and the
        // rest are copied unchanged.
        for (Row row : buildDs) {
            splitOnFloatRate(newFieldNames, builder, row, depositRowMap);
        }

        return builder.build();
    }

    /**
     * Expands one income row into one output row per overlapping date range: it clips the period,
     * computes day counts, profit and weights, and registers estimated floating-rate deposit rows
     * for pass two.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void dealQueryDate(List<Object[]> dateList, String[] fieldNames, DataSetBuilder builder,
                                      Row row, Map<Long, Map<Date, String>> allReferRateDataMap, Map<String, DepositRow> depositRowMap) {
        BigDecimal principle = row.getBigDecimal("principle");
        // Rows that EmptyUtil reports as having no principal yield nothing.
        if (EmptyUtil.isEmpty(principle)) {
            // 本金为空的数据不参与计算
            return;
        }
        String billType = row.getString("billtype");
        String isRealBenefit = row.getString(IS_REAL_BENEFIT);
        BigDecimal expectRate = row.getBigDecimal("expectrate");
        // Estimated rows of copies-redeemed funds without a rate have nothing to estimate and are
        // dropped; their real redemption rows still pass.
        if (BILL_TYPE_COPIED_REDEEM.equals(billType) && (!IS_REAL_BENEFIT_YES.equals(isRealBenefit)) &&
                EmptyUtil.isEmpty(expectRate)) {
            // 没有预计利率的份额赎回预计收益数据跳过
            return;
        }
        for (int i = 0; i < dateList.size(); i++) {
            // A range without a type in position 2 stops this row entirely, including any later
            // ranges.
            if (dateList.get(i).length < 3) {
                return;
            }
            Date queryBeginDate = (Date) dateList.get(i)[0];
            Date queryEndDate = (Date) dateList.get(i)[1];
            // Bounds are re-read for each range because the adjustments below only apply to the
            // current range.
            Date beginDate = (Date) row.get("startdate");
            Date endDate = (Date) row.get("enddate");
            // Redemption income rows end on the redemption date; moving the end back one day keeps
            // that day out of the income period.
            if (BILL_TYPE_COPIED_REDEEM.equals(billType) && IS_REAL_BENEFIT_YES.equals(isRealBenefit) && endDate != null) {
                endDate = DateUtils.getNextDay(endDate, -1);
            }
            // Missing period bounds are treated as open, so they match the range at that end.
            if (beginDate == null) {
                beginDate = queryBeginDate;
            }
            if (endDate == null) {
                endDate = queryEndDate;
            }

            // 生效日期<=期末日期 且 到期日期 >= 期初日期 的数据参与计算
            boolean isIntersect = beginDate.compareTo(queryEndDate) <= 0 && endDate.compareTo(queryBeginDate) >= 0;
            // The overlap test is inclusive, so a period ending on the range's first day still
            // counts.
            if (isIntersect) {
                List<Object> appendRow = new ArrayList<>(fieldNames.length + EXTRA_FIELD_NAMES.length);
                // 计算 交集 两个时间区间的日期交集
                Date lastBeginDate = beginDate.compareTo(queryBeginDate) >= 0 ? beginDate : queryBeginDate;
                // The clipped period takes the later start and the earlier end; e.g. a period over
                // days 10 to 90 against a range over days 30 to 60 gives days 30 to 60.
                Date lastEndDate = endDate.compareTo(queryEndDate) <= 0 ? endDate : queryEndDate;
                // 转换实际的期初天数
                int realDays = DateUtils.getDiffDays(lastBeginDate, lastEndDate);
                // Length of the whole requested range, stored as querydays and used as the weight
                // denominator in both passes; it must be nonzero for the divisions.
                int queryDays = DateUtils.getDiffDays(queryBeginDate, queryEndDate);
                // Day weight is the share of the range that the period covers, to 8 decimals; e.g.
                // 15 of 30 days gives 0.5.
                BigDecimal dayWeight = new BigDecimal(realDays).divide(new BigDecimal(queryDays), 8, RoundingMode.HALF_UP);
                // 转固定基础天数
                Integer convertDays = row.getInteger("convertdays");
                // Without a day-count basis on the row, one is taken from the row's basis
                // convention for the year of the clipped end.
                if (EmptyUtil.isEmpty(convertDays)) {
                    convertDays = getBasisDays(row, lastEndDate);
                }
                // 周期日历天数(天数)
                BigDecimal days = new BigDecimal(row.getString("days"));
                // An empty period length falls back to the days between the unclipped start and
                // end.
                if (EmptyUtil.isEmpty(days)) {
                    days = new BigDecimal(DateUtils.getDiffDays(beginDate, endDate));
                }
                BigDecimal expectProfit = row.getBigDecimal("expectprofit");
                // Recorded income is prorated by covered days; e.g. 90 over a 90-day period with
                // 30 days in range gives 30.
                if (IS_REAL_BENEFIT_YES.equals(isRealBenefit)) {
                    // 部分期初，收益要计算比例
                    expectProfit = EmptyUtil.isEmpty(expectProfit) ? BigDecimal.ZERO :
                            expectProfit.multiply(new BigDecimal(realDays)).divide(days, 8, RoundingMode.HALF_UP);
                }
                for (int j = 0; j < fieldNames.length; j++) {
                    String fieldName = fieldNames[j];
                    if (IS_REAL_BENEFIT_YES.equals(isRealBenefit) && "expectprofit".equals(fieldName)) {
                        appendRow.add(expectProfit);
                    } else if (IS_REAL_BENEFIT_YES.equals(isRealBenefit) && "expectrate".equals(fieldName)) {
                        // 部分期初，日利率要反算
                        boolean isEmpty = EmptyUtil.isEmpty(expectProfit);
                        // The rate is derived back from the prorated profit as a percentage:
                        // profit × 100 × basis ÷ principal ÷ days. E.g. 30 × 100 × 360 ÷ 10000 ÷
                        // 30 = 3.6.
                        appendRow.add(isEmpty ? BigDecimal.ZERO : expectProfit.multiply(HUNDRED)
                                .multiply(new BigDecimal(convertDays)).divide(principle, 8, RoundingMode.HALF_UP)
                                .divide(new BigDecimal(realDays), 8, RoundingMode.HALF_UP));
                    } else if (!IS_REAL_BENEFIT_YES.equals(isRealBenefit) && "expectprofit".equals(fieldName)) {
                        boolean isEmpty = EmptyUtil.isEmpty(expectRate);
                        // Estimated income is principal × rate × days ÷ basis ÷ 100, e.g. 10000 ×
                        // 3.6 × 30 ÷ 360 ÷ 100 = 30; any stored expectprofit on estimated rows is
                        // ignored.
                        appendRow.add(isEmpty ? BigDecimal.ZERO : principle.multiply(expectRate).multiply(new BigDecimal(realDays))
                                .divide(new BigDecimal(convertDays), 8, RoundingMode.HALF_UP).divide(HUNDRED, 8, RoundingMode.HALF_UP));
                    } else if ("startdate".equals(fieldName)) {
                        appendRow.add(lastBeginDate);
                    } else if ("enddate".equals(fieldName)) {
                        appendRow.add(lastEndDate);
                    } else if ("days".equals(fieldName)) {
                        // days is overwritten with the covered days, so later readers see the
                        // clipped length, not the period's own.
                        appendRow.add(realDays);
                    } else if ("convertdays".equals(fieldName)) {
                        appendRow.add(convertDays);
                    } else {
                        appendRow.add(row.get(fieldName));
                    }
                }
                // The five extra values follow in EXTRA_FIELD_NAMES order; datetype holds the
                // index of the date range.
                appendRow.add(i);
                appendRow.add(dayWeight);
                // Average principal is principal weighted by the covered share, e.g. 10000 × 0.5 =
                // 5000.
                appendRow.add(principle.multiply(dayWeight));
                // The range type travels with the row and is part of the key used to find it again
                // in pass two.
                String customType = (String) dateList.get(i)[2];
                appendRow.add(customType);
                appendRow.add(queryDays);
                builder.append(appendRow.toArray());

                // Only deposit rows can hold floating rates; fund rows never reach
                // buildDepositRowMap.
                if (BILL_TYPE_DEPOSIT.equals(billType)) {
                    // 定期存款固定天数 数据打成包，第2次遍历时，取利率使用
                    buildDepositRowMap(row, lastBeginDate, lastEndDate, customType, allReferRateDataMap, depositRowMap);
                }
            }
        }
    }

    /**
     * Records an estimated floating-rate deposit row with its clipped period and range type, when
     * rate data exists for its reference rate, so pass two can split it. allReferRateDataMap is
     * non-null here, because deposit rows only reach this with floating-rate handling on. A later
     * row with the same key replaces an earlier one.
     */
    private static void buildDepositRowMap(Row row, Date lastBeginDate, Date lastEndDate, String customType, Map<Long, Map<Date, String>> allReferRateDataMap, Map<String, DepositRow> depositRowMap) {
        // Real accrual rows keep their recorded rate and are not split.
        if (IS_REAL_BENEFIT_YES.equals(row.getString(IS_REAL_BENEFIT))) {
            return;
        }
        String interestType = row.getString("interesttype");
        Long referenceRateId = row.getLong("referencerate");
        if ("float".equals(interestType) && referenceRateId != null) {
            Map<Date, String> referRateDataMap = allReferRateDataMap.get(referenceRateId);
            // A reference rate with no loaded rate data leaves the row unsplit.
            if (!EmptyUtil.isEmpty(referRateDataMap)) {
                DepositRow depositRow = new DepositRow(row, lastBeginDate, lastEndDate, customType, referRateDataMap);
                depositRowMap.put(depositRow.key(), depositRow);
            }
        }
    }

    /**
     * Replaces one pass-one row with one row per rate sub-period from its DepositRow, recomputing
     * days, rate, profit, day weight and average principal; every other column, including datetype
     * and querydays, is copied.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void splitOnFloatRate(String[] newFieldNames, DataSetBuilder builder, Row row, Map<String, DepositRow> depositRowMap) {
        if (IS_REAL_BENEFIT_YES.equals(row.getString(IS_REAL_BENEFIT))) {
            appendRow(newFieldNames, builder, row);
            return;
        }
        // Looked up by id, range type and the clipped start written in pass one, the same values
        // that were handed to DepositRow when it was stored.
        String key = DepositRow.generateKey(row.getLong("id"), row.getString("customtype"), row.getDate("startdate"));
        DepositRow depositRow = depositRowMap.get(key);
        // Rows without a registered DepositRow pass through as they are.
        if (depositRow == null) {
            appendRow(newFieldNames, builder, row);
            return;
        }
        BigDecimal principle = row.getBigDecimal("principle");
        int convertDays = row.getInteger("convertdays");
        // querydays is the whole range length from pass one, so each sub-period is weighted
        // against the full range; e.g. 10 of 30 days gives 0.3333333333.
        BigDecimal queryDays = row.getBigDecimal("querydays");
        List<Object[]> dateList = depositRow.getDateList();
        for (int i = 0; i < dateList.size(); i++) {
            Object[] dateArray = dateList.get(i);
            // Sub-periods without a rate in position 2 are skipped and produce no row.
            if (dateArray.length < 3) {
                continue;
            }
            List<Object> appendRow = new ArrayList<>(newFieldNames.length);
            Date startDate = (Date) dateArray[0];
            Date endDate = (Date) dateArray[1];
            BigDecimal expectRate = (BigDecimal) dateArray[2];
            int realDays = DateUtils.getDiffDays(startDate, endDate);
            // Scale 10 here, against 8 in pass one.
            BigDecimal newDayWeight = new BigDecimal(realDays).divide(queryDays, 10, RoundingMode.HALF_UP);
            for (int j = 0; j < newFieldNames.length; j++) {
                String fieldName = newFieldNames[j];
                if ("startdate".equals(fieldName)) {
                    appendRow.add(startDate);
                } else if ("enddate".equals(fieldName)) {
                    appendRow.add(endDate);
                } else if ("expectrate".equals(fieldName)) {
                    appendRow.add(dateArray[2]);
                } else if ("days".equals(fieldName)) {
                    appendRow.add(realDays);
                } else if ("expectprofit".equals(fieldName)) {
                    boolean isEmpty = EmptyUtil.isEmpty(expectRate);
                    // Same formula as pass one but rounded to 4 decimals; e.g. 10000 × 3 × 10 ÷
                    // 360 ÷ 100 gives 8.3333.
                    appendRow
                            .add(isEmpty ? BigDecimal.ZERO : principle.multiply(expectRate).multiply(new BigDecimal(realDays))
                                    .divide(new BigDecimal(convertDays), 4, RoundingMode.HALF_UP).divide(HUNDRED, 4, RoundingMode.HALF_UP));
                } else if ("dayweight".equals(fieldName)) {
                    appendRow.add(newDayWeight);
                } else if ("avgprinciple".equals(fieldName)) {
                    // Average principal is recomputed with the sub-period weight, so the split
                    // rows share the original weight.
                    appendRow.add(principle.multiply(newDayWeight));
                } else {
                    appendRow.add(row.get(fieldName));
                }
            }
            builder.append(appendRow.toArray());
        }
    }

    /**
     * Copies a row unchanged, in the builder's column order.
     */
    private static void appendRow(String[] newFieldNames, DataSetBuilder builder, Row row) {
        Object[] appendRow = new Object[newFieldNames.length];
        for (int i = 0; i < newFieldNames.length; i++) {
            appendRow[i] = row.get(newFieldNames[i]);
        }
        builder.append(appendRow);
    }


    /**
     * 获取 单据Id 集合
     *
     * @param depositDs 存款
     * @return 单据Id 集合
     */
    private static Set<Long> getFinBillNos(DataSet depositDs) {
        // Reads ids from a copy so the caller's DataSet stays open.
        return getFieldValues(depositDs.copy(), "id", Long.class);
    }

    /**
     * 根据基金、存款获取 基础天数
     *
     * @param row 基金、存款 数据
     * @param bizDate 计算年份所用日期
     * @return 基础天数（天）
     */
    private static int getBasisDays(Row row, Date bizDate) {
        // Any failure, as well as an unknown basis, falls back to 365 days.
        try {
            String basis = row.getString("basis");
            BasisEnum basisEnum = BasisEnum.getEnum(basis);
            if (basisEnum == null) {
                return 365;
            }
            int year = DateUtils.getYear(bizDate);
            // The day count is resolved for the given year under the row's basis convention.
            return TermHelper.getBasis_YearDay(year, basisEnum);
        } catch (Exception e) {
            return 365;
        }
    }

    /**
     * 增加期限、剩余期限字段，按到期日与查询日期计算
     *
     * @param ds        DataSet
     * @param queryDate 查询日期
     * @return 实体集数据
     */
    private static DataSet addTerm(DataSet ds, Date queryDate) {
        // Placeholder columns are added first, so the row meta already contains term and
        // residueterm and map only has to fill them by name.
        ds = ds.addFields(new String[]{"''", "''"}, new String[]{"residueterm", "term"});
        RowMeta rowMetas = ds.getRowMeta();
        ds = ds.map(new MapFunction() {
            @Override
            public RowMeta getResultRowMeta() {
                return rowMetas;
            }

            @Override
            public Object[] map(Row row) {
                Date expireDate = row.getDate("expiredate");
                String term;
                String residueTerm;
                // Without an expiry date, both terms stay empty.
                if (expireDate == null) {
                    term = "";
                    residueTerm = "";
                } else {
                    // Past expiry the residue term is the marker -1d, and on the expiry day it is
                    // 0d; otherwise it runs from the query date to expiry. When an expiry exists,
                    // the full term runs from intdate to expiry in all three cases.
                    if (queryDate.compareTo(expireDate) > 0) {
                        term = DateUtils.getDiff_ymd(row.getDate("intdate"), expireDate);
                        residueTerm = "-1d";
                    } else if (queryDate.compareTo(expireDate) == 0) {
                        term = DateUtils.getDiff_ymd(row.getDate("intdate"), expireDate);
                        residueTerm = "0d";
                    } else {
                        Date intDate = row.getDate("intdate");
                        term = DateUtils.getDiff_ymd(intDate, expireDate);
                        residueTerm = DateUtils.getDiff_ymd(queryDate, expireDate);
                    }
                }
                // Values are emitted in rowMetas order, the meta that getResultRowMeta reports, so
                // the row shape is unchanged.
                List<Object> rowInfo = new ArrayList<>(64);
                for (String fieldName : rowMetas.getFieldNames()) {
                    if ("term".equals(fieldName)) {
                        rowInfo.add(term);
                    } else if ("residueterm".equals(fieldName)) {
                        rowInfo.add(residueTerm);
                    } else {
                        rowInfo.add(row.get(fieldName));
                    }
                }
                return rowInfo.toArray();
            }
        });
        return ds;
    }

    /**
     * Collects the distinct non-null values of one column, as Long when Long is requested and as
     * String otherwise, then closes the DataSet; callers pass a copy when they still need the
     * original.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> Set<T> getFieldValues(DataSet ds, String fieldName, Class<T> clazz) {
        Set<T> set = new HashSet<>(1024);

        try {
            // 使用迭代器遍历 DataSet 中的每一行数据
            Iterator<Row> iterator = ds.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                if (Long.class.equals(clazz)) {
                    Long value = row.getLong(fieldName);
                    if (value == null) {
                        continue;
                    }
                    set.add((T) value);
                } else {
                    String value = row.getString(fieldName);
                    if (value == null) {
                        continue;
                    }
                    set.add((T) value);
                }
            }
        } finally {
            // 在结束时释放资源
            ds.close();
        }

        // Empty when the DataSet has no rows or only null values.
        return set;
    }
}
