/*
 * Looks up, per market, the yield curve that a pricing rule's entry assigns to that market and
 * curve type, and turns it into discount factors or zero rates on the requested dates.
 * getYieldCurve finds the curve id with one query on the rule's entries and then loads the full
 * curve. calculate has YieldCurveHelper fill a date list and value map for the curve, then pick
 * out the values for the query dates. getDiscfactor always uses the reference curve type, while
 * getRateByYieldCurve takes the type from the caller.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.bean.tc.PriceRuleInfo;
import kd.tmc.fbp.common.bean.tc.YieldCurveInfo;
import kd.tmc.fbp.common.enums.ReturnValTypeEnum;
import kd.tmc.fbp.common.enums.YieldTypeEnum;

/**
 * 市场数据：按定价参数为各市场选定的收益率曲线（tbd_pricerule 分录 entrys：market、yieldtype、yieldcurve）取折现因子与利率
 */
public class MarketDataHelper {

    /**
     * 各市场参考曲线在查询日期上的折现因子
     * @param context    调用方上下文，当前未使用，传 null
     * @param referDate  基准日
     * @param priceRule  定价参数
     * @param marketIds  市场id
     * @param queryDates 查询日期
     * @return 每个市场一个 YieldCurveInfo（无曲线时为 null），其 dfMap 为查询日期到折现因子
     */
    public static PriceRuleInfo getDiscfactor(Object context, Date referDate, DynamicObject priceRule, Long[] marketIds,
            Date[] queryDates) {
        // Sized and indexed like marketIds, so slot i belongs to marketIds[i]. A market without a
        // matching curve leaves its slot null instead of shifting the later entries.
        YieldCurveInfo[] curves = new YieldCurveInfo[marketIds.length];
        for (int i = 0; i < marketIds.length; i++) {
            DynamicObject curve = getYieldCurve(priceRule, YieldTypeEnum.ref, marketIds[i]);
            if (curve == null) {
                continue;
            }
            YieldCurveInfo info = new YieldCurveInfo();
            info.setYieldCurveId((Long) curve.getPkValue());
            info.setYieldType(YieldTypeEnum.ref);
            info.setMarketId(marketIds[i]);
            info.setValType(ReturnValTypeEnum.df);
            info.setReferDate(referDate);
            info.setDfMap(calculate(curve, ReturnValTypeEnum.df, referDate, queryDates));
            curves[i] = info;
        }
        PriceRuleInfo result = new PriceRuleInfo();
        result.setYieldCurve(curves);
        return result;
    }

    /**
     * 市场在该类型曲线上的零息利率（%）
     * @param context 调用方上下文，当前未使用，传 null
     * @return 查询日期到零息利率，无曲线时为空
     */
    public static Map<Date, BigDecimal> getRateByYieldCurve(Object context, YieldTypeEnum yieldType,
            DynamicObject priceRule, long marketId, Date referDate, Date[] queryDates) {
        DynamicObject curve = getYieldCurve(priceRule, yieldType, marketId);
        // When no curve is set, a new mutable empty map is returned, so callers never receive
        // null.
        return curve == null ? new HashMap<>() : calculate(curve, ReturnValTypeEnum.rate, referDate, queryDates);
    }

    private static DynamicObject getYieldCurve(DynamicObject priceRule, YieldTypeEnum yieldType, long marketId) {
        // All three filters must match the same entry row: the rule id, the entry's market and its
        // curve type value. Only the entry's yieldcurve id is read, and the full curve is then
        // loaded by that id.
        DynamicObject row = QueryServiceHelper.queryOne("tbd_pricerule", "entrys.yieldcurve", new QFilter[]{
                new QFilter("id", "=", priceRule.getPkValue()), new QFilter("entrys.market", "=", marketId),
                new QFilter("entrys.yieldtype", "=", yieldType.getValue())});
        return row == null ? null : TmcDataServiceHelper.loadSingle(row.getLong("entrys.yieldcurve"), "tbd_yieldcurve");
    }

    private static Map<Date, BigDecimal> calculate(DynamicObject curve, ReturnValTypeEnum type, Date referDate,
            Date[] queryDates) {
        List<Date> dateList = new ArrayList<>();
        Map<Date, BigDecimal> result = new HashMap<>();
        YieldCurveHelper.fillAllDFByFintool(curve, referDate, dateList, result);
        return YieldCurveHelper.getDFOrZeroRate(curve, type, referDate, null, Arrays.asList(queryDates), dateList, result);
    }
}
