/*
 * Builds a discount-factor term structure for a yield curve from market instrument rows (cash,
 * FRA, future, swap, bond), then reads discount factors, zero rates and forward rates off it.
 * fillAllDFByFintool and generateStructEntry fill a shared Map<Date, BigDecimal> of factors
 * together with a sorted List<Date> of its keys. Each dealFintool_* step reads the nodes already
 * placed there and adds its own, so the processing order matters: cash, futures and FRAs first,
 * then swaps, then bonds. The query methods (zero_getDfByDate, getDFOrZeroRate, zero_getZeroEntry,
 * chart_getY) interpolate inside the node set, extrapolate past its end, and use the first curve
 * row before its start. Rates arrive as percentages, are divided by 100 for the arithmetic, and
 * are turned back into percentages on output.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.BondDealTypeEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.enums.ReturnValTypeEnum;
import kd.tmc.fbp.common.enums.TradeToolEnum;
import kd.tmc.fbp.common.formula.MathFormulaUtils;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.fbp.common.util.TermUtils;

/**
 * 收益率曲线构造 - 计算帮助类
 */
public class YieldCurveHelper {
    private static final Log logger = LogFactory.getLog(YieldCurveHelper.class);
    /**
     * Quarterly contract month codes in calendar order. rebuildFutureContract walks this array
     * cyclically to name successive contracts, and future_GetMonth maps the same three-letter
     * codes back to zero-based Calendar months, so the two must stay consistent.
     */
    protected static final String[] contract = new String[]{"Mar", "Jun", "Sep", "Dec"};// 季月
    //计算精度
    private static final int PRECISION_15 = 15;

    /**
     * 根据债券期限计算债券价格
     *
     * @param bondDealType 债券交易品种，如中买外卖，中卖外买
     * @param couponRate   票面利率
     * @param midRate      中间价，用于折现
     * @param payFrequeEnum  付息频率，现金流折现频率，一年几次
     * @param basis        计息基础
     * @param term         期限，如1Y等
     * @param fromDate     基准日，计算现金流的起始日期
     * @param endDate      到期日，计算现金流的截止日期
     * @return
     */
    public static BigDecimal bond_CalBondPrice(String bondDealType, BigDecimal couponRate, BigDecimal midRate, PayFrequeEnum payFrequeEnum
            , BasisEnum basis, String term, Date fromDate, Date endDate) {
        // N counts whole coupon periods and d is the leftover accrual fraction that the final
        // division discounts over. Both stay 0 unless the branches below set them, so a stub-free
        // coupon bond ends up divided by growth^0 = 1.
        int N = 0;
        double d = 0;
        boolean isZeroCoupon = false;

        // A zero coupon is priced as a single annually compounded cash flow. Forcing the frequency
        // to year also lets the empty-field check below pass when no frequency was given.
        if (couponRate.compareTo(BigDecimal.ZERO) == 0){
            payFrequeEnum = PayFrequeEnum.year;
            isZeroCoupon = true;
        }

        // Missing inputs give a price of 0 rather than an exception. Every deal type needs
        // frequency, start date, deal type and basis. Swap-style pricing also needs a term, and
        // bond-style pricing also needs an end date.
        if (EmptyUtil.isAnyoneEmpty(payFrequeEnum, fromDate, bondDealType, basis) || //基准日期
                (BondDealTypeEnum.isSwap(bondDealType) && //互换 -> 折现频率、起始日期、期限
                        EmptyUtil.isAnyoneEmpty(payFrequeEnum, fromDate, term))
                || (BondDealTypeEnum.isBond(bondDealType) && //现券 -> 到期日
                        EmptyUtil.isAnyoneEmpty(endDate))) {
            return BigDecimal.ZERO;
        }

        // h is the number of payments per year. Coupon and discount rate are both divided by it
        // below: at h = 2, a 0.04 coupon becomes 2 per 100 face per period and a 0.05 rate becomes
        // a growth factor of 1.025 per period.
        int h = payFrequeEnum.getFreque();
        int days = 0;

        Date toDate = endDate;

        // Swap-style pricing derives maturity from the term and counts days on a flat 30/360 grid,
        // so 1Y6M is 540 days. Bond-style pricing counts 30/360 days between the actual dates, and
        // prices a matured or same-day bond at 0.
        if (BondDealTypeEnum.isSwap(bondDealType)) {
            toDate = TermUtils.getDateByTerm(term, fromDate);
            Map<String, Integer> ymd = TermUtils.getYMD(term);
            days = ymd.get("y") * 360 + ymd.get("m") * 30 + ymd.get("d");
        } else {
            days = TradeBusinessHelper.getBasis_BetweenDay(fromDate, toDate, BasisEnum.SIA_30_360, null);
            if (days <= 0) {
                return BigDecimal.ZERO;
            }
        }
        // Zero coupon: N stays 0, so the price is 100 discounted by (1 + r)^d, with d the full
        // accrual from start to maturity. At r = 0.03 and d = 2 that is 100 / 1.0609 ≈ 94.26.
        if (isZeroCoupon){
            d = TradeBusinessHelper.getBaseBasis(fromDate, toDate, basis, null, null, null).doubleValue();
        }else {
            // Coupon bond: N is the number of whole periods. For example, 450 days at h = 2 gives
            // N = 2 with 180 days left. d is then the accrual from the start date to maturity
            // stepped back N periods, i.e. the stub before the first full period.
            N = days * h / 360;
            if (days * h % 360 > 0) {
                //不足一期的部分
                d = TradeBusinessHelper.getBaseBasis(fromDate, TcDateUtils.getLastMonth(toDate, N * payFrequeEnum.getMonth()), basis, null, null, null).doubleValue();
            }
        }

        BigDecimal sum = BigDecimal.ZERO;

        //票面利率
        couponRate = couponRate.multiply(Constants.ONE_HUNDRED).divide(BigDecimal.valueOf(h), PRECISION_15, BigDecimal.ROUND_HALF_UP);
        //中间价
        BigDecimal growth = BigDecimal.ONE.add(midRate.divide(BigDecimal.valueOf(h), PRECISION_15, BigDecimal.ROUND_HALF_UP));
        // Discounts one period coupon for each of periods 1..N, then discounts the face of 100
        // over N periods. Together these value the cash flows as of the date N periods before
        // maturity, which the last step pulls back to the start date.
        for (int i = 1; i <= N; i++) {
            //票面现金流
            sum = sum.add(couponRate.divide(growth.pow(i), PRECISION_15, BigDecimal.ROUND_HALF_UP));
        }

        sum = sum.add(Constants.ONE_HUNDRED.divide(growth.pow(N), PRECISION_15, BigDecimal.ROUND_HALF_UP));

        // A stub of at least 0.001 years adds one more undiscounted period coupon at that date.
        // The whole value is then discounted over the stub by growth^d, computed in double precision
        // and divided at scale 15.
        if (d >= 0.001) {
            sum = sum.add(couponRate);
        }

        sum = sum.divide(BigDecimal.valueOf(Math.pow(growth.doubleValue(), d)), PRECISION_15, BigDecimal.ROUND_HALF_UP);

        return sum;
    }

    /**
     * 通过债券期限反算中间价
     *
     * @param bondDealType 债券交易品种，如中买外卖，中卖外买
     * @param bondPrice    债券价格
     * @param couponRate   票面利率
     * @param payFrequeEnum  付息频率，现金流折现频率，一年几次
     * @param basis        计息基础
     * @param term         期限，如1Y等
     * @param fromDate     基准日，计算现金流的起始日期
     * @param endDate      到期日，计算现金流的截止日期
     * @return
     */
    public static BigDecimal bond_CalMidRate(String bondDealType, BigDecimal bondPrice, BigDecimal couponRate, PayFrequeEnum payFrequeEnum
            , BasisEnum basis, String term, Date fromDate, Date endDate) {
        // A zero coupon is forced to annual frequency to match the pricing in bond_CalBondPrice.
        // Without a frequency or a term the method returns 0 without pricing anything.
        if (couponRate.compareTo(BigDecimal.ZERO)==0){
            payFrequeEnum = PayFrequeEnum.year;
        }
        if (EmptyUtil.isAnyoneEmpty(payFrequeEnum, term)) {
            return BigDecimal.ZERO;
        }

        // 二分法求中间价
        BigDecimal r1 = BigDecimal.valueOf(-0.2);
        // Bisection on the rate, as a fraction, over [-0.2, 1]. price1 and price2 are market price
        // minus model price at the two ends and must have opposite signs for the loop to run. If
        // they do not, the initial midpoint 0.4 is returned as 40.
        BigDecimal r2 = BigDecimal.valueOf(1);
        BigDecimal two = BigDecimal.valueOf(2);
        BigDecimal price1 = bondPrice.subtract(bond_CalBondPrice(bondDealType, couponRate, r1, payFrequeEnum, basis, term, fromDate, endDate));
        BigDecimal price2 = bondPrice.subtract(bond_CalBondPrice(bondDealType, couponRate, r2, payFrequeEnum, basis, term, fromDate, endDate));
        BigDecimal midRate = r1.add(r2).divide(two, PRECISION_15, BigDecimal.ROUND_HALF_UP);

        BigDecimal calPrice = BigDecimal.ZERO;
        BigDecimal limit = BigDecimal.valueOf(0.0000000001);
        int count = 100;
        // Stops after 100 halvings, when the end residuals no longer differ in sign, or when they
        // lie within 1e-10 of each other. Each step moves the end whose residual shares the
        // midpoint's sign; an exact zero residual stops at once.
        while (count > 0 && price1.multiply(price2).compareTo(BigDecimal.ZERO) < 0 && price1.subtract(price2).abs().compareTo(limit) > 0) {
            count--;
            midRate = r1.add(r2).divide(two, PRECISION_15, BigDecimal.ROUND_HALF_UP);
            calPrice = bondPrice.subtract(bond_CalBondPrice(bondDealType, couponRate, midRate, payFrequeEnum, basis, term, fromDate, endDate));
            if (calPrice.compareTo(BigDecimal.ZERO) == 0) {
                break;
            }

            if (price1.multiply(calPrice).compareTo(BigDecimal.ZERO) < 0) {
                r2 = midRate;
                price2 = calPrice;
            }

            if (price2.multiply(calPrice).compareTo(BigDecimal.ZERO) < 0) {
                r1 = midRate;
                price1 = calPrice;
            }
        }
        // Returned as a percentage, the unit the midrate_fin fields hold.
        return midRate.multiply(Constants.ONE_HUNDRED);
    }

    /**
     * @param zerorate         是否使用零息
     * @param bootstrap        使用自助法
     * @param referdate        基准日期
     * @param basisEnum        计息基础
     * @param payFrequeEnum    折现频率
     * @param interpType       插值方式
     * @param bondDealType     债券交易类型
     * @param workcalendar     工作日历
     * @param fintoolEntry     金融工具分录
     * @param dateList         时间序列
     * @param result           返回的折现因子结果
     */
    public static void fillAllDFByFintool(boolean zerorate,String bootstrap,Date referdate, BasisEnum basisEnum, PayFrequeEnum payFrequeEnum
            , String interpType, String bondDealType, DynamicObjectCollection workcalendar
            , DynamicObjectCollection fintoolEntry, List<Date> dateList, Map<Date, BigDecimal> result) {
        //推算未来合约的代码
        rebuildFutureContract(referdate, fintoolEntry);
        //已到期的债券不参与曲线构造
        for (int i = 0; i < fintoolEntry.size(); i++) {
            // For bond-dealt curves, a bond whose maturity is on or before the reference date plus
            // its settle offset gets isforcurve_fin = false on the entry itself. It then drops out
            // of this build and out of every later getFirstValidFintoolEntryRow lookup on the same
            // collection.
            if (TradeToolEnum.isBond(fintoolEntry.get(i).getString("fintool_fin"))
                    && BondDealTypeEnum.isBond(bondDealType)){
                int offset = fintoolEntry.get(i).getInt("rateoffset_fin");
                Date referdateWithOffset = TradeBusinessHelper.callSettleDelayDate(workcalendar, referdate, offset);
                Date enddate = fintoolEntry.get(i).getDate("enddate_fin");
                if (referdateWithOffset.compareTo(enddate) >= 0){
                    fintoolEntry.get(i).set("isforcurve_fin", false);
                }
            }
        }

        // zerorate converts each row's mid rate straight into one discount factor. Otherwise the
        // curve is bootstrapped instrument by instrument, using interpolation and bisection.
        if (zerorate) {
            fillAllDFByFintool_OnZeroRate(referdate, workcalendar, basisEnum, payFrequeEnum, fintoolEntry, dateList, result);
        } else {
            fillAllDFByFintool_OnForwardOrOnYield(referdate, workcalendar, interpType, bootstrap, bondDealType, fintoolEntry, dateList, result);
        }
    }

    /**
     * 填充折现因子
     *
     * @param yieldline 收益率曲线
     * @param referdate 基准日期
     * @param dateList  时间序列
     * @param result    返回的折现因子结果
     */
    public static void fillAllDFByFintool(DynamicObject yieldline,Date referdate, List<Date> dateList, Map<Date, BigDecimal> result){
        // Reads the curve header fields. When frequency is empty nothing is computed and dateList
        // and result are left as passed in. An empty basis stays null, and the zero-rate path then
        // returns without adding nodes.
        boolean zerorate = yieldline.getBoolean("zerorate");
        String bootstrap = yieldline.getString("bootstrap");
        String basis = yieldline.getString("basis");
        String freq = yieldline.getString("frequency");
        String interpType = yieldline.getString("interptype");
        String bondDealType = yieldline.getString("bonddealtype");
        DynamicObjectCollection workcalendar = yieldline.getDynamicObjectCollection("workcalendar");
        BasisEnum basisEnum = null;
        if (EmptyUtil.isNoEmpty(basis)){basisEnum = BasisEnum.valueOf(basis);}
        if (EmptyUtil.isNoEmpty(freq)) {
            PayFrequeEnum payFrequeEnum = PayFrequeEnum.valueOf(freq);
            DynamicObjectCollection fintoolEntry = yieldline.getDynamicObjectCollection("fintoolentry");
            fillAllDFByFintool(zerorate,bootstrap,referdate, basisEnum, payFrequeEnum, interpType, bondDealType
                    , workcalendar, fintoolEntry, dateList, result);
        }
    }

    /**
     * 填充所有折现因子-union(基准日, 折现频率, 金融工具分录明细)
     * @param referdate 基准日期
     * @param basisEnum 计息基础
     * @param payFrequeEnum 折现频率
     * @param fintoolEntry 金融工具分录
     * @param dateList 时间序列
     * @param result 返回的折现因子结果
     */
    private static void fillAllDFByFintool_OnZeroRate(Date referdate, DynamicObjectCollection workcalendar, BasisEnum basisEnum, PayFrequeEnum payFrequeEnum
            , DynamicObjectCollection fintoolEntry, List<Date> dateList, Map<Date, BigDecimal> result) {
        // Any missing input leaves result unchanged. wc is the calendar as an array for the
        // day-count and accrual helpers; the collection form feeds the settle-delay and
        // date-adjust helpers.
        if (EmptyUtil.isAnyoneEmpty(referdate, basisEnum, payFrequeEnum, fintoolEntry)) {
            return;
        }
        DynamicObject[] wc;
        if (EmptyUtil.isEmpty(workcalendar)) {
            wc = null;
        } else {
            wc = new DynamicObject[workcalendar.size()];
            wc = workcalendar.toArray(wc);
        }

        for (int i = 0; i < fintoolEntry.size(); i++) {
            DynamicObject row = fintoolEntry.get(i);
            String fintool_fin = row.getString("fintool_fin");
            boolean isforcurve_fin = row.getBoolean("isforcurve_fin");
            // FRA rows, future rows and rows flagged out of the curve are skipped. Every other row
            // yields exactly one node, at its pay date.
            if (!TradeToolEnum.isFra(fintool_fin) && !TradeToolEnum.isFuture(fintool_fin) && isforcurve_fin) {//FRA、期货不构建折现因子
                int rateOffset = row.getInt("rateoffset_fin");
                String term = row.getString("term_fin");
                BigDecimal midRate = row.getBigDecimal("midrate_fin");
                // midrate_fin holds a percentage. Dividing by 100 always terminates, so this
                // BigDecimal divide needs no scale or rounding mode.
                midRate = midRate.divide(Constants.ONE_HUNDRED);
                AdjustMethodEnum adjustMethodEnum = AdjustMethodEnum.valueOf(row.getString("adjmethod_fin"));   //调整方式

                // The pay date is the reference date plus the settle offset plus the term, rolled
                // by the row's adjust method. The accrual below still runs from the unshifted
                // reference date.
                Date referedateoffset = TradeBusinessHelper.callSettleDelayDate(workcalendar, referdate, rateOffset);
                //获取日期
                Date paydate = TermUtils.getDateByTerm(term, referedateoffset);
                paydate = TradeBusinessHelper.callAdjustSettleDate(workcalendar, paydate, adjustMethodEnum);
                //获取基差
                BigDecimal basis = TradeBusinessHelper.getBaseBasis(referdate, paydate, basisEnum, wc, null, null);

                // Daily frequency is treated as continuous compounding, df = e^(-r t); any other
                // frequency gives df = (1 + r/h)^(-t h). At r = 0.03, t = 0.5 and h = 2 that is
                // 1/1.015 ≈ 0.985222, which struct_calZeroRate turns back into 3.
                double z;
                if (payFrequeEnum == PayFrequeEnum.day) {
                    // 连续复利
                    z = Math.exp(- midRate.multiply(basis).doubleValue());
                } else {
                    z = 1 / Math.pow(1 + midRate.doubleValue() / payFrequeEnum.getFreque(), basis.doubleValue() * payFrequeEnum.getFreque());
                }
                BigDecimal df = BigDecimal.valueOf(z);
                // If two rows land on the same pay date, the first row's factor is kept because
                // addToDfResultList never overwrites an existing key.
                addToDfResultList(result, dateList, paydate, df);
                dateList.sort((o1, o2) -> o1.compareTo(o2));
            }
        }
    }

