// Stand-in for the platform's kd.bos.algo.GroupbyDataSet: aggregates over the groups of a DataSet.
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet max(String field);

    /** One row per group (none for an empty DataSet, also with an empty key list). */
    DataSet finish();
}
