// Stand-in for the platform's kd.bos.algo.Algo: entry point creating DataSets (H2 temporary tables) and cached DataSets.
package kd.bos.algo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.dataset.AbstractDataSet;

public class Algo {

    static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    /** The key only names the computation. */
    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return AbstractDataSet.builder(rowMeta);
    }

    /** A DataSet of the inputs' rows, with the first input's fields. */
    public DataSet createDataSet(Input... inputs) {
        DataSetBuilder builder = createDataSetBuilder(inputs[0].getRowMeta());
        for (Input input : inputs) {
            for (Object[] row : input.getRows()) {
                builder.append(row);
            }
        }
        return builder.build();
    }

    public CachedDataSet.Builder createCachedDataSetBuilder(RowMeta rowMeta, CacheHint hint) {
        return new CachedDataSet.Builder(hint);
    }

    /** The cached DataSet of that id; AlgoException when none is cached (or it expired). */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet ds = cacheId == null ? null : CACHE.get(cacheId);
        if (ds == null || ds.isExpired()) {
            throw new AlgoException("No cached DataSet: " + cacheId);
        }
        return ds;
    }
}
