// Stand-in for the platform's kd.bos.algo.DataSetBuilder: collects rows for a new DataSet.
package kd.bos.algo;

public interface DataSetBuilder {

    DataSetBuilder append(Object[] values);

    DataSetBuilder append(Row row);

    DataSet build();
}
