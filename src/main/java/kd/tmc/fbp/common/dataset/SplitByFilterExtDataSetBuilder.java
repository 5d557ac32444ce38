/*
 * Splits one DataSet into several by filter expressions, with named parameters bound from a map.
 * The constructor only stores its inputs, and split() does all the work. Each expression yields
 * its own DataSet, so one row can appear in several.
 */
package kd.tmc.fbp.common.dataset;

import java.util.Arrays;
import java.util.Map;

import kd.bos.algo.DataSet;

/**
 * 按过滤表达式拆分DataSet，表达式可引用命名参数
 */
public class SplitByFilterExtDataSetBuilder {

    private final DataSet dataSet;

    private final String[] filterExprs;

    private final Map<String, Object> params;

    private final boolean includeOthers;

    /**
     * @param dataSet       原始DataSet，拆分后不再可用
     * @param filterExprs   过滤表达式数组
     * @param params        表达式内引用的参数值
     * @param includeOthers 是否将不满足任一表达式的行放入最后一个DataSet
     */
    public SplitByFilterExtDataSetBuilder(DataSet dataSet, String[] filterExprs, Map<String, Object> params,
            boolean includeOthers) {
        this.dataSet = dataSet;
        this.filterExprs = filterExprs;
        this.params = params;
        this.includeOthers = includeOthers;
    }

    /** 每个表达式一个DataSet（一行可进入多个），需要时最后再加一个其余行的DataSet */
    public DataSet[] split() {
        // Example: two expressions with includeOthers give count 3. Copies 0 and 1 are filtered by
        // their own expressions, and copy 2 keeps only rows that match neither.
        int count = filterExprs.length + (includeOthers ? 1 : 0);
        String[] all = new String[count];
        Arrays.fill(all, "true");
        // The all-true filters only produce independent full copies; the real filters are applied
        // to each copy afterwards.
        DataSet[] copies = dataSet.splitByFilter(all, false);
        StringBuilder any = new StringBuilder();
        for (int i = 0; i < filterExprs.length; i++) {
            copies[i] = copies[i].filter(filterExprs[i], params);
            any.append(i > 0 ? " or " : "").append('(').append(filterExprs[i]).append(')');
        }
        // With no expressions, any stays empty and the single extra copy keeps every row
        // unfiltered.
        if (includeOthers && any.length() > 0) {
            // The case expression inverts the OR of all expressions, so only rows that no
            // expression accepts remain.
            copies[count - 1] = copies[count - 1].filter("case when " + any + " then false else true end", params);
        }
        return copies;
    }
}
