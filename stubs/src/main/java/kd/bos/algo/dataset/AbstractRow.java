// Stand-in for the platform's kd.bos.algo.dataset.AbstractRow: a row's values over its RowMeta, with typed getters.
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final Object[] values;

    protected AbstractRow(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    /** A detached copy of this row. */
    public Row persist() {
        return of(rowMeta, values());
    }

    static AbstractRow of(RowMeta rowMeta, Object[] values) {
        return new Detached(rowMeta, values);
    }

    public Object[] values() {
        return values.clone();
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    @Override
    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    @Override
    public Long getLong(String field) {
        Object v = get(field);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    @Override
    public Integer getInteger(String field) {
        Object v = get(field);
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        return new BigDecimal(v.toString().trim());
    }

    @Override
    public Date getDate(String field) {
        return (Date) get(field);
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }

    private static final class Detached extends AbstractRow {

        private static final long serialVersionUID = 1L;

        Detached(RowMeta rowMeta, Object[] values) {
            super(rowMeta, values);
        }
    }
}