    /**
     * 互换、债券列表预处理，特别是当填写的依据互换利率计算和依据债券价格计算时
     * @param swapOrBond   互换或债券
     * @param bootstrap    计算方法，远期零息或到期收益率
     * @param bondDealType 债券交易品种，如中买外卖、中卖外买
     * @param referdate    基准日
     * @param workcalendar 银行间营业日历
     * @param wc           营业日历，用于计算基差
     * @param list_used    预处理金融工具列表
     * @return
     */
    private static List<DynamicObject> preDeal_SwapAndBond(String swapOrBond, String bootstrap, String bondDealType, Date referdate,
                                                           DynamicObjectCollection workcalendar, DynamicObject[] wc, List<DynamicObject> list_used,
                                                           List<Date> dateList) {
        //预处理后的金融工具列表
        List<DynamicObject> list = new ArrayList<>(list_used.size() * 2);

        // Builds the list the bootstrap consumes. Under OnYield, each coupon-paying bond and every
        // swap is preceded by synthetic zero-coupon rows at its earlier payment dates, flagged
        // isnewadd_fin, so the one-date-per-step solver always finds the intermediate nodes.
        // list_used is treated as sorted by ascending term: index 0 is read as the shortest, and
        // neighbours are searched pairwise.
        for (int i = 0; i < list_used.size(); i++) {
            DynamicObject curRow = list_used.get(i);
            String fintool = curRow.getString("fintool_fin");
            BigDecimal finCouponrate = curRow.getBigDecimal("couponrate_fin");
            String basis = curRow.getString("basis_fin");
            String term = curRow.getString("term_fin");
            int rateOffset = curRow.getInt("rateoffset_fin");
            Date enddate = curRow.getDate("enddate_fin");
            BasisEnum basisEnum = BasisEnum.valueOf(basis);
            // bondPis collects the prices of synthetic rows for logging. Only OnYield with a
            // positive coupon, or any swap, is expanded below; every other row is copied through
            // unchanged.
            List<BigDecimal> bondPis = new ArrayList<>();
            //到期收益率法下，对有票面利率的债券或互换插补中间期限
            if ("OnYield".equals(bootstrap) && (finCouponrate.compareTo(BigDecimal.ZERO) > 0 || TradeToolEnum.isSwap(fintool))) {
                Date referdateOffset = TradeBusinessHelper.callSettleDelayDate(workcalendar, referdate, rateOffset);
                String freq = curRow.getString("freq_fin");
                PayFrequeEnum frequeEnum = PayFrequeEnum.valueOf(freq);
                // For bond-dealt bonds the term is rebuilt from the remaining 30/360 days between
                // the offset reference date and maturity. Bonds already matured by that date are
                // dropped from the output list entirely.
                if (TradeToolEnum.isBond(fintool) && BondDealTypeEnum.isBond(bondDealType)) {
                    //若期限已失效，则跳过不登记
                    if (!enddate.after(referdateOffset)) {
                        continue;
                    }
                    //设置新的期限
                    int days = TradeBusinessHelper.getBasis_BetweenDay(referdateOffset, enddate, BasisEnum.SIA_30_360, wc);
                    term = TermUtils.getFormatStr(days / 360, days % 360 / 30, days % 360 % 30);
                }
                //期限内只有一期时不插入，直接加入到list
                int n = getN(term, frequeEnum) - 1;
                // n is the number of payment dates before maturity. getN rounds a stub up, so 2Y
                // at a semiannual frequency gives 4 periods and n = 3. A term inside one period
                // gives n = 0, and the row passes through alone.
                if (n == 0) {
                    list.add(curRow);
                } else {
                    //简化模型下，用最短期限的利率插补n个值
                    //如果日期与列表中的日期有重复，则用该日期对应的利率
                    String term_min = list_used.get(0).getString("term_fin");
                    Map<String, Integer> ymd_min = TermUtils.getYMD(term_min);
                    int day_min = ymd_min.get("y") * 360 + ymd_min.get("m") * 30 + ymd_min.get("d");
                    if (TradeToolEnum.isBond(fintool) && BondDealTypeEnum.isBond(bondDealType)) {
                        int uoffset = list_used.get(0).getInt("rateoffset_fin");
                        Date ureferedate = TradeBusinessHelper.callSettleDelayDate(workcalendar, referdate, uoffset);
                        Date uendate = list_used.get(0).getDate("enddate_fin");
                        day_min = TradeBusinessHelper.getBasis_BetweenDay(ureferedate, uendate, BasisEnum.SIA_30_360, wc);
                    }

                    //从基准日到期限日的天数
                    Map<String, Integer> ymd = TermUtils.getYMD(term);
                    int days = ymd.get("y") * 360 + ymd.get("m") * 30 + ymd.get("d");

                    for (int index = 1; index < n + 1; index++) {
                        String term_i;
                        int day_i;
                        Date enddate_i = null;
                        // Swaps and swap-dealt bonds step back whole periods from the term on the
                        // 30/360 grid: 2Y semiannual gives 180, 360 and 540 days, written as 6M,
                        // 1Y and 1Y6M. Bond-dealt bonds instead step back whole periods from the
                        // real end date and keep that date on the new row.
                        if (TradeToolEnum.isSwap(fintool) || (TradeToolEnum.isBond(fintool) && BondDealTypeEnum.isSwap(bondDealType))) {
                            //简化模型下，根据当前期限初始化n个期限
                            int month = days / 30 - (n + 1 - index) * frequeEnum.getMonth();
                            day_i = days - (n + 1 - index) * frequeEnum.getMonth() * 30;
                            term_i = TermUtils.getFormatStr(month / 12, month % 12, days % 30);//23M = 1Y11M 、24M = 2Y
                        } else {
                            Date date_i = TcDateUtils.getLastMonth(enddate, (n + 1 - index) * 12 / frequeEnum.getFreque());
                            //该期限的天数
                            day_i = TradeBusinessHelper.getBasis_BetweenDay(referdateOffset, date_i, BasisEnum.SIA_30_360, wc);
                            //该期限
                            term_i = TermUtils.getFormatStr(day_i / 360, day_i % 360 / 30, day_i % 360 % 30);
                            enddate_i = date_i;
                        }
                        // The synthetic row copies the source row but has a zero coupon and its
                        // own term and end date. isnewadd_fin later stops dealFintool_Bond from
                        // repricing it over the remaining term.
                        DynamicObject insertRow = TmcDataServiceHelper.clone(curRow);
                        insertRow.set("term_fin", term_i);
                        insertRow.set("couponrate_fin", BigDecimal.ZERO);
                        insertRow.set("enddate_fin", enddate_i);
                        insertRow.set("isnewadd_fin", true);
                        //判断i与某个j重复的情况，包括票面0的情况
                        boolean match = false;
                        // An existing row with exactly the same 30/360 length supplies its own mid
                        // rate directly, so a quoted point keeps its quote instead of an
                        // interpolated value.
                        for (int j = 0; j < list_used.size(); j++) {
                            int day_j;
                            if (TradeToolEnum.isBond(fintool) && BondDealTypeEnum.isBond(bondDealType)){
                                int joffset = list_used.get(j).getInt("rateoffset_fin");
                                Date jreferedate = TradeBusinessHelper.callSettleDelayDate(workcalendar, referdate, joffset);
                                Date jendate = list_used.get(j).getDate("enddate_fin");
                                day_j = TradeBusinessHelper.getBasis_BetweenDay(jreferedate, jendate, BasisEnum.SIA_30_360, wc);
                            }else {
                                String term_j = list_used.get(j).getString("term_fin");
                                Map<String, Integer> ymd_j = TermUtils.getYMD(term_j);
                                day_j = ymd_j.get("y") * 360 + ymd_j.get("m") * 30 + ymd_j.get("d");
                            }
                            if (day_i - day_j == 0) {
                                insertRow.set("midrate_fin", list_used.get(j).getBigDecimal("midrate_fin"));
                                match = true;
                                break;
                            }
                        }

                        if (!match) {
                            //找到T1,T2 利率插值。如果i的期限小于最小期限[Tmin]，直接取Rmin
                            if (day_i <= day_min) {
                                // At or below the shortest quoted length, the rate is extrapolated
                                // flat using the first row's rate.
                                insertRow.set("midrate_fin", list_used.get(0).getBigDecimal("midrate_fin"));
                            } else {
                                //列表中第一个小于Ti的期限下标
                                int index_T1 = preDeal_getNearLastTermRowIndex(referdate, fintool, bondDealType, term_i, workcalendar, wc, list_used);
                                // Otherwise the row whose length lies just below this point, and
                                // the row after it, bracket the point. Their rates are turned into
                                // fractions for the interpolation.
                                BigDecimal r1 = list_used.get(index_T1).getBigDecimal("midrate_fin");
                                r1 = r1.divide(Constants.ONE_HUNDRED);
                                BigDecimal r2 = list_used.get(index_T1 + 1).getBigDecimal("midrate_fin");
                                r2 = r2.divide(Constants.ONE_HUNDRED);
                                int day1, day2;
                                if (TradeToolEnum.isBond(fintool) && BondDealTypeEnum.isBond(bondDealType)){
                                    int t1Offset = list_used.get(index_T1).getInt("rateoffset_fin");
                                    Date t1Referedate = TradeBusinessHelper.callSettleDelayDate(workcalendar, referdate, t1Offset);
                                    Date t1Endate = list_used.get(index_T1).getDate("enddate_fin");
                                    int t2Offset = list_used.get(index_T1+1).getInt("rateoffset_fin");
                                    Date t2Referedate = TradeBusinessHelper.callSettleDelayDate(workcalendar, referdate, t2Offset);
                                    Date t2Endate = list_used.get(index_T1+1).getDate("enddate_fin");
                                    day1 = TradeBusinessHelper.getBasis_BetweenDay(t1Referedate, t1Endate, BasisEnum.SIA_30_360, wc);
                                    day2 = TradeBusinessHelper.getBasis_BetweenDay(t2Referedate, t2Endate, BasisEnum.SIA_30_360, wc);
                                }else {
                                    String T1 = list_used.get(index_T1).getString("term_fin");
                                    String T2 = list_used.get(index_T1 + 1).getString("term_fin");
                                    Map<String, Integer> ymd1 = TermUtils.getYMD(T1);
                                    day1 = ymd1.get("y") * 360 + ymd1.get("m") * 30 + ymd1.get("d");
                                    Map<String, Integer> ymd2 = TermUtils.getYMD(T2);
                                    day2 = ymd2.get("y") * 360 + ymd2.get("m") * 30 + ymd2.get("d");
                                }
                                // Linear in 30/360 days between the brackets, at scale 10. For 2%
                                // at 180 days and 3% at 360 days, a 270-day point gets 0.02 + 0.01
                                // × 90/180 = 0.025, stored back as 2.5.
                                BigDecimal r_i = r1.add((r2.subtract(r1)).multiply(BigDecimal.valueOf(day_i - day1)).divide(BigDecimal.valueOf(day2 - day1), 10, BigDecimal.ROUND_HALF_UP));
                                insertRow.set("midrate_fin", r_i.multiply(Constants.ONE_HUNDRED));
                            }
                        }

                        // Bond lists also need a price on each synthetic row. The row carries the
                        // source coupon only when it is longer than one basis year from
                        // getBasis_YearDay; otherwise it is priced as a zero coupon. Either way it
                        // is priced at its own mid rate.
                        if ("Bond".equals(swapOrBond)) {
                            int yearDay = TradeBusinessHelper.getBasis_YearDay(0, BasisEnum.SIA_30_360);
                            BigDecimal couponrate = BigDecimal.ZERO;  //债券票面
                            if (day_i > yearDay) {
                                couponrate = finCouponrate.divide(Constants.ONE_HUNDRED);
                                insertRow.set("couponrate_fin", finCouponrate);
                            }
                            BigDecimal bondPrice = bond_CalBondPrice(bondDealType, couponrate,
                                    ((BigDecimal) insertRow.get("midrate_fin")).divide(Constants.ONE_HUNDRED), frequeEnum, basisEnum, term_i, referdateOffset, enddate_i);
                            //与现券保持相同的精度
                            bondPrice = bondPrice.setScale(insertRow.getBigDecimal("price_fin").scale(), BigDecimal.ROUND_HALF_UP);
                            insertRow.set("price_fin", bondPrice);
                            bondPis.add(bondPrice);
                        }

                        list.add(insertRow);
                    }

                    //原来的行
                    list.add(curRow);
                }
            } else {
                list.add(curRow);
            }
            // Logs the synthetic prices produced for this source row; rows that produced none log
            // nothing.
            logPi(bondPis, term);
        }
        return list;
    }

    /**
     * Writes one info line that lists each synthetic price with a 1-based index. A null or empty
     * list writes nothing.
     */
    private static void logPi(List<BigDecimal> bondPis, String term) {
        if (bondPis != null && bondPis.size() > 0){
            StringBuilder sb = new StringBuilder();
            for (int j = 1; j < bondPis.size()+1; j++) {
                sb.append(String.format("[i=%s, pi=%s]\n", j, bondPis.get(j-1)));
            }
            logger.info("期限{}债券预处理债券价格pi:{}", term, sb.toString());
        }
    }

