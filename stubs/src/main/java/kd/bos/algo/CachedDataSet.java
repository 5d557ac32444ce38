// Stand-in for the platform's kd.bos.algo.CachedDataSet: rows kept in process under a cache id until the hint's timeout.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.dataset.AbstractRow;

public class CachedDataSet {

    private final List<Row> rows;
    private final long expireAt;

    CachedDataSet(List<Row> rows, long expireAt) {
        this.rows = rows;
        this.expireAt = expireAt;
    }

    public int getRowCount() {
        return rows.size();
    }

    /** Rows start .. start+limit-1. */
    public List<Row> getList(int start, int limit) {
        return new ArrayList<>(rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size())));
    }

    boolean isExpired() {
        return expireAt > 0 && System.currentTimeMillis() > expireAt;
    }

    /** Collects rows; build() caches them under the hint's id. */
    public static class Builder {

        private final CacheHint hint;
        private final List<Row> rows = new ArrayList<>();

        Builder(CacheHint hint) {
            this.hint = hint;
        }

        public Builder append(Row row) {
            rows.add(((AbstractRow) row).persist());
            return this;
        }

        public CachedDataSet build() {
            long expireAt = hint.getTimeout() > 0 ? System.currentTimeMillis() + hint.getTimeout() : 0;
            CachedDataSet ds = new CachedDataSet(rows, expireAt);
            Algo.CACHE.put(hint.getCacheId(), ds);
            return ds;
        }
    }
}
