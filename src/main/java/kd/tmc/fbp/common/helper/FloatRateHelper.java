/*
 * Recomputes the frate column of float-rate rows from the latest reference rate effective on a
 * date. The overload without an id set copies the input, reads the referenced rate ids from one
 * copy and updates the other. getReferRateDataMap supplies dated rates newest first, and
 * updateFloatRate keeps only the first entry for each id.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 浮动利率：浮动利率存款按参考利率（tbd_referencerate）在日期当时的值加减浮动点
 */
public class FloatRateHelper {

    private static final String FLOAT = "float";

    /** 刷新浮动利率行的 frate，字段不变 */
    public static DataSet updateFloatRate(DataSet ds, Date date) {
        DataSet[] copies = DataSetHelper.copy(ds);
        return updateFloatRate(copies[1], getReferRateIds(copies[0]), date);
    }

    /**
     * 浮动利率（interesttype 为 float）且有参考利率的行：frate = 参考利率 ± ratefloatpoint × 0.01（ratesign 为 add/subtract）
     */
    public static DataSet updateFloatRate(DataSet ds, Set<Long> referRateIds, Date date) {
        // No ids means nothing to join, so the input is returned unchanged without a query.
        if (referRateIds.isEmpty()) {
            return ds;
        }
        DataSetBuilder builder = Algo.create("FloatRateHelper.updateFloatRate").createDataSetBuilder(
                new RowMeta(new String[]{"referrateid", "referrate"}, new DataType[]{DataType.LongType, DataType.BigDecimalType}));
        // Ids absent from the map get no row here, so the join leaves referrate null and frate
        // keeps its value.
        for (Map.Entry<Long, Map<Date, String>> entry : getReferRateDataMap(referRateIds, date).entrySet()) {
            if (!entry.getValue().isEmpty()) {
                // The first value is the one with the newest effective date, because of the
                // descending sort.
                builder.append(new Object[]{entry.getKey(), new BigDecimal(entry.getValue().values().iterator().next())});
            }
        }
        // Example: reference 3.45, ratesign add and ratefloatpoint 20 give 3.45 + 0.01*20 = 3.65;
        // subtract gives 3.25; any other sign or a null point leaves 3.45. Non-float rows and rows
        // without a reference rate keep their frate.
        return ds.leftJoin(builder.build()).on("referencerate", "referrateid")
                .select(ds.getRowMeta().getFieldNames(), new String[]{"referrate"}).finish()
                .updateField("frate", "case when interesttype = '" + FLOAT + "' and referrate is not null then referrate"
                        + " + (case when ratesign = 'add' then 0.01 when ratesign = 'subtract' then -0.01 else 0 end)"
                        + " * (case when ratefloatpoint is null then 0 else ratefloatpoint end) else frate end")
                .removeFields("referrate");
    }

    /** 浮动利率行引用的参考利率id，读完关闭 ds */
    public static Set<Long> getReferRateIds(DataSet ds) {
        Set<Long> ids = new HashSet<>();
        for (Row row : ds) {
            Long id = row.getLong("referencerate");
            // Null and 0 ids are skipped.
            if (FLOAT.equals(row.getString("interesttype")) && id != null && id != 0L) {
                ids.add(id);
            }
        }
        // Closes the DataSet it was given, which is why the caller passes it a copy.
        ds.close();
        return ids;
    }

    /** 每个参考利率在截止日（含）前的生效日期与利率（百分数字符串），生效日期新的在前 */
    public static Map<Long, Map<Date, String>> getReferRateDataMap(Set<Long> referRateIds, Date endDate) {
        Map<Long, Map<Date, String>> result = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("tbd_referencerate", "id, entrys.effectdate, entrys.rate",
                new QFilter[]{new QFilter("id", "in", referRateIds), new QFilter("entrys.effectdate", "<=", endDate)},
                "entrys.effectdate desc")) {
            // A repeated date for one id overwrites the earlier entry; the LinkedHashMap keeps the
            // query's newest-first order.
            result.computeIfAbsent(row.getLong("id"), k -> new LinkedHashMap<>())
                    .put(row.getDate("entrys.effectdate"), row.getBigDecimal("entrys.rate").toPlainString());
        }
        return result;
    }
}