    /**
     * 找出插入债券列表中第一个小于此时刻的期限的Row位序
     * @param referdate
     * @param fintool
     * @param bondDealType
     * @param term
     * @param workcalendar
     * @param wc
     * @param rowList
     * @return
     */
    private static int preDeal_getNearLastTermRowIndex(Date referdate, String fintool, String bondDealType, String term, DynamicObjectCollection workcalendar
            , DynamicObject[] wc, List<DynamicObject> rowList) {
        // Target length in 30/360 days, taken from the term string. Each adjacent pair is measured
        // the same way the caller measured lengths: by term for swaps, by actual remaining dates
        // for bond-dealt bonds.
        Map<String, Integer> ymd = TermUtils.getYMD(term);
        int day = ymd.get("y") * 360 + ymd.get("m") * 30 + ymd.get("d");
        for (int i = 0; i < rowList.size() - 1; i++) {
            int day_i, day_next;
            if (TradeToolEnum.isBond(fintool) && BondDealTypeEnum.isBond(bondDealType)){
                int ioffset = rowList.get(i).getInt("rateoffset_fin");
                Date ireferedate = TradeBusinessHelper.callSettleDelayDate(workcalendar, referdate, ioffset);
                Date iendate = rowList.get(i).getDate("enddate_fin");
                day_i = TradeBusinessHelper.getBasis_BetweenDay(ireferedate, iendate, BasisEnum.SIA_30_360, wc);

                int i2offset = rowList.get(i+1).getInt("rateoffset_fin");
                Date i2referedate = TradeBusinessHelper.callSettleDelayDate(workcalendar, referdate, i2offset);
                Date i2endate = rowList.get(i+1).getDate("enddate_fin");
                day_next = TradeBusinessHelper.getBasis_BetweenDay(i2referedate, i2endate, BasisEnum.SIA_30_360, wc);
            }else {
                String term_i = rowList.get(i).getString("term_fin");
                Map<String, Integer> ymd_i = TermUtils.getYMD(term_i);
                day_i = ymd_i.get("y") * 360 + ymd_i.get("m") * 30 + ymd_i.get("d");
                String term_next = rowList.get(i + 1).getString("term_fin");
                Map<String, Integer> ymd_next = TermUtils.getYMD(term_next);
                day_next = ymd_next.get("y") * 360 + ymd_next.get("m") * 30 + ymd_next.get("d");
            }

            // Returns i when the target lies strictly between rows i and i+1, i.e. when the
            // product of both gaps is positive. An equal length, or a target outside every pair,
            // falls through to -1.
            if ((day - day_i) * (day_next - day) > 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 获取期限内的付息次数，不足一期按一期计
     * e.g. term==2Y freq==3M 即N=8
     */
    private static int getN(String term, PayFrequeEnum frequeEnum) {
        //期限按30/360折算的天数
        Map<String, Integer> ymd = TermUtils.getYMD(term);
        int days = ymd.get("y") * 360 + ymd.get("m") * 30 + ymd.get("d");

        //N 期限(Term)内付息次数
        int N = days * frequeEnum.getFreque() / 360;

        //期限不能整除付息频率时，多计一期
        if (days * frequeEnum.getFreque() % 360 != 0) {
            // Example: 7M at a quarterly frequency of 4 per year gives 210 × 4 / 360 = 2 with
            // remainder 120, so N becomes 3.
            N++;
        }

        return N;
    }

    /**
     * 获取期限除去frequeEnum整数间隔后剩余的月和天，用于后面的日期调整
     * e.g. term=7m freq=3m mod=1m0d
     */
    private static String getMod(String term, PayFrequeEnum frequeEnum) {
        Map<String, Integer> ymd = TermUtils.getYMD(term);
        int days = ymd.get("y") * 360 + ymd.get("m") * 30 + ymd.get("d");

        Map<String, Integer> ymd_freq = TermUtils.getYMD(frequeEnum.getName());
        int days_freq = ymd_freq.get("y") * 360 + ymd_freq.get("m") * 30 + ymd_freq.get("d");

        // The frequency's own name is parsed as a term to get the period length, so the remainder
        // is expressed only in 30-day months plus days, never years. An exact multiple yields
        // "0m0d", which getDate_i_List reads as no stub.
        return (days % days_freq) / 30 + "m" + days % days_freq % 30 + "d";
    }

    /**
     * 填充所有折现因子-union(基准日, 折现频率, 金融工具分录明细)
     *
     * @param referdate        基准日期
     * @param workcalendar     工作日历
     * @param interpType       插值方式
     * @param bootstrap        构造方式(远期/零息)
     * @param bondDealType     债券交易品种
     * @param fintoolEntry     金融工具分录
     * @param dateList         时间序列
     * @param result           返回的折现因子结果
     */
    private static void fillAllDFByFintool_OnForwardOrOnYield(Date referdate, DynamicObjectCollection workcalendar
           , String interpType, String bootstrap, String bondDealType, DynamicObjectCollection fintoolEntry, List<Date> dateList, Map<Date, BigDecimal> result) {
        // Any missing header field leaves result unchanged.
        if (EmptyUtil.isAnyoneEmpty(referdate, interpType, bootstrap, bondDealType, fintoolEntry)) {
            return;
        }
        DynamicObject[] wc;
        if (EmptyUtil.isEmpty(workcalendar)) {
            wc = null;
        } else {
            wc = new DynamicObject[workcalendar.size()];
            wc = workcalendar.toArray(wc);
        }
        // Per-kind side lists. Cash dates anchor the first FRA or future. Each FRA or future list
        // keeps the previous entry's two dates and factors, so the next entry of the same kind
        // interpolates from it.
        List<Date> dateList_Cash = new ArrayList<>(10);
        List<Map<String, Object>> dateList_Future = new ArrayList<>(10);
        List<Map<String, Object>> dateList_FRA = new ArrayList<>(10);

        List<DynamicObject> swapList_input = new ArrayList<>(fintoolEntry.size());
        List<DynamicObject> bondList_input = new ArrayList<>(fintoolEntry.size());

        // The first row flagged for the curve. It supplies the basis and rate for discount factors
        // at settle-delay dates that fall before every node.
        DynamicObject firstRow = getFirstValidFintoolEntryRow(fintoolEntry);

        // Cash, future and FRA rows become nodes immediately, in entry order. Swaps and bonds are
        // only collected here, so they are bootstrapped after all short-end nodes exist.
        for (int i = 0; i < fintoolEntry.size(); i++) {
            DynamicObject row = fintoolEntry.get(i);
            String fintool = row.getString("fintool_fin");   //金融工具
            boolean isforcurve_fin = row.getBoolean("isforcurve_fin");  //用于构造收益率曲线
            if (isforcurve_fin) {
                switch (fintool) {
                    case "Cash":
                        dealFintool_Cash(referdate, firstRow, bondDealType, row, workcalendar, wc, result, dateList_Cash, dateList);
                        //排序
                        dateList_Cash.sort(new Comparator<Date>() {
                            public int compare(Date o1, Date o2) {
                                return o1.compareTo(o2);
                            }
                        });
                        break;
                    case "Future":
                        dealFintool_Future(interpType, referdate, row, workcalendar, wc, result, dateList_Future, dateList_Cash, dateList);
                        break;
                    case "FRA":
                        dealFintool_FRA(interpType, referdate, row, workcalendar, wc, result, dateList_FRA, dateList_Cash, dateList);
                        break;
                    case "Swap":
                        swapList_input.add(row);
                        break;
                    case "Bond":
                        bondList_input.add(row);
                        break;
                    default:
                        break;
                }
                //排序
                dateList.sort(new Comparator<Date>() {
                    public int compare(Date o1, Date o2) {
                        return o1.compareTo(o2);
                    }
                });
            }
        }

        //计算互换
        List<DynamicObject> swapList_final = preDeal_SwapAndBond("Swap", bootstrap, bondDealType, referdate, workcalendar, wc, swapList_input, dateList);
        // Swaps are solved one by one in the preprocessed order, each reading the nodes the
        // earlier ones added.
        for (int i = 0; i < swapList_final.size(); i++) {
            dealFintool_Swap(bootstrap, bondDealType, interpType, referdate, swapList_final.get(i), firstRow, workcalendar, wc, result, dateList);

            //排序
            dateList.sort(new Comparator<Date>() {
                public int compare(Date o1, Date o2) {
                    return o1.compareTo(o2);
                }
            });
        }

        //计算债券
        List<DynamicObject> bondList_final = preDeal_SwapAndBond("Bond", bootstrap, bondDealType, referdate, workcalendar, wc, bondList_input, dateList);
        // Bonds come last, so their bootstrap can interpolate on every cash, future, FRA and swap
        // node already placed.
        for (int i = 0; i < bondList_final.size(); i++) {
            DynamicObject bond = bondList_final.get(i);
            dealFintool_Bond(bootstrap, bondDealType, interpType, referdate, bond, firstRow, workcalendar, wc, result, dateList);
            //排序
            dateList.sort(new Comparator<Date>() {
                public int compare(Date o1, Date o2) {
                    return o1.compareTo(o2);
                }
            });
        }
    }


    //============================债券start==========================

    private static void getDate_i_List(String bondDealType, Date referdate, DynamicObject row,
                                       DynamicObjectCollection workcalendar, int N, String mod, List<Date> dateList_i) {
        // Appends N payment dates after the start date already at index 0 of dateList_i, each
        // rolled by the row's adjust method. Callers rely on index i matching period i.
        BigDecimal couponRate = row.getBigDecimal("couponrate_fin");
        couponRate = couponRate.divide(Constants.ONE_HUNDRED);
        String freq = row.getString("freq_fin");    //付息频率
        String adjMethod = row.getString("adjmethod_fin");
        Date enddate = row.getDate("enddate_fin");
        int rateOffset = row.getInt("rateoffset_fin");
        boolean hasCouponRate = couponRate.compareTo(BigDecimal.ZERO) > 0;
        AdjustMethodEnum adjustMethodEnum = AdjustMethodEnum.valueOf(adjMethod);
        String fintool = row.getString("fintool_fin");
        String term = row.getString("term_fin");
        // A blank frequency falls back to annual.
        PayFrequeEnum frequeEnum = PayFrequeEnum.year;
        if (EmptyUtil.isNoEmpty(freq)) {
            frequeEnum = PayFrequeEnum.valueOf(freq);
        }
        Date referDateWithOffset = TradeBusinessHelper.callSettleDelayDate(workcalendar, referdate, rateOffset);
        for (int i = 1; i < N + 1; i++) {
            Date date_i;
            // A zero-coupon bond has a single date, and callers pass N = 1. For swap-dealt curves
            // it is the term end from the offset start; otherwise it is the stored maturity.
            if ((TradeToolEnum.isBond(fintool)) && !hasCouponRate) {
                //无票债券只有到期一个时点
                if (BondDealTypeEnum.isSwap(bondDealType)) {
                    date_i = TermUtils.getDateByTerm(term, referDateWithOffset);
                } else {
                    date_i = enddate;
                }
            } else if (BondDealTypeEnum.isSwap(bondDealType) || TradeToolEnum.isSwap(fintool)) {
                //从起息日向后逐期推算
                date_i = referDateWithOffset;
                // Stub-first schedule. With mod "1m0d" at a quarterly frequency the dates are
                // start + 1M, + 4M and + 7M; with no stub they are start + 3M, + 6M and so on. The
                // month step is 12 / frequency, using integer division.
                if ("0d".equals(mod) || "0m0d".equals(mod)) {
                    date_i = TcDateUtils.getNextMonth(date_i, i * 12 / frequeEnum.getFreque());
                } else {
                    date_i = TcDateUtils.getNextMonth(TermUtils.getDateByTerm(mod, date_i), (i - 1) * 12 / frequeEnum.getFreque());
                }
            } else {
                //从到期日向前逐期推算
                date_i = TcDateUtils.getLastMonth(enddate, (N - i) * 12 / frequeEnum.getFreque());
            }

            //date_i调整
            date_i = TradeBusinessHelper.callAdjustSettleDate(workcalendar, date_i, adjustMethodEnum);
            // Bond-dealt coupon bonds instead count back (N - i) periods from maturity, so the
            // last date is maturity itself and any stub sits at the front.
            dateList_i.add(date_i);
        }

    }

    /**
     * 处理债券
     *
     * @param bootstrap 构造方式(远期/零息)
     * @param bondDealType 债券交易品种
     * @param interpType 插值方式
     * @param referdate 基准日期
     * @param row       债券分录
     * @param firstRow  首行Row
     * @param workcalendar 工作日历
     * @param wc          定期营业日历
     * @param result   返回的折现因子结果
     * @param dateList 时间序列
     */
    protected static void dealFintool_Bond(String bootstrap, String bondDealType, String interpType, Date referdate, DynamicObject row,
                                           DynamicObject firstRow, DynamicObjectCollection workcalendar, DynamicObject[] wc, Map<Date, BigDecimal> result, List<Date> dateList) {
        // Mid rate and coupon are turned from percentages into fractions; the price stays per 100
        // face.
        BigDecimal midRate = row.getBigDecimal("midrate_fin");
        midRate = midRate.divide(Constants.ONE_HUNDRED);
        BigDecimal couponRate = row.getBigDecimal("couponrate_fin");
        couponRate = couponRate.divide(Constants.ONE_HUNDRED);
        BigDecimal bondPrice = row.getBigDecimal("price_fin");
        String term = row.getString("term_fin");
        String freq = row.getString("freq_fin");    //付息频率
        String basis = row.getString("basis_fin");
        Date enddate = row.getDate("enddate_fin");
        int rateOffset = row.getInt("rateoffset_fin");
        Boolean isnewAdd = row.getBoolean("isnewadd_fin");
        boolean hasCouponRate = couponRate.compareTo(BigDecimal.ZERO) > 0 ? true : false;
        BasisEnum basisEnum = BasisEnum.valueOf(basis);
        PayFrequeEnum frequeEnum = PayFrequeEnum.year;
        Date referdateOffset = TradeBusinessHelper.callSettleDelayDate(workcalendar, referdate, rateOffset);
        // Only coupon bonds use the row's frequency. A zero coupon keeps annual frequency, N = 1
        // and no stub.
        if (hasCouponRate) {
            frequeEnum = PayFrequeEnum.valueOf(freq);
        }

        int N = 1;
        String mod = "0d";
        // For bond-dealt curves the term is rebuilt from the remaining 30/360 days. A quoted
        // bond's price is then recomputed from its mid rate over that remaining term, while
        // synthetic rows from preDeal_SwapAndBond keep the price they were given.
        if (BondDealTypeEnum.isBond(bondDealType)) {
            int days = TradeBusinessHelper.getBasis_BetweenDay(referdateOffset, enddate, BasisEnum.SIA_30_360, wc);
            term = TermUtils.getFormatStr(days / 360, days % 360 / 30, days % 360 % 30);
            //按剩余期限重新计算债券价格，预处理中新增的债券不重新计算
            if (!isnewAdd) {
                BigDecimal oldPrice = bondPrice;
                bondPrice = bond_CalBondPrice(bondDealType, couponRate, midRate,
                        frequeEnum, basisEnum, term, referdateOffset, enddate);
                bondPrice = bondPrice.setScale(row.getBigDecimal("price_fin").scale(), BigDecimal.ROUND_HALF_UP);
                logger.info("债券剩余期限法重新计算债券价格,债券期限{}, 计算前价格:{}, 计算后价格:{}, 是否为预处理插入:{}", term, oldPrice, bondPrice, isnewAdd);
            }
        }

        // N and the stub are taken from the term, which may have been rebuilt above.
        if (hasCouponRate) {
            N = getN(term, frequeEnum);
            mod = getMod(term, frequeEnum);    //期限不能整除付息频率时的剩余部分
        }

        //计算 D(0,i) 基准日到i时点的折现因子
        Map<Date, BigDecimal> date_i_df_i = new HashMap<>(N);

        //t(i) -> time of period i
        Map<Date, BigDecimal> date_i_y_i = new HashMap<>(N);

        // Period 0 is the settle date. With a settle offset, its factor comes from getDF_delay,
        // which may also add that date to the curve.
        Date d0 = referdateOffset;  //day point0
        BigDecimal df0 = BigDecimal.ONE;
        if (rateOffset != 0) {
            df0 = getDF_delay(d0, bondDealType, firstRow, referdate, workcalendar, wc, dateList, result);
        }
        date_i_df_i.put(d0, df0);
        date_i_y_i.put(d0, BigDecimal.ONE);

        // dateList_i holds the start date at index 0 followed by N payment dates. date_i_df_i and
        // date_i_y_i fill in the same order, so their sizes index the next unsolved date.
        List<Date> dateList_i = new ArrayList<>(N);
        dateList_i.add(d0);
        getDate_i_List(bondDealType, referdate, row, workcalendar, N, mod, dateList_i);

        //判断前后时点Date是否已经在日期列表中存在，若存在使用已构造的T1，T2折现因子插值
        Date compareStartDate = referdateOffset;
        Date compareEndDate = referdateOffset;
        boolean isBetween = false;

        // With fewer than two curve nodes nothing can be interpolated. With an empty curve both
        // bounds stay at the settle date, so every payment date goes to the solver below.
        if (EmptyUtil.isNoEmpty(dateList)) {
            if (dateList.size() > 1){
                isBetween = true;
            }
            compareStartDate = dateList.get(0);
            compareEndDate = dateList.get(dateList.size() - 1);
        }

        List<String> logList = new ArrayList<>(N+1 );

        //开始构造折现因子期限结构
        for (int i = 1; i < N + 1; i++) {
            BigDecimal df_i;
            BigDecimal y_i;
            // Dates before the first node, or up to the last node, are read off the existing
            // curve. Because the dates ascend and the bounds are fixed before the loop, these
            // known dates always form a prefix of dateList_i, and the solver relies on that.
            Date date_i = dateList_i.get(i);
            if (date_i.before(compareStartDate)) {
                //早于已有首个日期：用基准日与首个日期按日均远期插值
                Date da = compareStartDate;
                // Log-linear between the reference date, at factor 1, and the first node.
                df_i = calDF_DailyForward(date_i, referdate, BigDecimal.ONE, da, result.get(da), wc, basisEnum);
                //计算y(i)
                Date date_last = dateList_i.get(i - 1);
                BigDecimal df_last = date_i_df_i.get(date_last);
                // The implied simple forward rate over this period is kept, so the solver can
                // interpolate later periods from it.
                y_i = getFWDRate_between(date_last, date_i, df_last, df_i, basisEnum, wc);

                date_i_y_i.put(date_i, y_i);
                date_i_df_i.put(date_i, df_i);

                // added is false when another instrument already put a factor on this date. That
                // earlier value stays in result, while this bond's own maps keep the one just
                // computed.
                boolean added = addToDfResultList(result, dateList, date_i, df_i);
                logList.add(String.format("Di<Da:[di=%tF, yi=%s, dfi=%s, price=%s,cprate=%s, indefarray=%s] ", date_i, y_i, df_i, bondPrice, couponRate, !added));
            } else if (isBetween && !date_i.after(compareEndDate)) {
                //介于已有日期之间：按插值方式计算
                df_i = getDF_between(interpType, referdate, date_i, wc, dateList, result, basisEnum);
                //计算y(i)
                Date date_last = dateList_i.get(i - 1);
                BigDecimal df_last = date_i_df_i.get(date_last);
                y_i = getFWDRate_between(date_last, date_i, df_last, df_i, basisEnum, wc);

                date_i_y_i.put(date_i, y_i);
                date_i_df_i.put(date_i, df_i);

                boolean added = addToDfResultList(result, dateList, date_i, df_i);
                logList.add(String.format("Da<Di<Db:[di=%tF, yi=%s, dfi=%s, price=%s,cprate=%s, indefarray=%s] ", date_i, y_i, df_i, bondPrice, couponRate, !added));
            }
        }

        //剩余未知时点用二分法求解
        N = dateList_i.size() - 1;
        // N is recounted from the schedule. n is the number of periods already known, and other_N
        // is the number left for the solver.
        int n = date_i_y_i.size() - 1;
        int other_N = N - n;

        // Unknown dates of a coupon bond are solved so that the model price equals the quoted
        // price. Zero-coupon bonds are handled separately further down.
        if (other_N != 0 && hasCouponRate) {
            if (bootstrap.equals("OnForward")) {
                //已知时点的票息现值之和
                BigDecimal sum = BigDecimal.ZERO;
                // h and sum stay 0 unless the bond pays coupons. sum is then the present value,
                // per 100 face, of the coupons on known dates: df × coupon × 100 / h.
                BigDecimal h = BigDecimal.ZERO;
                if (hasCouponRate) {
                    h = BigDecimal.valueOf(frequeEnum.getFreque());

                    for (int i = 1; i < date_i_df_i.size(); i++) {
                        Date date_i = dateList_i.get(i);
                        BigDecimal df_i = date_i_df_i.get(date_i);  //i
                        sum = sum.add((df_i.multiply(couponRate)).multiply(Constants.ONE_HUNDRED).divide(h, PRECISION_15, BigDecimal.ROUND_HALF_UP));
                    }
                }

                // OnForward solves a single rate y_N for the last period, with the intermediate
                // forward rates interpolated towards it. The bracket is the mid rate ± 0.5.
                BigDecimal rLeft = midRate.subtract( new BigDecimal(0.5));
                BigDecimal rRight = midRate.add(new BigDecimal(0.5));


                BigDecimal d_yn_Left = calD_yN_OnForward_Bond(N, date_i_df_i, date_i_y_i, dateList_i, basisEnum, wc, rLeft, couponRate, sum, bondPrice, h);  //F(r1)
                BigDecimal d_yn_Right = calD_yN_OnForward_Bond(N, date_i_df_i, date_i_y_i, dateList_i, basisEnum, wc, rRight, couponRate, sum, bondPrice, h);  //F(r2)
                BigDecimal scale = BigDecimal.valueOf(0.000000001);
                BigDecimal two = BigDecimal.valueOf(2);
                BigDecimal yN_temp = BigDecimal.ZERO;   //rate -> R
                int count = 100;
                while (count > 0 && //最多计算100次  F(r1)*F(r2) < 0  |r1-r2|>10^-9
                        d_yn_Left.multiply(d_yn_Right).compareTo(BigDecimal.ZERO) < 0 && rLeft.subtract(rRight).abs().compareTo(scale) > 0) {
                    count--;
                    // Each halving keeps the half in which the residual changes sign; a residual
                    // of exactly 0 ends the search early.
                    yN_temp = rLeft.add(rRight).divide(two, PRECISION_15, BigDecimal.ROUND_HALF_UP);
                    BigDecimal d_yN_temp = calD_yN_OnForward_Bond(N, date_i_df_i, date_i_y_i, dateList_i, basisEnum, wc, yN_temp, couponRate, sum, bondPrice, h);  //F(N)
                    if (d_yN_temp.compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }

                    if (d_yn_Left.multiply(d_yN_temp).compareTo(BigDecimal.ZERO) < 0) {
                        rRight = yN_temp;   //r2=N
                        d_yn_Right = d_yN_temp;
                    }

                    if (d_yn_Right.multiply(d_yN_temp).compareTo(BigDecimal.ZERO) < 0) {
                        rLeft = yN_temp;    //r1=N
                        d_yn_Left = d_yN_temp;
                    }
                }
                //二分法有解时填充剩余时点的yi和折现因子
                if (count != 100) {
                    // count below 100 means at least one halving ran, i.e. the bracket straddled a
                    // root. Otherwise the unknown dates are left out of result.
                    for (int i = date_i_y_i.size(); i < N + 1; i++) {
                        Date date_i = dateList_i.get(i);    //t(i)
                        Date date_last = dateList_i.get(i - 1);
                        BigDecimal y_last = date_i_y_i.get(date_last);
                        BigDecimal y_i;
                        // With no known periods, every unknown period uses y_N. Otherwise y moves
                        // linearly in days from the last known forward rate, and reaches y_N
                        // exactly on the final period because the day ratio there is 1.
                        if (n == 0){
                            y_i = yN_temp;
                        }else {
                            int d_i_i_1 = TradeBusinessHelper.getBasis_BetweenDay(dateList_i.get(i-2), date_last, basisEnum, wc);
                            int d_N_i_1 = TradeBusinessHelper.getBasis_BetweenDay(dateList_i.get(i-2), dateList_i.get(dateList_i.size()-2), basisEnum, wc);
                            y_i = y_last.add(((yN_temp.subtract(y_last)).multiply(BigDecimal.valueOf(d_i_i_1))).divide(BigDecimal.valueOf(d_N_i_1), PRECISION_15, BigDecimal.ROUND_HALF_UP));
                        }

                        date_i_y_i.put(date_i, y_i);

                        BigDecimal df_last = date_i_df_i.get(date_last);
                        BigDecimal dfbasis = TradeBusinessHelper.getBaseBasis(date_last, date_i, basisEnum, wc, null, null);
                        // Factors chain period by period: df_i = df_last / (1 + y_i × accrual).
                        BigDecimal df_i = df_last.divide(BigDecimal.ONE.add(y_i.multiply(dfbasis)), PRECISION_15, BigDecimal.ROUND_HALF_UP);
                        date_i_df_i.put(date_i, df_i);

                        boolean added = addToDfResultList(result, dateList, date_i, df_i);
                        logList.add(String.format("Bisection:[di=%tF, yi=%s, dfi=%s, price=%s,cprate=%s,indfarray=%s]", date_i, y_i, df_i, bondPrice, couponRate, !added));
                    }
                }
            }

            // OnYield instead solves one date at a time. Each step finds the single-period rate
            // that makes price minus coupons so far equal 100 × df at that date, then adds that
            // date's coupon to sum before moving on.
            if (bootstrap.equals("OnYield")) {
                BigDecimal sum = BigDecimal.ZERO;
                BigDecimal h = BigDecimal.ZERO;
                if (hasCouponRate) {
                    h = BigDecimal.valueOf(frequeEnum.getFreque());
                    sum = BigDecimal.ZERO;
                    for (int i = 1; i < date_i_df_i.size(); i++) {
                        Date date_i = dateList_i.get(i);
                        BigDecimal df_i = date_i_df_i.get(date_i);  //i
                        sum = sum.add(df_i.multiply(couponRate).multiply(Constants.ONE_HUNDRED).divide(h, PRECISION_15, BigDecimal.ROUND_HALF_UP));
                    }
                }

                for (int i = date_i_df_i.size(); i < N + 1; i++) {
                    BigDecimal rLeft = midRate.subtract(new BigDecimal(0.5));
                    BigDecimal rRight = midRate.add(new BigDecimal(0.5));
                    BigDecimal d_yn_Left = calD_yN_OnYield_Bond(date_i_df_i, dateList_i, basisEnum, wc, rLeft, sum, couponRate, bondPrice, h);  //F(r1)
                    BigDecimal d_yn_Right = calD_yN_OnYield_Bond(date_i_df_i, dateList_i, basisEnum, wc, rRight, sum, couponRate, bondPrice, h);  //F(r2)

                    BigDecimal scale = BigDecimal.valueOf(0.000000001);
                    BigDecimal two = BigDecimal.valueOf(2);
                    BigDecimal yN_temp = BigDecimal.ZERO;   //rate -> R

                    int count = 100;
                    while (count > 0 && //最多计算100次  F(r1)*F(r2) < 0  |r1-r2|>10^-9
                            d_yn_Left.multiply(d_yn_Right).compareTo(BigDecimal.ZERO) < 0 && rLeft.subtract(rRight).abs().compareTo(scale) > 0) {
                        count--;
                        yN_temp = rLeft.add(rRight).divide(two, PRECISION_15, BigDecimal.ROUND_HALF_UP);

                        BigDecimal d_yN_temp = calD_yN_OnYield_Bond(date_i_df_i, dateList_i, basisEnum, wc, yN_temp, sum, couponRate, bondPrice, h);  //F(r)
                        if (d_yN_temp.compareTo(BigDecimal.ZERO) == 0) {
                            // 恰好求得解，退出
                            break;
                        }

                        if (d_yn_Left.multiply(d_yN_temp).compareTo(BigDecimal.ZERO) < 0) {
                            rRight = yN_temp;   //r2=N
                            d_yn_Right = d_yN_temp;
                        }

                        if (d_yn_Right.multiply(d_yN_temp).compareTo(BigDecimal.ZERO) < 0) {
                            rLeft = yN_temp;    //r1=N
                            d_yn_Left = d_yN_temp;
                        }
                    }
                    //二分法有解时填充下一个时点的折现因子
                    if (count != 100) {
                        // Only a successful bracket adds the next date. The following iteration
                        // then works from the enlarged map, whose size points at the date after
                        // it.
                        Date date_i = dateList_i.get(date_i_df_i.size());
                        Date date_last = dateList_i.get(date_i_df_i.size() - 1);
                        BigDecimal df_last = date_i_df_i.get(date_last);
                        BigDecimal dfbasis = TradeBusinessHelper.getBaseBasis(date_last, date_i, basisEnum, wc, null, null);
                        BigDecimal df_i = df_last.divide(BigDecimal.ONE.add(yN_temp.multiply(dfbasis)), PRECISION_15, BigDecimal.ROUND_HALF_UP);
                        date_i_df_i.put(date_i, df_i);

                        boolean added = addToDfResultList(result, dateList, date_i, df_i);
                        //sum update
                        if (hasCouponRate) {
                            sum = sum.add(df_i.multiply(couponRate).multiply(Constants.ONE_HUNDRED).divide(h, PRECISION_15, BigDecimal.ROUND_HALF_UP));
                        }
                        logList.add(String.format("Bisection:[di=%tF, yi=%s, dfi=%s, price=%s,cprate=%s,indfarray=%s]", date_i, yN_temp, df_i, bondPrice, couponRate, !added));
                    }
                }
            }

        }

        // For a zero-coupon bond not yet on the curve, the maturity factor is simply price / 100:
        // 98.5 gives 0.985.
        if (other_N != 0 && !hasCouponRate) {
            //零息债券到期日的折现因子即价格/100
            Date date_i = dateList_i.get(dateList_i.size() - 1);
            BigDecimal df_i = bondPrice.divide(Constants.ONE_HUNDRED);
            addToDfResultList(result, dateList, date_i, df_i);
        }

        //记录到日志
        logDFYP("Bond", term, logList);
    }

    /**
     * Writes one info line per instrument, with its type, its term and the lines gathered while
     * solving.
     */
    private static void logDFYP(String type, String term, List<String> logs) {
        StringBuilder sb = new StringBuilder();
        for (String line : logs){
            sb.append(line).append("\n");
        }
        logger.info("{},{},di-yi-dfi:{}", type, term, sb.toString());
    }


    /**
     * The first value for a date wins: a repeated date returns false and keeps the earlier factor.
     * dateList gets the date once and is re-sorted, so it stays the sorted key list of result.
     */
    private static boolean addToDfResultList(Map<Date, BigDecimal> result, List<Date> dateList, Date date_i, BigDecimal df_i) {
        boolean added = true;
        if (!result.containsKey(date_i)) {
            result.put(date_i, df_i);
        }else {
            added = false;
        }

        if (!dateList.contains(date_i)) {
            dateList.add(date_i);
            dateList.sort((o1, o2) -> o1.compareTo(o2));
        }
        return added;
    }

    /**
     * N个t中间有缺失的利用零息计算方式算出来的D(t)
     */
    private static BigDecimal calD_yN_OnForward_Bond(int N, Map<Date, BigDecimal> date_i_df_i, Map<Date, BigDecimal> date_i_y_i
            , List<Date> dateList_i, BasisEnum basisEnum, DynamicObject[] wc, BigDecimal y_N, BigDecimal couponRate, BigDecimal sum, BigDecimal bondPrice, BigDecimal h) {
        // Works on copies, so each bisection trial leaves the caller's maps untouched.
        Map<Date, BigDecimal> tempDF = new HashMap<>(N);
        tempDF.putAll(date_i_df_i);
        Map<Date, BigDecimal> tempYi = new HashMap<>(N);
        tempYi.putAll(date_i_y_i);
        int n = date_i_y_i.size()-1;

        for (int i = date_i_y_i.size(); i < N + 1; i++) {
            Date date_i = dateList_i.get(i);    //t(i)
            Date date_last = dateList_i.get(i - 1);
            BigDecimal y_last = tempYi.get(date_last);
            BigDecimal y_i;
            // The last period always uses y_N. Earlier unknown periods interpolate by days between
            // the last known forward rate and y_N.
            if (n == 0 || i == N){
                y_i = y_N;
            }else {
                int d_before = TradeBusinessHelper.getBasis_BetweenDay(dateList_i.get(i-2), date_last, basisEnum, wc);
                int d_after = TradeBusinessHelper.getBasis_BetweenDay(dateList_i.get(i-2), dateList_i.get(dateList_i.size()-2), basisEnum, wc);
                y_i = y_last.add(((y_N.subtract(y_last)).multiply(BigDecimal.valueOf(d_before))).divide(BigDecimal.valueOf(d_after), PRECISION_15, BigDecimal.ROUND_HALF_UP));
            }

            tempYi.put(date_i, y_i);


            BigDecimal df_last = tempDF.get(date_last);
            BigDecimal basis = TradeBusinessHelper.getBaseBasis(date_last, date_i, basisEnum, wc, null, null);
            BigDecimal df_i = df_last.divide(BigDecimal.ONE.add(y_i.multiply(basis)), PRECISION_15, BigDecimal.ROUND_HALF_UP);
            tempDF.put(date_i, df_i);
        }

        // Adds the coupons on the trial dates to the known-coupon sum. BigDecimal is immutable, so
        // the caller's sum is unchanged.
        if (couponRate.compareTo(BigDecimal.ZERO)>0){
            //补足新求得时点的票息现值
            for (int i = date_i_df_i.size(); i < tempDF.size(); i++) {
                sum = sum.add((tempDF.get(dateList_i.get(i)).multiply(couponRate)).multiply(Constants.ONE_HUNDRED).divide(h, PRECISION_15, BigDecimal.ROUND_HALF_UP));
            }
        }

        BigDecimal zn = tempDF.get(dateList_i.get(dateList_i.size()-1)).multiply(Constants.ONE_HUNDRED);
        // Residual = price − coupons − 100 × df at maturity. Its sign change as y_N varies is what
        // drives the bisection.
        return (bondPrice.subtract(sum)).subtract(zn);
    }

    /**
     * N个t全都用简化模型中计算方式算出来的D(t)
     */
    private static BigDecimal calD_yN_OnYield_Bond(Map<Date, BigDecimal> date_i_df_i, List<Date> dateList_i,
                                                   BasisEnum basisEnum, DynamicObject[] wc, BigDecimal y_N, BigDecimal sum, BigDecimal couponRate, BigDecimal bondPrice, BigDecimal h) {
        int dealIndex = date_i_df_i.size(); //每次只需要求解下一个时点
        Date date_i = dateList_i.get(dealIndex);
        Date date_last = dateList_i.get(dealIndex-1);
        BigDecimal df_last = date_i_df_i.get(date_last);

        BigDecimal basis = TradeBusinessHelper.getBaseBasis(date_last, date_i, basisEnum, wc, null, null);
        // Trial factor for the next date at rate y_N over its accrual. The residual treats that
        // date as maturity, so coupons plus 100 × df must equal the price.
        BigDecimal df_i = df_last.divide(BigDecimal.ONE.add(y_N.multiply(basis)), PRECISION_15, BigDecimal.ROUND_HALF_UP);
        if (couponRate.compareTo(BigDecimal.ZERO) > 0) {
            sum = sum.add((df_i.multiply(couponRate)).multiply(Constants.ONE_HUNDRED).divide(h, PRECISION_15, BigDecimal.ROUND_HALF_UP));
        }
        return (bondPrice.subtract(sum)).subtract(df_i.multiply(Constants.ONE_HUNDRED));
    }


    //============================债券end==========================

    //===========================互换利率start=====================
    /**
     * 处理互换利率
     *
     * @param bootstrap 构造方法 远期零息/到期收益率
     * @param bondDealType 债券交易品种
     * @param interpType 插值方式
     * @param referdate 基准日期
     * @param row       互换利率分录
     * @param firstRow  第一条有效的金融工具
     * @param workcalendar 工作日历
     * @param wc          定期营业日历
     * @param d_2_result  折现因子最终结果<日期,折现因子>
     * @param dateList    result数据中的日期序列
     */
    protected static void dealFintool_Swap(String bootstrap, String bondDealType, String interpType, Date referdate, DynamicObject row
            , DynamicObject firstRow, DynamicObjectCollection workcalendar, DynamicObject[] wc, Map<Date, BigDecimal> d_2_result, List<Date> dateList) {
        // Same structure as dealFintool_Bond, but the target is the par swap rate: (df0 − dfN) / Σ
        // df_i × accrual_i must equal the mid rate.
        BigDecimal midRate = row.getBigDecimal("midrate_fin");
        midRate = midRate.divide(Constants.ONE_HUNDRED);
        String term = row.getString("term_fin");
        String freq = row.getString("freq_fin");    //付息频率
        String basisS = row.getString("basis_fin");
        int rateOffset = row.getInt("rateoffset_fin");
        BasisEnum basisEnum = BasisEnum.valueOf(basisS);
        PayFrequeEnum frequeEnum = PayFrequeEnum.valueOf(freq);

        int N = getN(term, frequeEnum);//N 期限(Term)内付息次数
        String mod = getMod(term, frequeEnum);

        //计算 D(0,i) 基准日到i时点的折现因子
        Map<Date, BigDecimal> date_i_df_i = new HashMap<>(N);
        //t(i) -> time of period i
        Map<Date, BigDecimal> date_i_y_i = new HashMap<>(N);
        List<Date> dateList_i = new ArrayList<>(N);
        Date d0; //day point0
        BigDecimal df0;

        // Without a settle offset, the schedule starts on the reference date at factor 1.
        // Otherwise it starts on the offset date, with a delay factor from getDF_delay.
        if (rateOffset == 0) {
            d0 = referdate;
            df0 = BigDecimal.ONE;
        } else {
            d0 = TradeBusinessHelper.callSettleDelayDate(workcalendar, referdate, rateOffset);
            df0 = getDF_delay(d0, bondDealType, firstRow, referdate, workcalendar, wc, dateList, d_2_result);
        }

        date_i_df_i.put(d0, df0);
        date_i_y_i.put(d0, BigDecimal.ZERO);

        dateList_i.add(d0);
        // Swap schedules run forward from the start date, with a leading stub when the term is not
        // a whole number of periods.
        getDate_i_List(bondDealType, referdate, row, workcalendar, N, mod, dateList_i);

        //判断前后时点Date是否已经在日期列表中存在，若存在使用已构造的T1，T2折现因子插值
        Date compareStartDate = d0;
        Date compareEndDate = d0;
        boolean isBetween = false;

        if (EmptyUtil.isNoEmpty(dateList)) {
            if (dateList.size() > 1){
                isBetween = true;
            }
            compareStartDate = dateList.get(0);
            compareEndDate = dateList.get(dateList.size() - 1);
        }

        List<String> logList = new ArrayList<>(N+1 );

        //开始构造折现因子期限结构
        for (int i = 1; i < N + 1; i++) {
            BigDecimal df_i;
            BigDecimal y_i;
            Date date_i = dateList_i.get(i);
            // Known dates are read off the curve exactly as for bonds, and they form a prefix of
            // the schedule.
            if (date_i.before(compareStartDate)) {
                //早于已有首个日期：用基准日与首个日期按日均远期插值
                df_i = calDF_DailyForward(date_i, referdate, BigDecimal.ONE, compareStartDate, d_2_result.get(compareStartDate), wc, basisEnum);
                //计算y(i)
                Date date_last = dateList_i.get(i - 1);
                BigDecimal df_last = date_i_df_i.get(date_last);
                y_i = getFWDRate_between(date_last, date_i, df_last, df_i, basisEnum, wc);

                date_i_y_i.put(date_i, y_i);
                date_i_df_i.put(date_i, df_i);

                boolean added = addToDfResultList(d_2_result, dateList, date_i, df_i);
                logList.add(String.format("Di<Da:[di=%tF, yi=%s, dfi=%s, indefarray=%s] ", date_i, y_i, df_i, !added));
            } else if (isBetween && !date_i.after(compareEndDate)) {
                //介于已有日期之间：按插值方式计算
                df_i = getDF_between(interpType, referdate, date_i, wc, dateList, d_2_result, basisEnum);
                //计算y(i)
                Date date_last = dateList_i.get(i - 1);
                BigDecimal df_last = date_i_df_i.get(date_last);
                y_i = getFWDRate_between(date_last, date_i, df_last, df_i, basisEnum, wc);

                date_i_y_i.put(date_i, y_i);
                date_i_df_i.put(date_i, df_i);

                boolean added = addToDfResultList(d_2_result, dateList, date_i, df_i);
                logList.add(String.format("Da<Di<Db:[di=%tF, yi=%s, dfi=%s,indefarray=%s] ", date_i, y_i, df_i, !added));
            }
        }

        //剩余未知时点用二分法求解
        N = dateList_i.size() - 1;
        int n = date_i_y_i.size() - 1;
        int other_N = N - n;

        // sum accumulates the annuity Σ df_i × accrual_i over the known periods.
        if (other_N != 0) {
            if (bootstrap.equals("OnForward")) {
                //已知时点的年金因子之和
                BigDecimal sum = BigDecimal.ZERO;
                // Example: one period from df0 = 1 with accrual 1 at y = 0.03 gives df1 = 1/1.03 ≈
                // 0.970874. The annuity is 0.970874, and the par rate is 0.029126 / 0.970874 =
                // 0.03.
                for (int i = 1; i < date_i_df_i.size(); i++){
                    BigDecimal tempBasis = TradeBusinessHelper.getBaseBasis(dateList_i.get(i-1), dateList_i.get(i), basisEnum, wc, null, null);
                    sum = sum.add(date_i_df_i.get(dateList_i.get(i)).multiply(tempBasis));
                }

                BigDecimal rLeft = midRate.subtract(new BigDecimal(0.5));
                BigDecimal rRight = midRate.add( new BigDecimal(0.5));

                BigDecimal d_yn_Left = calD_yN_OnForward_Swap(N, date_i_df_i, date_i_y_i, dateList_i, basisEnum, wc, midRate, rLeft, sum);  //F(r1)
                BigDecimal d_yn_Right = calD_yN_OnForward_Swap(N, date_i_df_i, date_i_y_i, dateList_i, basisEnum, wc, midRate, rRight, sum);  //F(r2)
                BigDecimal scale = BigDecimal.valueOf(0.00000000001);
                BigDecimal two = BigDecimal.valueOf(2);
                BigDecimal yN_temp = BigDecimal.ZERO;   //rate -> R
                BigDecimal d_yN_temp = BigDecimal.ZERO;

                int count = 100;
                while (count > 0 && //最多计算100次  F(r1)*F(r2) < 0  |r1-r2|>10^-11
                        d_yn_Left.multiply(d_yn_Right).compareTo(BigDecimal.ZERO) < 0 && rLeft.subtract(rRight).abs().compareTo(scale) > 0) {
                    count--;
                    yN_temp = rLeft.add(rRight).divide(two, PRECISION_15, BigDecimal.ROUND_HALF_UP);

                    d_yN_temp = calD_yN_OnForward_Swap(N, date_i_df_i, date_i_y_i, dateList_i, basisEnum, wc, midRate, yN_temp, sum);  //F(N)
                    if (d_yN_temp.compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }

                    if (d_yn_Left.multiply(d_yN_temp).compareTo(BigDecimal.ZERO) < 0) {
                        rRight = yN_temp;   //r2=N
                        d_yn_Right = d_yN_temp;
                    }

                    if (d_yn_Right.multiply(d_yN_temp).compareTo(BigDecimal.ZERO) < 0) {
                        rLeft = yN_temp;    //r1=N
                        d_yn_Left = d_yN_temp;
                    }
                }


                //二分法有解时填充剩余时点的yi和折现因子
                if (count != 100) {
                    // Commits the solved path using the same interpolation as the trial function,
                    // now writing into the real maps and the curve.
                    for (int i = date_i_y_i.size(); i < N + 1; i++) {
                        Date date_i = dateList_i.get(i);    //t(i)
                        Date date_last = dateList_i.get(i - 1);
                        BigDecimal y_last = date_i_y_i.get(date_last);
                        BigDecimal y_i;
                        if (n == 0){
                            y_i = yN_temp;
                        }else {
                            int d_i_i_1 = TradeBusinessHelper.getBasis_BetweenDay(dateList_i.get(i-2), date_last, basisEnum, wc);
                            int d_N_i_1 = TradeBusinessHelper.getBasis_BetweenDay(dateList_i.get(i-2), dateList_i.get(dateList_i.size()-2), basisEnum, wc);
                            y_i = y_last.add(((yN_temp.subtract(y_last)).multiply(BigDecimal.valueOf(d_i_i_1))).divide(BigDecimal.valueOf(d_N_i_1), PRECISION_15, BigDecimal.ROUND_HALF_UP));
                        }

                        date_i_y_i.put(date_i, y_i);

                        BigDecimal df_last = date_i_df_i.get(date_last);
                        BigDecimal basis = TradeBusinessHelper.getBaseBasis(date_last, date_i, basisEnum, wc, null, null);
                        BigDecimal df_i = df_last.divide(BigDecimal.ONE.add(y_i.multiply(basis)), PRECISION_15, BigDecimal.ROUND_HALF_UP);
                        date_i_df_i.put(date_i, df_i);

                        boolean added = addToDfResultList(d_2_result, dateList, date_i, df_i);
                        logList.add(String.format("Bisection:[di=%tF, yi=%s, dfi=%s,indfarray=%s]", date_i, y_i, df_i, !added));
                    }
                }
            }

            // OnYield adds one period at a time. It solves each period's rate so that the par rate
            // up to that date equals the mid rate, and extends the annuity afterwards.
            if (bootstrap.equals("OnYield")) {
                BigDecimal tempBasis = BigDecimal.ZERO;
                //initSum
                BigDecimal sum = BigDecimal.ZERO;
                for (int i = 1; i < date_i_df_i.size(); i++) {
                    tempBasis = TradeBusinessHelper.getBaseBasis(dateList_i.get(i - 1), dateList_i.get(i), basisEnum, wc, null, null);
                    sum = sum.add(date_i_df_i.get(dateList_i.get(i)).multiply(tempBasis));
                }

                for (int i = date_i_df_i.size(); i < N + 1; i++) {
                    BigDecimal rLeft = midRate.subtract(new BigDecimal(0.5));
                    BigDecimal rRight = midRate.add(new BigDecimal(0.5));
                    BigDecimal d_yn_Left = calD_yN_OnYield_Swap(date_i_df_i, dateList_i, basisEnum, wc, midRate, rLeft, sum);  //F(r1)
                    BigDecimal d_yn_Right = calD_yN_OnYield_Swap(date_i_df_i, dateList_i, basisEnum, wc, midRate, rRight, sum);  //F(r2)
                    BigDecimal scale = BigDecimal.valueOf(0.000000001);
                    BigDecimal two = BigDecimal.valueOf(2);
                    BigDecimal yN_temp = BigDecimal.ZERO;   //rate -> R
                    BigDecimal d_yN_temp = BigDecimal.ZERO;

                    int count = 100;
                    while (count > 0 && //最多计算100次  F(r1)*F(r2) < 0  |r1-r2|>10^-9
                            d_yn_Left.multiply(d_yn_Right).compareTo(BigDecimal.ZERO) < 0 && rLeft.subtract(rRight).abs().compareTo(scale) > 0) {
                        count--;
                        yN_temp = rLeft.add(rRight).divide(two, PRECISION_15, BigDecimal.ROUND_HALF_UP);

                        d_yN_temp = calD_yN_OnYield_Swap(date_i_df_i, dateList_i, basisEnum, wc, midRate, yN_temp, sum);  //F(r)
                        if (d_yN_temp.compareTo(BigDecimal.ZERO) == 0) {
                            break;
                        }

                        if (d_yn_Left.multiply(d_yN_temp).compareTo(BigDecimal.ZERO) < 0) {
                            rRight = yN_temp;   //r2=N
                            d_yn_Right = d_yN_temp;
                        }

                        if (d_yn_Right.multiply(d_yN_temp).compareTo(BigDecimal.ZERO) < 0) {
                            rLeft = yN_temp;    //r1=N
                            d_yn_Left = d_yN_temp;
                        }
                    }

                    //二分法有解时填充下一个时点的折现因子
                    if (count != 100) {
                        Date date_i = dateList_i.get(date_i_df_i.size());
                        Date date_last = dateList_i.get(date_i_df_i.size() - 1);
                        BigDecimal df_last = date_i_df_i.get(date_last);
                        BigDecimal basis = TradeBusinessHelper.getBaseBasis(date_last, date_i, basisEnum, wc, null, null);
                        BigDecimal df_i = df_last.divide(BigDecimal.ONE.add(yN_temp.multiply(basis)), PRECISION_15, BigDecimal.ROUND_HALF_UP);
                        date_i_df_i.put(date_i, df_i);

                        boolean added = addToDfResultList(d_2_result, dateList, date_i, df_i);
                        logList.add(String.format("Bisection:[di=%tF, yi=%s, dfi=%s,indfarray=%s]", date_i, yN_temp, df_i, !added));
                        //sum update
                        sum = sum.add(df_i.multiply(TradeBusinessHelper.getBaseBasis(date_last, date_i, basisEnum, wc, null, null)));
                    }
                }
            }
        }

        //记录到日志
        logDFYP("Swap", term, logList);
    }

    /**
     * Residual for one new period: the par rate to the next date, (df0 − df_i) / (annuity + df_i ×
     * accrual), minus the mid rate. A higher y_N lowers df_i and raises this par rate.
     */
    private static BigDecimal calD_yN_OnYield_Swap(Map<Date, BigDecimal> date_i_df_i, List<Date> dateList_i
            , BasisEnum basisEnum, DynamicObject[] wc, BigDecimal midRate, BigDecimal y_N, BigDecimal sum) {
        int dealIndex = date_i_df_i.size(); //每次只需要求解下一个时点
        Date date_i = dateList_i.get(dealIndex);    //t(i)
        Date date_last = dateList_i.get(dealIndex-1);
        BigDecimal df_last = date_i_df_i.get(date_last);
        BigDecimal basis = TradeBusinessHelper.getBaseBasis(date_last, date_i, basisEnum, wc, null, null);
        BigDecimal df_i = df_last.divide(BigDecimal.ONE.add(y_N.multiply(basis)), PRECISION_15, BigDecimal.ROUND_HALF_UP);
        BigDecimal df0 = date_i_df_i.get(dateList_i.get(0));
        return (df0.subtract(df_i)).divide(sum.add((df_i.multiply(basis)))
                , PRECISION_15, BigDecimal.ROUND_HALF_UP).subtract(midRate);
    }

    /**
     * Trial version of the full-path swap bootstrap, run on copies of the maps. It fills every
     * unknown period from y_N, extends the annuity and returns the par-rate residual.
     */
    private static BigDecimal calD_yN_OnForward_Swap(int N, Map<Date, BigDecimal> date_i_df_i, Map<Date, BigDecimal> date_i_y_i
            , List<Date> dateList_i, BasisEnum basisEnum, DynamicObject[] wc, BigDecimal midRate, BigDecimal y_N, BigDecimal sum) {
        Map<Date, BigDecimal> tempDF = new HashMap<>(N);
        tempDF.putAll(date_i_df_i);
        Map<Date, BigDecimal> tempYi = new HashMap<>(N);
        tempYi.putAll(date_i_y_i);
        int n = date_i_y_i.size()-1;

        for (int i = date_i_y_i.size(); i < N + 1; i++) {
            Date date_i = dateList_i.get(i);    //t(i)
            Date date_last = dateList_i.get(i - 1);
            BigDecimal y_last = tempYi.get(date_last);
            BigDecimal y_i = BigDecimal.ZERO;
            if (n == 0 || i == N){
                y_i = y_N;
            }else {
                int d_before = TradeBusinessHelper.getBasis_BetweenDay(dateList_i.get(i-2), date_last, basisEnum, wc);
                int d_after = TradeBusinessHelper.getBasis_BetweenDay(dateList_i.get(i-2), dateList_i.get(dateList_i.size()-2), basisEnum, wc);
                y_i = y_last.add(((y_N.subtract(y_last)).multiply(BigDecimal.valueOf(d_before))).divide(BigDecimal.valueOf(d_after), PRECISION_15, BigDecimal.ROUND_HALF_UP));
            }

            tempYi.put(date_i, y_i);

            BigDecimal df_last = tempDF.get(date_last);
            BigDecimal basis = TradeBusinessHelper.getBaseBasis(date_last, date_i, basisEnum, wc, null, null);
            BigDecimal df_i = df_last.divide(BigDecimal.ONE.add(y_i.multiply(basis)), PRECISION_15, BigDecimal.ROUND_HALF_UP);
            tempDF.put(date_i, df_i);
        }

        //补足新求得时点的年金因子
        for (int i = date_i_df_i.size(); i < tempDF.size(); i++) {
            sum = sum.add(tempDF.get(dateList_i.get(i)).multiply(TradeBusinessHelper.getBaseBasis(dateList_i.get(i-1), dateList_i.get(i), basisEnum, wc, null, null)));
        }

        //求解tN的折现因子
        Date date_N = dateList_i.get(dateList_i.size()-1);
        BigDecimal df_N = tempDF.get(date_N);
        BigDecimal df0 = tempDF.get(dateList_i.get(0));

        // Residual (df0 − dfN) / annuity − mid rate, at scale 15.
        return (df0.subtract(df_N)).divide(sum, PRECISION_15, BigDecimal.ROUND_HALF_UP).subtract(midRate);
    }
    //===========================互换利率end=====================

    //==========================远期利率start====================

    /**
     * 处理远期利率
     * @param interpType 远期利率计算方式
     * @param referdate 基准日期
     * @param row       远期利率分录
     * @param workcalendar 工作日历
     * @param wc
     * @param result   返回的折现因子结果
     * @param dateList_FRA Date、DF
     * @param dateList_cash   Date
     * @param dateList        日期序列
     */
    protected static void dealFintool_FRA(String interpType, Date referdate, DynamicObject row
            , DynamicObjectCollection workcalendar, DynamicObject[] wc, Map<Date, BigDecimal> result, List<Map<String, Object>> dateList_FRA, List<Date> dateList_cash, List<Date> dateList) {
        // The mid rate is turned from a percentage into a fraction.
        BigDecimal midRate = row.getBigDecimal("midrate_fin");
        midRate = midRate.divide(Constants.ONE_HUNDRED);
        String term = row.getString("term_fin");
        String basis = row.getString("basis_fin");
        String FRA = row.getString("fra_fin");
        String adjMethod = row.getString("adjmethod_fin");
        int rateOffset = row.getInt("rateoffset_fin");
        BasisEnum basisEnum = BasisEnum.valueOf(basis);
        AdjustMethodEnum adjustMethodEnum = AdjustMethodEnum.valueOf(adjMethod);

        //date1 FRA 3 - 6
        int N = Integer.parseInt(FRA.split("-")[0]);    //(起息日加N个月)为远期日
        // The leading number of fra_fin, e.g. 3 in "3-6", is the number of months from the settle
        // date to the forward start. The period end comes from term_fin, not from the second
        // number.
        Date date1 = TradeBusinessHelper.callSettleDelayDate(workcalendar, referdate, rateOffset);
        date1 = TcDateUtils.getNextMonth(date1, N);
        date1 = TradeBusinessHelper.callAdjustSettleDate(workcalendar, date1, adjustMethodEnum);
        //date2 Term
        Date date2 = TermUtils.getDateByTerm(term, date1);
        date2 = TradeBusinessHelper.callAdjustSettleDate(workcalendar, date2, adjustMethodEnum);

        // Both the start and the end of the FRA period become curve nodes.
        deal_oneFintoolBuildTwoDate(interpType, referdate, date1, date2, midRate, basisEnum, wc, result, dateList_FRA, dateList_cash, dateList);

    }

    /**
     * 一个分录可以构造两个Date的利率，需要填充两个折现因子
     * @param date1
     * @param date2
     * @param midRate
     * @param basisEnum
     * @param wc
     * @param result
     * @param dateList_Fintool
     * @param dateList_cash
     * @param dateList
     */
    private static void deal_oneFintoolBuildTwoDate(String interpType, Date referdate, Date date1, Date date2, BigDecimal midRate,
                                                    BasisEnum basisEnum, DynamicObject[] wc, Map<Date, BigDecimal> result, List<Map<String, Object>> dateList_Fintool
            , List<Date> dateList_cash, List<Date> dateList) {
        // Accrual of the forward period. Once df1 is known it fixes df2 = df1 / (1 + r × accrual).
        BigDecimal basis = TradeBusinessHelper.getBaseBasis(date1, date2, basisEnum, wc, null, null);
        BigDecimal df1 = BigDecimal.ZERO;
        // The first instrument of its kind anchors df1 on the cash nodes; later instruments anchor
        // on the previous entry of the same kind.
        if (EmptyUtil.isEmpty(dateList_Fintool)) {  //与现金混排
            //前置现金date可以不存在
            Date date_lastCash = getNearDate(dateList_cash, date1);
            // date_lastCash is the nearest cash date on or before the forward start, or null when
            // there is none.
            if (EmptyUtil.isNoEmpty(date_lastCash)) {
                BigDecimal df_lastCash = result.get(date_lastCash);
                if ("perFwdRateCon".equals(interpType)) {
                    double d1_dc = TradeBusinessHelper.getBasis_BetweenDay(date_lastCash, date1, basisEnum, wc);
                    double d2_d1 = TradeBusinessHelper.getBasis_BetweenDay(date1, date2, basisEnum, wc);
                    // Extrapolates from the cash node using the instrument's own period growth,
                    // raised to the ratio of gap days to period days. With a 30-day gap, a 90-day
                    // period and r × accrual = 0.01, df1 = dfCash / 1.01^(1/3).
                    df1 = df_lastCash.divide(BigDecimal.valueOf(Math.pow(1.0 + midRate.multiply(basis).doubleValue(), d1_dc / d2_d1)), 10, BigDecimal.ROUND_HALF_UP);
                } else if ("lineZeroRate".equals(interpType)){
                    int index = dateList_cash.indexOf(date_lastCash);
                    // Zero-rate interpolation needs a later cash node. When the nearest cash node
                    // is the last one, the same power extrapolation is used.
                    if (index!= dateList_cash.size()-1){
                        df1 = calDF_ZeroRate(referdate, date1,
                                date_lastCash, df_lastCash,
                                dateList_cash.get(index+1), result.get(dateList_cash.get(index+1)), wc, basisEnum);
                    }else {
                        double d1_dc = TradeBusinessHelper.getBasis_BetweenDay(date_lastCash, date1, basisEnum, wc);
                        double d2_d1 = TradeBusinessHelper.getBasis_BetweenDay(date1, date2, basisEnum, wc);
                        df1 = df_lastCash.divide(BigDecimal.valueOf(Math.pow(1.0 + midRate.multiply(basis).doubleValue(), d1_dc / d2_d1)), 10, BigDecimal.ROUND_HALF_UP);
                    }
                } else {
                    int index = dateList_cash.indexOf(date_lastCash);
                    if (index != dateList_cash.size() - 1) {
                        df1 = calDF_TripleSamp(referdate, date1,
                                date_lastCash, df_lastCash,
                                dateList_cash.get(index+1), result.get(dateList_cash.get(index+1)));
                    }else {
                        double d1_dc = TradeBusinessHelper.getBasis_BetweenDay(date_lastCash, date1, basisEnum, wc);
                        double d2_d1 = TradeBusinessHelper.getBasis_BetweenDay(date1, date2, basisEnum, wc);
                        df1 = df_lastCash.divide(BigDecimal.valueOf(Math.pow(1.0 + midRate.multiply(basis).doubleValue(), d1_dc / d2_d1)), 10, BigDecimal.ROUND_HALF_UP);
                    }
                }
            } else {
                //没有前置现金，从基准日推算
                double d1_d0 = TradeBusinessHelper.getBasis_BetweenDay(referdate, date1, basisEnum, wc);
                // With no cash node before the start, the same power rule is applied from the
                // reference date at factor 1.
                double d2_d1 = TradeBusinessHelper.getBasis_BetweenDay(date1, date2, basisEnum, wc);
                df1 = BigDecimal.ONE.divide(BigDecimal.valueOf(Math.pow(1.0 + midRate.multiply(basis).doubleValue(), d1_d0 / d2_d1)), 10, BigDecimal.ROUND_HALF_UP);
            }
        } else { //使用上一个同类工具的两个日期插值
            // Reuses the two dates and factors of the previous entry of this kind.
            Date date1_last = (Date) dateList_Fintool.get(dateList_Fintool.size() - 1).get("date1");
            BigDecimal df1_last = (BigDecimal) dateList_Fintool.get(dateList_Fintool.size() - 1).get("df1");
            Date date2_last = (Date) dateList_Fintool.get(dateList_Fintool.size() - 1).get("date2");
            BigDecimal df2_last = (BigDecimal) dateList_Fintool.get(dateList_Fintool.size() - 1).get("df2");
            if ("perFwdRateCon".equals(interpType)) {
                df1 = calDF_DailyForward(date1, date1_last, df1_last, date2_last, df2_last, wc, basisEnum);
            } else if ("lineZeroRate".equals(interpType)){
                // Zero-rate interpolation is used only when the new start lies within the previous
                // period; beyond it, log-linear extrapolation is used.
                if (!date1.after(date2_last)){
                    df1 = calDF_ZeroRate(referdate, date1,
                            date1_last, df1_last,
                            date2_last, df2_last, wc, basisEnum);
                }else {
                    df1 = calDF_DailyForward(date1, date1_last, df1_last, date2_last, df2_last, wc, basisEnum);
                }
            }else {
                df1 = calDF_TripleSamp(referdate, date1,
                        date1_last, df1_last,
                        date2_last, df2_last);
            }
        }

        //df2
        BigDecimal df2 = df1.divide(BigDecimal.ONE.add(midRate.multiply(basis)), 10, BigDecimal.ROUND_HALF_UP);

        // Example: df1 = 0.99, r = 0.04 and accrual 0.25 give df2 = 0.99 / 1.01 ≈ 0.980198. The
        // record is stored for the next entry of the same kind.
        Map<String, Object> one = new HashMap<>(4);
        one.put("date1", date1);
        one.put("df1", df1);
        one.put("date2", date2);
        one.put("df2", df2);

        //记录本次的两个日期及折现因子，用于下一笔插值
        dateList_Fintool.add(one);

        // addToDfResultList keeps any factor already on these dates, while the side list above
        // keeps the values computed here.
        addToDfResultList(result, dateList, date1, df1);
        addToDfResultList(result, dateList, date2, df2);
    }
    //==========================远期利率end=====================

    //==========================期货start=======================

    /**
     * 处理期货
     *
     * @param interpType 插值方式
     * @param referdate 基准日期
     * @param row       期货分录
     * @param workcalendar 工作日历
     * @param wc          定期营业日历
     * @param d_2_result  折现因子最终结果<日期,折现因子>
     * @param dateList_Future 期货日期1和日期2
     * @param dateList_cash  现金日期
     * @param dateList        所有日期
     */
    protected static void dealFintool_Future(String interpType, Date referdate, DynamicObject row
            , DynamicObjectCollection workcalendar, DynamicObject[] wc, Map<Date, BigDecimal> d_2_result
            , List<Map<String, Object>> dateList_Future, List<Date> dateList_cash, List<Date> dateList) {
        String futureEnddate = row.getString("futureenddate_fin");
        String futureContract = row.getString("futurecontract_fin");
        String term = row.getString("term_fin");
        String basisS = row.getString("basis_fin");
        String adjMethod = row.getString("adjmethod_fin");
        BigDecimal midRate = row.getBigDecimal("midrate_fin");
        midRate = midRate.divide(Constants.ONE_HUNDRED);

        BasisEnum basisEnum = BasisEnum.valueOf(basisS);
        AdjustMethodEnum adjustMethodEnum = AdjustMethodEnum.valueOf(adjMethod);

        // futurecontract_fin is a three-letter month code followed by the year, as written by
        // rebuildFutureContract. The year is everything after the first three characters.
        int year = Integer.parseInt(futureContract.substring(3));
        int month = future_GetMonth(futureContract);
        // The contract end is the third Wednesday of the contract month, or otherwise the second
        // Friday. It is not rolled by the adjust method, while the period end below is.
        Date date1;

        //date1 合约到期日
        if ("thirdWednesday".equals(futureEnddate)) {
            date1 = getTheDate(year, month, 3, 3);
        } else {
            //second Friday
            date1 = getTheDate(year, month, 2, 5);
        }

        //date2 Term
        Date date2 = TermUtils.getDateByTerm(term, date1);
        date2 = TradeBusinessHelper.callAdjustSettleDate(workcalendar, date2, adjustMethodEnum);
        deal_oneFintoolBuildTwoDate(interpType, referdate, date1, date2, midRate, basisEnum, wc, d_2_result, dateList_Future, dateList_cash, dateList);

    }
    //==========================期货end=========================

    //==========================现金start=======================

    /**
     * 处理现金
     * @param referdate 基准日期
     * @param firstRow  首行有效的金融工具
     * @param bondDealType  债券交易类型
     * @param row       现金分录
     * @param workcalendar 工作日历
     * @param wc          定期营业日历
     * @param result   折现因子最终结果<日期,折现因子>
     * @param dateList_Cash  现金日期<日期>
     * @param dateList        日期<日期>
     */
    protected static void dealFintool_Cash(Date referdate, DynamicObject firstRow, String bondDealType, DynamicObject row, DynamicObjectCollection workcalendar
            , DynamicObject[] wc, Map<Date, BigDecimal> result, List<Date> dateList_Cash, List<Date> dateList) {
        int rateOffset = row.getInt("rateoffset_fin");
        String term = row.getString("term_fin");
        String basisS = row.getString("basis_fin");
        String adjMethod = row.getString("adjmethod_fin");
        BigDecimal midRate = row.getBigDecimal("midrate_fin");
        midRate = midRate.divide(Constants.ONE_HUNDRED);
        AdjustMethodEnum adjustMethodEnum = AdjustMethodEnum.valueOf(adjMethod);
        BasisEnum basisEnum = BasisEnum.valueOf(basisS);
        // Pay date = reference date + settle offset + term, rolled by the adjust method.
        Date paydate = TradeBusinessHelper.callSettleDelayDate(workcalendar, referdate, rateOffset);
        paydate = TermUtils.getDateByTerm(term, paydate);
        paydate = TradeBusinessHelper.callAdjustSettleDate(workcalendar, paydate, adjustMethodEnum);

        if (rateOffset == 0) { //无延期起息
            BigDecimal basis = TradeBusinessHelper.getBaseBasis(referdate, paydate, basisEnum, wc, null, null);
            // Simple interest from the reference date, kept at 10 decimals. At 2% with an accrual
            // of 0.25, df = 1 / 1.005 ≈ 0.995025.
            BigDecimal df = BigDecimal.ONE.divide(BigDecimal.ONE.add(midRate.multiply(basis)), 10, BigDecimal.ROUND_HALF_UP);
            if (!dateList_Cash.contains(paydate)) {
                dateList_Cash.add(paydate);
            }
            addToDfResultList(result, dateList, paydate, df);
        } else { //延期起息
            // With a settle offset, the offset date gets its own node from getDF_delay. The pay
            // date is then discounted from it by simple interest over the offset-to-pay accrual.
            Date delayDate = TradeBusinessHelper.callSettleDelayDate(workcalendar, referdate, rateOffset);
            BigDecimal basis = TradeBusinessHelper.getBaseBasis(delayDate, paydate, basisEnum, wc, null, null);
            //延期起息日的折现因子
            BigDecimal df_delay = getDF_delay(delayDate, bondDealType, firstRow, referdate, workcalendar, wc, dateList, result);
            if (!dateList_Cash.contains(delayDate)) {
                dateList_Cash.add(delayDate);
            }
            addToDfResultList(result, dateList, delayDate, df_delay);
            BigDecimal df = df_delay.divide(BigDecimal.ONE.add(midRate.multiply(basis)), 10, BigDecimal.ROUND_HALF_UP);
            if (!dateList_Cash.contains(paydate)) {
                dateList_Cash.add(paydate);
            }
            addToDfResultList(result, dateList, paydate, df);
        }
    }

    /**
     * 求解延期日的折现因子
     * @param date_delay 要求的日期点
     * @param bondDealType 债券交易类型
     * @param firstRow 第一个有效的金融工具分录
     * @param referdate 基准日
     * @param workcalendar 工作日历
     * @param wc 营业日历
     * @param dateList 日期序列
     * @param result  折现因子计算结果
     * @return
     */
    private static BigDecimal getDF_delay(Date date_delay, String bondDealType, DynamicObject firstRow, Date referdate,
                                      DynamicObjectCollection workcalendar, DynamicObject[] wc, List<Date> dateList, Map<Date, BigDecimal> result) {
        // If a curve date exists on or before the delay date, the factor is log-linear from factor
        // 1 at the reference date through that date's factor. With no such date, the first curve
        // row's rate is used instead.
        Date nearDate = getNearDate(dateList, date_delay);
        // The day-count basis always comes from the first curve row, not from the instrument being
        // processed.
        String basis = firstRow.getString("basis_fin");
        BasisEnum basisEnum = BasisEnum.valueOf(basis);
        BigDecimal df_delay;  //计算折现因子
        if (EmptyUtil.isNoEmpty(nearDate)) {
            df_delay = calDF_DailyForward(date_delay, referdate, BigDecimal.ONE, nearDate, result.get(nearDate), wc, basisEnum);
        }else {
            df_delay = calDF_delay(date_delay, bondDealType, firstRow, referdate, workcalendar, wc);
        }

        // The factor is stored and the date added, then re-sorted, only when the date has no
        // factor yet.
        if (!result.containsKey(date_delay)) {
            //添加到折现因子的结果中
            result.put(date_delay, df_delay);
            dateList.add(date_delay);
            dateList.sort((o1, o2) -> o1.compareTo(o2));
        }
        return df_delay;
    }

    /**
     * 在已排序的日期序列中查找给定日期或其前面最近的日期
     *
     * @param dateList  日期序列
     * @param baseDate  给定日期
     * @return 给定日期本身（若在序列中）或其前面最近的日期，没有则为null
     */
    private static Date getNearDate(List<Date> dateList, Date baseDate) {
        if (EmptyUtil.isEmpty(dateList)) {
            return null;
        }
        if (dateList.contains(baseDate)) {
            return baseDate;
        }
        Date before = null;
        // Stops at the first date not before baseDate, so the list must be sorted ascending for
        // the result to be the nearest earlier date.
        for (int i = 0; i < dateList.size(); i++) {
            if (dateList.get(i).before(baseDate)) {
                before = dateList.get(i);
            } else {
                break;
            }
        }
        return before;
    }

    /**
     * 根据第一个有效的金融工具计算延期日的折现因子
     * @param date_delay 要求折现因子的日期
     * @param bondDealType 债券交易类型
     * @param firstRow 第一个有效的金融工具分录
     * @param referdate 基准日期
     * @param workcalendar 工作日历
     * @param wc 营业日历
     * @return
     */
    private static BigDecimal calDF_delay(Date date_delay, String bondDealType, DynamicObject firstRow, Date referdate, DynamicObjectCollection workcalendar, DynamicObject[] wc) {
        // Builds a factor for a date before any node from the first curve row alone: DF = 1 / (1 +
        // r × d)^(d_before / d_after). Here d is that row's accrual, and the exponent scales the
        // row's period growth to the span from the reference date.
        String fintool = firstRow.getString("fintool_fin");
        String term = firstRow.getString("term_fin");
        String futureEnddate = firstRow.getString("futureenddate_fin");
        String futureContract = firstRow.getString("futurecontract_fin");
        String FRA = firstRow.getString("fra_fin");
        String adjMethod = firstRow.getString("adjmethod_fin");
        String basis = firstRow.getString("basis_fin");
        Date enddate = firstRow.getDate("enddate_fin");
        int rateOffset = firstRow.getInt("rateoffset_fin");
        BigDecimal midrate = firstRow.getBigDecimal("midrate_fin");
        midrate = midrate.divide(Constants.ONE_HUNDRED);
        TradeToolEnum fintoolEnum = TradeToolEnum.valueOf(fintool);
        BasisEnum basisEnum = BasisEnum.valueOf(basis);
        AdjustMethodEnum adjustMethodEnum = AdjustMethodEnum.valueOf(adjMethod);
        BigDecimal d = BigDecimal.ZERO;
        double d_before = 1, d_after = 1;

        switch (fintoolEnum) {
            case Cash:
                // Cash: the row's period runs from the delay date to its pay date. For example, at
                // r × d = 0.005 with 2 days before and 88 after, DF = 1.005^(-2/88).
                Date paydate = TradeBusinessHelper.callSettleDelayDate(workcalendar, referdate, rateOffset);
                paydate = TermUtils.getDateByTerm(term, paydate);
                paydate = TradeBusinessHelper.callAdjustSettleDate(workcalendar, paydate, adjustMethodEnum);
                d = TradeBusinessHelper.getBaseBasis(date_delay, paydate, basisEnum, wc, null, null);
                d_before = TradeBusinessHelper.getBasis_BetweenDay(referdate, date_delay, basisEnum, wc);
                d_after = TradeBusinessHelper.getBasis_BetweenDay(date_delay, paydate, basisEnum, wc);
                break;
            // Futures and FRAs use the full forward period for both the accrual and the divisor,
            // while d_before still counts from the reference date.
            case Future:
                int year = Integer.parseInt(futureContract.substring(3));
                int month = future_GetMonth(futureContract);
                Date date1;

                //date1 合约到期日
                if ("thirdWednesday".equals(futureEnddate)) {
                    date1 = getTheDate(year, month, 3, 3);
                } else {
                    //second Friday
                    date1 = getTheDate(year, month, 2, 5);
                }

                //date2 Term
                Date date2 = TermUtils.getDateByTerm(term, date1);
                date2 = TradeBusinessHelper.callAdjustSettleDate(workcalendar, date2, adjustMethodEnum);

                d = TradeBusinessHelper.getBaseBasis(date1, date2, basisEnum, wc, null, null);
                d_before = TradeBusinessHelper.getBasis_BetweenDay(referdate, date_delay, basisEnum, wc);
                d_after = TradeBusinessHelper.getBasis_BetweenDay(date1, date2, basisEnum, wc);
                break;
            // The FRA start here is the reference date plus N months, without the settle offset.
            case FRA:
                int N = Integer.parseInt(FRA.split("-")[0]);    //(起息日加N个月)为远期日
                Date date1_FRA = TcDateUtils.getNextMonth(referdate, N);
                date1_FRA = TradeBusinessHelper.callAdjustSettleDate(workcalendar, date1_FRA, adjustMethodEnum);
                Date date2_FRA = TermUtils.getDateByTerm(term, date1_FRA);
                date2_FRA = TradeBusinessHelper.callAdjustSettleDate(workcalendar, date2_FRA, adjustMethodEnum);

                d = TradeBusinessHelper.getBaseBasis(date1_FRA, date2_FRA, basisEnum, wc, null, null);
                d_before = TradeBusinessHelper.getBasis_BetweenDay(referdate, date_delay, basisEnum, wc);
                d_after = TradeBusinessHelper.getBasis_BetweenDay(date1_FRA, date2_FRA, basisEnum, wc);
                break;
            case Swap:
                Date referdateOffset = TradeBusinessHelper.callSettleDelayDate(workcalendar, referdate, rateOffset);
                Date termEndDate = TermUtils.getDateByTerm(term, referdateOffset);
                Date date_N = TradeBusinessHelper.callAdjustSettleDate(workcalendar, termEndDate, adjustMethodEnum);
                d = TradeBusinessHelper.getBaseBasis(date_delay, date_N, basisEnum, wc, null, null);
                d_before = TradeBusinessHelper.getBasis_BetweenDay(referdate, date_delay, basisEnum, wc);
                d_after = TradeBusinessHelper.getBasis_BetweenDay(date_delay, date_N, basisEnum, wc);
                break;
            // The bond end is the term end for swap-dealt curves and the stored maturity
            // otherwise, both rolled by the adjust method.
            case Bond:
                Date dN;
                if (BondDealTypeEnum.isSwap(bondDealType)) {
                    Date termDate = TermUtils.getDateByTerm(term, TradeBusinessHelper.callSettleDelayDate(workcalendar, referdate, rateOffset));
                    dN = TradeBusinessHelper.callAdjustSettleDate(workcalendar, termDate, adjustMethodEnum);
                } else {
                    dN = enddate;
                    dN = TradeBusinessHelper.callAdjustSettleDate(workcalendar, dN, adjustMethodEnum);
                }

                d = TradeBusinessHelper.getBaseBasis(date_delay, dN, basisEnum, wc, null, null);
                d_before = TradeBusinessHelper.getBasis_BetweenDay(referdate, date_delay, basisEnum, wc);
                d_after = TradeBusinessHelper.getBasis_BetweenDay(date_delay, dN, basisEnum, wc);
                break;
            // Any other type leaves d = 0 and a ratio of 1, so the factor is 1.
            default:
                break;
        }
        double delayDF = 1 / Math.pow(1 + midrate.multiply(d).doubleValue(), d_before / d_after);
        return BigDecimal.valueOf(delayDF);
    }
    //==========================现金end=========================

    /**
     * 计算 [befor, after)中的FWDrate
     * @param date_last 前范围日期
     * @param date_i    后范围日期
     * @param df_last   前范围折现因子
     * @param df_i      后范围折现因子
     * @param basisEnum 计息基础
     * @param wc        营业日历
     * @return
     */
    private static BigDecimal getFWDRate_between(Date date_last, Date date_i, BigDecimal df_last, BigDecimal df_i,
                                                 BasisEnum basisEnum, DynamicObject[] wc) {
        BigDecimal basis = TradeBusinessHelper.getBaseBasis(date_last, date_i, basisEnum, wc, null, null);
        // Simple forward rate y = (df_last − df_i) / (df_i × accrual). Going from 1 to 0.99 over
        // 0.5 years gives 0.01 / 0.495 ≈ 0.0202020202 at scale 10.
        return (df_last.subtract(df_i)).divide(df_i.multiply(basis), 10, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 计算 i [a,b]中的折现因子
     * @param interpType
     * @param referdate 基准日期
     * @param date_i    要计算的日期
     * @param wc        营业日历
     * @param dateList  所有日期列表
     * @param result    已有的折现因子结果
     * @param basisEnum 计息基础
     * @return
     */
    private static BigDecimal getDF_between(String interpType, Date referdate, Date date_i, DynamicObject[] wc
            , List<Date> dateList, Map<Date, BigDecimal> result, BasisEnum basisEnum) {
        BigDecimal df_i = BigDecimal.ONE;
        // A date already on the curve returns its stored factor. Otherwise the earlier and later
        // bracketing nodes are interpolated by the chosen method, with tripleSamp used for any
        // value other than the two named ones.
        if (dateList.contains(date_i)) {
            df_i = result.get(date_i);
        } else {
            Date nearDate = getNearDate(dateList, date_i);
            BigDecimal df_near = result.get(nearDate);
            Date nextDate = dateList.get(dateList.indexOf(nearDate) + 1);//若索引超出此处会抛出异常
            BigDecimal df_next = result.get(nextDate);

            if ("lineZeroRate".equals(interpType)) {
                df_i = calDF_ZeroRate(referdate, date_i,
                        nearDate, df_near,
                        nextDate, df_next, wc, basisEnum);
            } else if ("perFwdRateCon".equals(interpType)) {
                df_i = calDF_DailyForward(date_i, nearDate, df_near, nextDate, df_next, wc, basisEnum);
            } else {    //"tripleSamp"
                df_i = calDF_TripleSamp(referdate, date_i,
                        nearDate, df_near,
                        nextDate, df_next);
            }
        }

        return df_i;

    }

    /**
     * 求这段中某一点的日均折现因子
     * @param basedate  基准日期
     * @param beforedate    前日期
     * @param beforeDF      前折现因子
     * @param afterdate     后日期
     * @param afterDF       后折现因子
     * @param wc            营业日历
     * @param basisEnum     计息基础
     * @return 日均折现因子
     */
    private static BigDecimal calDF_DailyForward(Date basedate, Date beforedate, BigDecimal beforeDF, Date afterdate, BigDecimal afterDF,
            DynamicObject[] wc, BasisEnum basisEnum) {
        // Log-linear interpolation of the factor in days, i.e. a constant forward rate across the
        // segment. Factors 1 at day 0 and 0.98 at day 180 give 0.98^(90/180) ≈ 0.98995 at day 90.
        // An exponent above 1 extrapolates past afterdate at the same rate.
        double day_ts = TradeBusinessHelper.getBasis_BetweenDay(beforedate, basedate, basisEnum, wc);
        double day_ls = TradeBusinessHelper.getBasis_BetweenDay(beforedate, afterdate, basisEnum, wc);
        double right = Math.pow((afterDF.doubleValue() / beforeDF.doubleValue()), day_ts / day_ls);
        return BigDecimal.valueOf(beforeDF.doubleValue()*right);
    }

    /**
     * 求这段中某一点的零息折现因子
     * @param referdate
     * @param basedate
     * @param beforedate
     * @param beforeDF
     * @param afterdate
     * @param afterDF
     * @param wc
     * @param basisEnum
     * @return 零息利率线性插值下的折现因子
     */
    private static BigDecimal calDF_ZeroRate(Date referdate, Date basedate, Date beforedate, BigDecimal beforeDF, Date afterdate, BigDecimal afterDF,
                                             DynamicObject[] wc, BasisEnum basisEnum) {
        // Requires beforedate to fall after the reference date, because its day count divides the
        // exponents. Otherwise it falls back to log-linear interpolation from the reference date
        // at factor 1 to afterdate.
        if (referdate.before(beforedate)){
            double day_t0 = TradeBusinessHelper.getBasis_BetweenDay(referdate, basedate, basisEnum, wc);
            double day_lt = TradeBusinessHelper.getBasis_BetweenDay(basedate, afterdate, basisEnum, wc);
            double day_s0 = TradeBusinessHelper.getBasis_BetweenDay(referdate, beforedate, basisEnum, wc);
            double day_ls = TradeBusinessHelper.getBasis_BetweenDay(beforedate, afterdate, basisEnum, wc);
            double day_ts = TradeBusinessHelper.getBasis_BetweenDay(beforedate, basedate, basisEnum, wc);
            double day_l0 = TradeBusinessHelper.getBasis_BetweenDay(referdate, afterdate, basisEnum, wc);

            // These exponents make ln DF / t linear in t between the nodes, which is linear
            // interpolation of continuously compounded zero rates: ln DF_t = t(l−t)/(s(l−s)) ln
            // DF_s + t(t−s)/(l(l−s)) ln DF_l.
            double left = (day_t0 * day_lt) / (day_s0 * day_ls);
            double right = (day_t0 * day_ts) / (day_l0 * day_ls);

            double result = Math.pow(beforeDF.doubleValue(), left) * Math.pow(afterDF.doubleValue(), right);

            return BigDecimal.valueOf(result);
        }else {
            return calDF_DailyForward(basedate, referdate, BigDecimal.ONE, afterdate, afterDF, wc, basisEnum);
        }
    }

    /**
     * 求这段中某一点的三点插值折现因子
     * @param referdate
     * @param basedate  要求的基准日期
     * @param beforedate 已构造的折现因子日期（前）
     * @param beforeDF  前日期的折现因子
     * @param afterdate 已构造的折现因子日期（后）
     * @param afterDF   后日期的折现因子
     * @return 三点插值折现因子
     */
    private static BigDecimal calDF_TripleSamp(Date referdate, Date basedate, Date beforedate, BigDecimal beforeDF, Date afterdate, BigDecimal afterDF) {
        // Nodes are keyed by calendar-day distance from the reference date and passed to
        // MathFormulaUtils with method "tripleSamp". The value at the query's distance is
        // returned.
        Map<Integer, BigDecimal> finDataMap = new HashMap<>(3);
        finDataMap.put(TcDateUtils.getDiffDays(referdate, beforedate), beforeDF);
        finDataMap.put(TcDateUtils.getDiffDays(referdate, afterdate), afterDF);

        int between = TcDateUtils.getDiffDays(referdate, basedate);
        Map<Integer, BigDecimal> result = MathFormulaUtils.getDataMapByMethod("tripleSamp", new Integer[]{between}, finDataMap);
        return result.get(between);
    }

    /**
     * 根据日期和折现因子，求解不同频率下的零息利率值
     * @param referdate 基准日
     * @param payFrequeEnum 折现频率
     * @param basisEnum 计息基础
     * @param wc 营业日历
     * @param date 给定要求的日期
     * @param DF 该期限对应的折现因子，有可能是插值计算得来的
     * @return 返回上述情况下的零息利率
     */
    public static BigDecimal struct_calZeroRate(Date referdate, PayFrequeEnum payFrequeEnum, BasisEnum basisEnum, DynamicObject[] wc
            , Date date, BigDecimal DF) {
        // Missing dates, frequency or basis give 0; DF itself is not checked.
        if (EmptyUtil.isAnyoneEmpty(referdate, payFrequeEnum, basisEnum, date)) {
            return BigDecimal.ZERO;
        }
        BigDecimal basis = TradeBusinessHelper.getBaseBasis(referdate, date, basisEnum, wc, null, null);
        double zeroRate;
        // Inverts the factor: continuous −ln(DF)/t for daily frequency, otherwise (DF^(−1/(t h)) −
        // 1) × h, in percent. DF = 0.985222 at t = 0.5 and h = 2 gives (1.015 − 1) × 2 = 0.03,
        // i.e. 3.
        if (payFrequeEnum == PayFrequeEnum.day) {
            zeroRate = (-Math.log(DF.doubleValue()) / basis.doubleValue());
            return BigDecimal.valueOf(zeroRate).multiply(Constants.ONE_HUNDRED);
        } else {
            int h = payFrequeEnum.getFreque();
            zeroRate = (Math.pow(DF.doubleValue(), -1 / (basis.doubleValue() * h)) - 1) * h;
            return BigDecimal.valueOf(zeroRate).multiply(Constants.ONE_HUNDRED);
        }
    }

    /**
     * 计算任意日期的零息利率
     * @param yieldline  收益率曲线
     * @param referdate 基准日
     * @param date 给定要求的日期
     * @param DF 该期限对应的折现因子，有可能是插值计算得来的
     * @return 返回上述情况下的零息利率
     */
    public static BigDecimal struct_calZeroRate(DynamicObject yieldline, Date referdate, Date date, BigDecimal DF){

        // Resolves basis, frequency and calendar from the curve header. A missing basis,
        // frequency, reference date or date gives 0.
        String basis = yieldline.getString("basis");
        String freq = yieldline.getString("frequency");
        DynamicObjectCollection workcalendar = yieldline.getDynamicObjectCollection("workcalendar");
        BasisEnum basisEnum = null;
        if (EmptyUtil.isNoEmpty(basis)){basisEnum = BasisEnum.valueOf(basis);}

        DynamicObject[] wc;
        if (EmptyUtil.isEmpty(workcalendar)) {
            wc = null;
        } else {
            wc = new DynamicObject[workcalendar.size()];
            wc = workcalendar.toArray(wc);
        }

        if (EmptyUtil.isAnyoneEmpty(referdate, freq, basisEnum, date)){
            return BigDecimal.ZERO;
        }

        return struct_calZeroRate(referdate, PayFrequeEnum.valueOf(freq), basisEnum, wc, date, DF);
    }

    /**
     * 给定基准日，根据已有的折现因子结果集计算任一日期的折现因子：
     * 早于首个日期按首个有效金融工具推算，晚于最后日期按最后两点日均远期外推，其余按插值方式计算
     *
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @param referdate 基准日期
     * @param date_i    要查询的日期
     * @param interpType 插值方式
     * @param bondDealType 债券交易类型，(中买外卖,中卖外买)
     * @param workCalendar 工作日历
     * @param wc          营业日历
     * @param firstRow    第一个有效的金融工具分录行
     * @param dateList    所有日期列表
     * @param result      已有的折现因子结果
     * @param basisEnum   计息基础
     * @return 折现因子
     */
    public static BigDecimal zero_getDfByDate(Date startDate, Date endDate, Date referdate, Date date_i, String interpType, String bondDealType, DynamicObjectCollection workCalendar, DynamicObject[] wc
            , DynamicObject firstRow, List<Date> dateList, Map<Date, BigDecimal> result, BasisEnum basisEnum) {
        // Works on a copy of the caller's Date object.
        date_i = new Date(date_i.getTime());
        BigDecimal df_i = BigDecimal.ONE;
        // Three regions. Inside [startDate, endDate] the factor is interpolated. Before startDate
        // it comes from the first curve row via calDF_delay. After endDate it is extrapolated
        // log-linearly through the last two nodes, so dateList needs at least two dates.
        if (!date_i.before(startDate) && !date_i.after(endDate)) {
            df_i = getDF_between(interpType, referdate, date_i, wc, dateList, result, basisEnum);
        }

        if (date_i.before(startDate)){
            //日期早于最前面的日期点
            df_i = calDF_delay(date_i, bondDealType, firstRow, referdate, workCalendar, wc);
        }

        if (date_i.after(endDate)){
            //日期超过了目前所算出的日期点中的最后的日期
            Date nearDate = dateList.get(dateList.size()-2);
            // Example: nodes at 0.97 and 0.94, 360 days apart, queried 720 days after the first
            // give 0.97 × (0.94/0.97)^2 ≈ 0.910928.
            BigDecimal df_near = result.get(nearDate);
            Date nextDate = dateList.get(dateList.size()-1);
            BigDecimal df_next = result.get(nextDate);

            df_i = calDF_DailyForward(date_i, nearDate, df_near, nextDate, df_next, wc, basisEnum);
        }

        return df_i;
    }

    /**
     * 给定收益率曲线，在已知期限尾和首的折现因子的前提下，任一日期的折现因子
     * @param yield 收益率曲线
     * @param startDate 首期限日期
     * @param endDate   尾期限日期
     * @param referdate 基准日期
     * @param date_i 要求的日期
     * @param dateList 所有已构建的日期集
     * @param result   所有参考日对应的折现因子
     * @return
     */
    public static BigDecimal zero_getDfByDate(DynamicObject yield, Date startDate, Date endDate, Date referdate, Date date_i, List<Date> dateList, Map<Date, BigDecimal> result) {
        // Resolves every setting from the curve header and its fintool entries, then delegates.
        String basis = yield.getString("basis");
        String interpType = yield.getString("interptype");
        String bondDealType = yield.getString("bonddealtype");
        DynamicObjectCollection workcalendar = yield.getDynamicObjectCollection("workcalendar");
        DynamicObject[] wc;
        if (EmptyUtil.isEmpty(workcalendar)) {
            wc = null;
        } else {
            wc = new DynamicObject[workcalendar.size()];
            wc = workcalendar.toArray(wc);
        }

        BasisEnum basisEnum = null;
        if (EmptyUtil.isNoEmpty(basis)){basisEnum = BasisEnum.valueOf(basis);}

        DynamicObject firstRow = getFirstValidFintoolEntryRow(yield.getDynamicObjectCollection("fintoolentry"));

        return zero_getDfByDate(startDate, endDate, referdate, date_i, interpType, bondDealType, workcalendar, wc, firstRow, dateList, result, basisEnum);
    }

    /**
     * 生成期限分录
     * @param dateAixsId 日期轴ID
     * @param interpType 收益率曲线插值类型
     * @param bondDealType 债券交易品种
     * @param referdate 基准日期
     * @param payFrequeEnum 折算频率
     * @param basisEnum  计息基础
     * @param workCalendars 工作日历
     * @param adjustMethodEnum 调整方式
     * @param wc 营业日历
     * @param firstRow 第一个有效的金融工具分录
     * @param dateList 所有的日期
     * @param result 所有的折现因子
     * @return
     */
    public static List<Map<String, Object>> zero_getZeroEntry(Long dateAixsId, String interpType, String bondDealType, Date referdate,
                                                              PayFrequeEnum payFrequeEnum, BasisEnum basisEnum,
                                                              DynamicObjectCollection workCalendars, AdjustMethodEnum adjustMethodEnum, DynamicObject[] wc
            , DynamicObject firstRow, List<Date> dateList, Map<Date, BigDecimal> result) {
        // Fewer than two nodes stops the build with a user-facing exception, because extrapolating
        // past the end needs two points.
        if (EmptyUtil.isEmpty(dateList) || dateList.size() <=1 ){
            throw new KDBizException(ResManager.loadKDString("收益率曲线构造及计算至少需要两个折现因子，请添加金融工具。","YieldCurveHelper_0", "tmc-md-common" ));
        }

        List<Map<String, Object>> zeroEntrys = new ArrayList<>(dateList.size());

        // Missing settings return an empty list.
        if (EmptyUtil.isAnyoneEmpty(dateAixsId, interpType, referdate, payFrequeEnum, basisEnum, adjustMethodEnum, dateList, result)) {
            return zeroEntrys;
        }

        //加载日期轴
        DynamicObject dateAxis = TmcDataServiceHelper.loadSingle(dateAixsId, "tbd_dateaxis");
        //期限分录
        DynamicObjectCollection entrys = dateAxis.getDynamicObjectCollection("entrys");
         // The query bounds are the first and last nodes, which relies on dateList being sorted.
         Date startDate = dateList.get(0);
         Date endDate = dateList.get(dateList.size() -1);

        // Each date-axis point term becomes a date from the reference date, rolled by the adjust
        // method, and is then valued. Each output row carries the date, the factor and the zero
        // rate in percent.
        for (int i = 0; i < entrys.size(); i++) {
            Map<String, Object> entryRow = new HashMap<>(3);
            String curTerm = entrys.get(i).getString("point");
            Date date_i = TermUtils.getDateByTerm(curTerm, referdate);
            date_i = TradeBusinessHelper.callAdjustSettleDate(workCalendars, date_i, adjustMethodEnum);

            //根据期限计算期限对应的折现因子
            BigDecimal df_i = zero_getDfByDate(startDate, endDate, referdate, date_i, interpType, bondDealType, workCalendars, wc, firstRow, dateList, result, basisEnum );
            //根据复利方式计算零息利率
            BigDecimal zeroRate = struct_calZeroRate(referdate, payFrequeEnum, basisEnum, wc, date_i, df_i);
            entryRow.put("date_zero", date_i);
            entryRow.put("disfactor_zero", df_i);
            entryRow.put("zerorate_zero", zeroRate);
            zeroEntrys.add(entryRow);
        }
        return zeroEntrys;
    }

    /**
     * 根据已构造的折现因子，计算给定日期的折现因子、零息利率或远期利率
     * @param queryType    计算类型 收益率、折现因子、远期利率
     * @param interpType   插值方式
     * @param bondDealType 中卖外买/中买外卖
     * @param referdate    基准日期
     * @param basisEnum    计息基础
     * @param workCalendar 营业日历
     * @param wc           日期
     * @param firstRow     首个有效金融工具分录
     * @param result       折现因子计算结果
     * @param dateList     日期序列
     * @return Map-期限是Key，折现因子or零息利率为value
     */
    public static Map<Date, BigDecimal> getDFOrZeroRate(ReturnValTypeEnum queryType, String interpType, String bondDealType, Date referdate, PayFrequeEnum payFrequeEnum
            , BasisEnum basisEnum, DynamicObjectCollection workCalendar, DynamicObject[] wc, DynamicObject firstRow, Date furdate, List<Date> querydateList, List<Date> dateList, Map<Date, BigDecimal> result) {
        //初始化返回结果
        Map<Date, BigDecimal> querydateResult = new HashMap<>(querydateList.size());
        // Missing settings return an empty map. querydateList must be non-null, since it sizes the
        // map before that check.
        if (EmptyUtil.isAnyoneEmpty(interpType, referdate, payFrequeEnum, basisEnum, dateList, result)) {return querydateResult;}

        Date startDate = dateList.get(0);
        Date endDate = dateList.get(dateList.size()-1);

        BigDecimal df_fur = BigDecimal.ONE;
        // Forward queries need the factor at furdate; at the reference date that factor is 1.
        if (queryType == ReturnValTypeEnum.furrate){
            if (furdate.compareTo(referdate)==0){
                df_fur = BigDecimal.ONE;
            }else
            df_fur = zero_getDfByDate(startDate, endDate, referdate, furdate, interpType, bondDealType, workCalendar, wc, firstRow, dateList, result, basisEnum);
        }

        //根据期限序列依次计算折现因子和零息利率
        for (int i = 0; i < querydateList.size(); i++) {
            Date date_i = querydateList.get(i);
            //根据期限计算期限对应的折现因子
            BigDecimal df_i = zero_getDfByDate(startDate, endDate, referdate, date_i, interpType, bondDealType, workCalendar, wc, firstRow, dateList, result, basisEnum);
            if (queryType == ReturnValTypeEnum.df){
                //折现因子
                querydateResult.put(date_i, df_i);
            }else if (queryType == ReturnValTypeEnum.rate){
                //零息利率
                BigDecimal zeroRate = struct_calZeroRate(referdate, payFrequeEnum, basisEnum, wc, date_i, df_i);
                querydateResult.put(date_i, zeroRate);
            }else {
                //远期利率，如果日期与远期日一致，用零息利率替代
                if (date_i.compareTo(furdate)==0){
                    // A zero-length forward period is reported as the zero rate to that date.
                    BigDecimal furRate = struct_calZeroRate(referdate, payFrequeEnum, basisEnum, wc, date_i, df_i);
                    querydateResult.put(date_i, furRate);
                }else {
                    // Simple forward rate from furdate: (df_fur / df_i − 1) / accrual × 100, with
                    // both factors rounded to 10 places first. Factors 0.99 and 0.97 over 0.5
                    // years give ≈ 4.1237.
                    BigDecimal d = TradeBusinessHelper.getBaseBasis(furdate, date_i, basisEnum, wc, null, null);
                    df_fur = df_fur.setScale(10, BigDecimal.ROUND_HALF_UP);
                    df_i = df_i.setScale(10, BigDecimal.ROUND_HALF_UP);
                    BigDecimal furRate = ((df_fur.divide(df_i, 10, BigDecimal.ROUND_HALF_UP)).subtract(BigDecimal.ONE).divide(d, 10, BigDecimal.ROUND_HALF_UP)).multiply(Constants.ONE_HUNDRED);
                    querydateResult.put(date_i, furRate);
                }
            }
        }
        return querydateResult;
    }

    /**
     * 求解折现因子结果集
     * @param yield         收益率曲线
     * @param queryType     计算类型 折现因子、零息利率、远期利率
     * @param dateList      所有折现因子的日期行
     * @param result        所有折现因子的值
     * @return  查询日期对应的折现因子或利率
     */
    public static Map<Date, BigDecimal> getDFOrZeroRate(DynamicObject yield, ReturnValTypeEnum queryType, Date referdate, Date furdate, List<Date> querydateList, List<Date> dateList, Map<Date, BigDecimal> result) {
        // Resolves settings from the curve header. An empty basis or frequency becomes null, and
        // the delegate then returns an empty map.
        String basis = yield.getString("basis");
        String freq = yield.getString("frequency");
        String interpType = yield.getString("interptype");
        String bondDealType = yield.getString("bonddealtype");

        DynamicObjectCollection workcalendar = yield.getDynamicObjectCollection("workcalendar");
        DynamicObject[] wc;
        if (EmptyUtil.isEmpty(workcalendar)) {
            wc = null;
        } else {
            wc = new DynamicObject[workcalendar.size()];
            wc = workcalendar.toArray(wc);
        }

        BasisEnum basisEnum = null;
        if (EmptyUtil.isNoEmpty(basis)){basisEnum = BasisEnum.valueOf(basis);}

        PayFrequeEnum payFrequeEnum = null;
        if (EmptyUtil.isNoEmpty(freq)){ payFrequeEnum = PayFrequeEnum.valueOf(freq);}

        DynamicObject firstRow = getFirstValidFintoolEntryRow(yield.getDynamicObjectCollection("fintoolentry"));

        return getDFOrZeroRate(queryType, interpType, bondDealType, referdate, payFrequeEnum, basisEnum, workcalendar, wc, firstRow, furdate, querydateList, dateList, result);
    }

    /**
     * @param fintoolEntry 金融工具分录
     * @return 第一行用于构造曲线的金融工具分录，没有则为null
     */
    private static DynamicObject getFirstValidFintoolEntryRow(DynamicObjectCollection fintoolEntry) {
        // Returns the first row flagged isforcurve_fin, or null when there is none. After
        // fillAllDFByFintool this also skips matured bonds that it flagged off.
        DynamicObject firstRow = null;
        for (int i = 0; i < fintoolEntry.size(); i++) {
            if (fintoolEntry.get(i).getBoolean("isforcurve_fin")) {
                firstRow = fintoolEntry.get(i);
                break;
            }
        }
        return firstRow;
    }

    /**
     * 计算图表上的y轴坐标值，根据x轴
     * @param xDateList x轴日期列表
     * @param interpType    零息收益率曲线插值类型
     * @param bondDealType  债券交易类型
     * @param referdate     基准日期
     * @param payFrequeEnum 付息频率
     * @param basisEnum     计息基础
     * @param workCalendars 工作日历
     * @param adjustMethodEnum 调整方式
     * @param wc            营业日历
     * @param firstFin      首行
     * @param dateList      已构造的日期序列
     * @param result        折现因子计算结果
     * @return  y轴的零息利率
     */
    public static List chart_getY(List<Date> xDateList, String interpType, String bondDealType, Date referdate, PayFrequeEnum payFrequeEnum, BasisEnum basisEnum
            , DynamicObjectCollection workCalendars, AdjustMethodEnum adjustMethodEnum, DynamicObject[] wc, DynamicObject firstFin, List<Date> dateList, Map<Date, BigDecimal> result) {
        // Same valuation as zero_getZeroEntry, giving one zero rate in percent per x-axis date. It
        // returns an empty list instead of throwing when settings are missing or fewer than two
        // nodes are there to extrapolate past the end.
        List<Number> yNumber = new ArrayList<>(xDateList.size());

        if (EmptyUtil.isAnyoneEmpty(interpType, referdate, payFrequeEnum, basisEnum, adjustMethodEnum, dateList, result) || dateList.size() < 2){
            return yNumber;
        }

        Date startDate = dateList.get(0);
        Date endDate = dateList.get(dateList.size() -1);

        for (Date date_i : xDateList) {
            //根据期限计算期限对应的折现因子
            BigDecimal df_i = zero_getDfByDate(startDate, endDate, referdate, date_i, interpType, bondDealType, workCalendars, wc, firstFin, dateList, result, basisEnum );
            //根据复利方式计算零息利率
            BigDecimal zeroRate = struct_calZeroRate(referdate, payFrequeEnum, basisEnum, wc, date_i, df_i);
            yNumber.add(zeroRate);
        }
        return yNumber;
    }

    /**
     * 计算图表上的y轴坐标值，根据x轴
     * @param xDateList x轴日期列表
     * @param yield 收益率曲线
     * @param referdate 基准日期
     * @param dateList 所有的期限结构日期
     * @param result   所有的期限结构日期对应的折现因子
     * @return y轴的零息利率
     */
    public static List chart_getY(List<Date> xDateList, DynamicObject yield, Date referdate, List<Date> dateList, Map<Date, BigDecimal> result) {

        String basis = yield.getString("basis");
        String freq = yield.getString("frequency");
        String interpType = yield.getString("interptype");
        String bondDealType = yield.getString("bonddealtype");
        String adjustmethod = yield.getString("adjustmethod");
        DynamicObjectCollection workcalendar = yield.getDynamicObjectCollection("workcalendar");
        DynamicObject[] wc;
        if (EmptyUtil.isEmpty(workcalendar)) {
            wc = null;
        } else {
            wc = new DynamicObject[workcalendar.size()];
            wc = workcalendar.toArray(wc);
        }
        BasisEnum basisEnum = null;
        if (EmptyUtil.isNoEmpty(basis)){basisEnum = BasisEnum.valueOf(basis);}

        PayFrequeEnum payFrequeEnum = null;
        if (EmptyUtil.isNoEmpty(freq)){payFrequeEnum = PayFrequeEnum.valueOf(freq);}

        AdjustMethodEnum adjustMethodEnum = null;
        if (EmptyUtil.isNoEmpty(adjustmethod)){adjustMethodEnum = AdjustMethodEnum.valueOf(adjustmethod);}

        //准备日期和折现因子，已构造的
        DynamicObjectCollection entry_struct = yield.getDynamicObjectCollection("structentry");
        // Rebuilds the curve from stored structure rows flagged isforcurve_struct. They are
        // appended, in row order, to the dateList and result the caller passed, with factors
        // rounded to 10 places.
        for (int i = 0; i < entry_struct.size(); i++) {
            DynamicObject row = entry_struct.get(i);
            if (row.getBoolean("isforcurve_struct")) {
                Date date_i = row.getDate("date_struct");
                BigDecimal df_i = row.getBigDecimal("implieddf_struct");
                dateList.add(date_i);
                df_i = df_i.setScale(10, RoundingMode.HALF_UP);
                result.put(date_i, df_i);
            }
        }
        DynamicObject firstRow = getFirstValidFintoolEntryRow(yield.getDynamicObjectCollection("fintoolentry"));
        return chart_getY(xDateList, interpType, bondDealType, referdate, payFrequeEnum, basisEnum, workcalendar, adjustMethodEnum, wc, firstRow, dateList, result);
    }

    /**
     * 获取期货合约月份的数字
     * @param futureContract
     * @return 0- 2- 5- 8- 11
     */
    private static int future_GetMonth(String futureContract) {
        // Maps the three-letter prefix to a zero-based Calendar month; an unrecognised prefix
        // gives 0.
        String monthS = futureContract.substring(0, 3);
        int month;
        switch (monthS) {
            case "Mar":
                month = 2;
                break;
            case "Jun":
                month = 5;
                break;
            case "Sep":
                month = 8;
                break;
            case "Dec":
                month = 11;
                break;
            default:
                month = 0;
                break;
        }
        return month;
    }

    /**
     * 获取期货合约月份的具体某一天
     * @param year
     * @param month 0- 11
     * @param nth     月中的第几个
     * @param weekday 星期几
     * @return
     */
    protected static Date getTheDate(int year, int month, int nth, int weekday) {
        // Scans the month day by day, counting the days that fall on the given weekday (0 = Sunday,
        // 3 = Wednesday, 5 = Friday). It returns the nth such day at midnight, or null if the month
        // has fewer.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.YEAR, year);
        time.set(Calendar.MONTH, month);
        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        int day = time.getActualMaximum(Calendar.DATE); //day为月总天数

        int dayOfWeek, countWeek = 0;
        for (int i = 1; i <= day; i++) {
            time.set(Calendar.DATE, i);
            dayOfWeek = time.get(Calendar.DAY_OF_WEEK) - 1;//0-周日 1-周一,依次类推
            if (weekday == dayOfWeek) {
                countWeek++;
            }
            if (nth == countWeek) {
                return time.getTime();
            }
        }
        return null;
    }

    /**
     * 计算金融工具对应的折现因子，生成期限结构
     * @param yieldline 收益率曲线
     */
    public static void generateStructEntry(DynamicObject yieldline) {
        // The reference date is always the current date from TcDateUtils, so builds run on
        // different days give different structures.
        Date referdate = TcDateUtils.getCurrentDate();
        String freq = yieldline.getString("frequency");  //付息频率
        DynamicObjectCollection fintoolEntry = yieldline.getDynamicObjectCollection("fintoolentry");
        if (EmptyUtil.isNoEmpty(freq)){
            List<Date> dateList = new ArrayList<>(fintoolEntry.size());
            Map<Date, BigDecimal> result = new HashMap<>(fintoolEntry.size());
            //根据金融工具计算折现因子
            fillAllDFByFintool(yieldline, referdate, dateList, result);

            if (EmptyUtil.isNoEmpty(dateList)) {
                DynamicObjectCollection structentry = yieldline.getDynamicObjectCollection("structentry");
                // Existing structure rows are replaced entirely, but only when the build produced
                // at least one date; an empty build leaves them as they were.
                structentry.clear();

                //填充期限结构
                for (Date date : dateList) {
                    // Only nodes strictly after the reference date become structure rows.
                    if (referdate != null && referdate.compareTo(date) >= 0) {
                        continue;
                    }
                    DynamicObject dynamicObject = structentry.addNew();
                    dynamicObject.set("date_struct", date);
                    dynamicObject.set("implieddf_struct", result.get(date));
                    dynamicObject.set("isforcurve_struct", true);
                }
            }
        }
    }

    /**
     * 推算未来的期货合约
     * @param referdate 基准日期
     * @param fintoolEntry 金融工具分录
     */
    private static void rebuildFutureContract(Date referdate, DynamicObjectCollection fintoolEntry) {
        // 基准日期
        if (referdate == null) {
            return;
        }
        // January–February map to Mar, March–May to Jun, June–August to Sep, and
        // September–December to Dec of the reference year.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(referdate);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);//0-11
        int index = 0;
        if (month < 2) {
            index = 0;  //Mar
        } else if (month < 5) {
            index = 1; //Jun
        } else if (month < 8) {
            index = 2; //Sep
        } else if (month < 12) {
            index = 3; //Dec
        } else {
            index = 0;
        }

        // 依次为期货分录分配后续的季月合约
        for (int i = 0; i < fintoolEntry.size(); i++) {
            DynamicObject fintool = fintoolEntry.get(i);
            // Every future row is overwritten with the next contract in entry order, rolling over
            // to Mar of the following year after Dec. Starting from April, three future rows get
            // Jun, Sep and Dec, and a fourth gets Mar of the next year.
            if (TradeToolEnum.isFuture(fintool.getString("fintool_fin"))) {
                String futureContract = contract[index] + Integer.toString(year);
                fintool.set("futurecontract_fin", futureContract);
                if (++index == 4) {
                    index = 0;
                    year++;
                }
            }
        }
    }
}
