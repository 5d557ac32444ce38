// Stand-in for the platform's kd.bos.orm.query.QFilter: a filter on property paths, compiled to SQL with parameters.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.UnaryOperator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;

public class QFilter implements Serializable {

    public static final String equals = "=";
    public static final String in = "in";

    private final String property;
    private final String cp;
    private final Object value;
    private final Object[] params;
    private final boolean express;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null, false);
    }

    private QFilter(String property, String cp, Object value, Object[] params, boolean express) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.params = params;
        this.express = express;
    }

    /** A filter written as an expression over property paths, with '?' for each parameter. */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, null, null, params, false);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    /** Compares a property with a raw SQL expression (e.g. another column). */
    public static QFilter sqlExpress(String property, String cp, String sqlExpress) {
        return new QFilter(property, cp, sqlExpress, null, true);
    }

    /** Adds the filter with AND; changes this filter and returns it. */
    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Adds the filter with OR; changes this filter and returns it. */
    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public String toSerializedString() {
        return SerializationUtils.serializeToBase64(this);
    }

    public static QFilter fromSerializedString(String text) {
        return (QFilter) SerializationUtils.deSerializeFromBase64(text);
    }

    /**
     * The filter as SQL text "head AND (nested) OR (nested)...", so AND binds tighter than OR as in SQL;
     * translate turns property paths into columns, sqlParams receives the values of the '?' marks.
     */
    public String toSql(UnaryOperator<String> translate, List<Object> sqlParams) {
        StringBuilder sql = new StringBuilder();
        if (cp == null) {
            sql.append(translate.apply(property));
            sqlParams.addAll(Arrays.asList(params));
        } else {
            String col = translate.apply(property);
            String op = cp.trim().toLowerCase();
            if (op.equals("is null") || op.equals("is not null")) {
                sql.append(col).append(' ').append(op.toUpperCase());
            } else if (op.equals("in") || op.equals("not in")) {
                List<Object> values = values(value);
                if (values.isEmpty()) {
                    sql.append(op.equals("in") ? "1 = 0" : "1 = 1");
                } else {
                    sql.append(col).append(op.equals("in") ? " IN (" : " NOT IN (");
                    for (int i = 0; i < values.size(); i++) {
                        sql.append(i > 0 ? ", ?" : "?");
                        sqlParams.add(values.get(i));
                    }
                    sql.append(')');
                }
            } else if (!Arrays.asList("=", "!=", "<>", "<", "<=", ">", ">=", "like", "not like").contains(op)) {
                throw new IllegalArgumentException("Unknown operator " + cp);
            } else if (express) {
                sql.append(col).append(' ').append(op).append(' ').append(value);
            } else if (value == null && (op.equals("=") || op.equals("!=") || op.equals("<>"))) {
                sql.append(col).append(op.equals("=") ? " IS NULL" : " IS NOT NULL");
            } else {
                sql.append(col).append(' ').append(op).append(" ?");
                sqlParams.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        for (Object[] nest : nests) {
            sql.append(' ').append(nest[0]).append(" (").append(((QFilter) nest[1]).toSql(translate, sqlParams)).append(')');
        }
        return sql.toString();
    }

    private static List<Object> values(Object value) {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else if (value != null) {
            values.add(value);
        }
        values.replaceAll(v -> v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        return values;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property);
        if (cp == null) {
            text.append(' ').append(Arrays.toString(params));
        } else {
            Object v = value != null && value.getClass().isArray() ? values(value) : value;
            text.append(' ').append(cp).append(' ').append(v);
        }
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
