// Stand-in for the platform's kd.bos.algo.DataSet: rows plus a RowMeta; every operation gives a new DataSet.
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    /** A fresh iterator over all rows (hasNext/next on the DataSet itself share one cursor). */
    @Override
    Iterator<Row> iterator();

    boolean isEmpty();

    @Override
    void close();

    DataSet copy();

    DataSet filter(String expr);

    DataSet filter(String expr, Map<String, Object> params);

    DataSet select(String fields);

    DataSet select(String[] fields);

    DataSet addField(String expr, String alias);

    DataSet addFields(String[] exprs, String[] aliases);

    DataSet updateField(String field, String expr);

    DataSet updateFields(String[] fields, String[] exprs);

    DataSet removeFields(String... fields);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet right);

    JoinDataSet join(DataSet right, JoinType joinType);

    JoinDataSet leftJoin(DataSet right);

    JoinDataSet rightJoin(DataSet right);

    DataSet union(DataSet... others);

    DataSet orderBy(String[] fields);

    DataSet top(int n);

    DataSet distinct();

    DataSet[] splitByFilter(String[] exprs, boolean includeOthers);

    DataSet[] splitByGroup(String[] fields);

    DataSet map(MapFunction function);
}
