/*
 * Converts the amount columns of a DataSet into a target currency by joining a rate for each row's
 * currency, with rates fetched for the root organization of an org view. The first overload splits
 * the input into two copies, takes the distinct currency column from one and converts the other.
 * The second does the conversion and returns a DataSet with the input's field names.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * 金额折算：按组织视图根组织的汇率把DataSet中的金额字段折成目标币
 */
public class AmountTransHelper {

    private static final String TRANS_RATE = "transrate";

    /**
     * 把金额字段从各行币种折成目标币，其余字段及字段名不变
     * @param ds            原始数据
     * @param orgViewId     组织视图id，按其根组织取汇率
     * @param baseCurrency  目标币（本位币）
     * @param currencyField 行币种字段
     * @param transFields   需折算的金额字段
     * @param date          汇率日期
     */
    public static DataSet tranDataSetRate(DataSet ds, Long orgViewId, Long baseCurrency, String currencyField,
            Set<String> transFields, Date date) {
        DataSet[] copies = DataSetHelper.copy(ds);
        DataSet currencyDs = copies[0].select(new String[]{currencyField}).distinct();
        return tranDataSetRate(copies[1], currencyDs, orgViewId, baseCurrency, currencyField, transFields, date);
    }

    /**
     * 同上，行币种已由 currencyDs（一列币种id）给出
     */
    public static DataSet tranDataSetRate(DataSet ds, DataSet currencyDs, Long orgViewId, Long baseCurrency,
            String currencyField, Set<String> transFields, Date date) {
        List<Long> currencyIds = new ArrayList<>();
        for (Row row : currencyDs) {
            // Null currencies are skipped, so they get no rate row.
            if (row.get(0) != null) {
                currencyIds.add(((Number) row.get(0)).longValue());
            }
        }
        long orgId = Long.parseLong(TmcOrgDataHelper.getOrgRootId(orgViewId));
        DataSet rateDs = TmcBusinessBaseHelper.getExChangeDataSet(currencyIds, baseCurrency, orgId, date, true);
        // The left join keeps every input row; the rate column is renamed transrate for the
        // expressions below.
        DataSet result = ds.leftJoin(rateDs).on(currencyField, "tarcurrency")
                .select(ds.getRowMeta().getFieldNames(), new String[]{"rate " + TRANS_RATE}).finish();
        String[] fields = transFields.toArray(new String[0]);
        String[] exprs = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            // Each field becomes field * transrate, so 100 at rate 7.1 becomes 710; transrate is
            // then dropped.
            exprs[i] = fields[i] + " * " + TRANS_RATE;
        }
        return result.updateFields(fields, exprs).removeFields(TRANS_RATE);
    }
}
