// Stand-in for the platform's kd.bos.algo.JoinDataSet: a join of two DataSets being set up.
package kd.bos.algo;

public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    /** Fields or expressions (alias allowed) over both sides, left side first. */
    JoinDataSet select(String[] fields);

    /** Left-side and right-side items; an item reads its own side first, then the other. */
    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
