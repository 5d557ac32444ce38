// Stand-in for the platform's kd.bos.algo.RowUtil.
package kd.bos.algo;

import kd.bos.algo.dataset.AbstractRow;

public class RowUtil {

    /** The row's values in field order, as a new array. */
    public static Object[] toArray(Row row) {
        return ((AbstractRow) row).values();
    }
}
