// Stand-in for the platform's kd.bos.algo.Input: a source of rows for Algo.createDataSet.
package kd.bos.algo;

public interface Input {

    RowMeta getRowMeta();

    Iterable<Object[]> getRows();
}
