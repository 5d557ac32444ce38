// Stand-in for the platform's kd.bos.algo.MapFunction: turns each row into a row of the result meta.
package kd.bos.algo;

public interface MapFunction {

    RowMeta getResultRowMeta();

    Object[] map(Row row);
}
