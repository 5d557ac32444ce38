// Stand-in for the platform's kd.bos.algo.dataset.AbstractDataSet: a DataSet held in an H2 temporary table; every operation runs as SQL.
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.db.DB;

public abstract class AbstractDataSet implements DataSet {

    private static final AtomicLong SEQ = new AtomicLong();
    private static Connection functionsOn;
    private static final List<String> DROPS = new ArrayList<>();
    private static final Set<String> NO_ALIAS_AFTER = new HashSet<>(Arrays.asList(
            "case", "when", "then", "else", "and", "or", "not", "is", "in", "like", "between", "as", "distinct"));
    private static final Set<String> NOT_ALIAS = new HashSet<>(Arrays.asList("null", "end", "true", "false"));

    private final String table;
    private final RowMeta rowMeta;
    private boolean closed;
    private Iterator<Row> cursor;

    protected AbstractDataSet(String table, RowMeta rowMeta) {
        this.table = table;
        this.rowMeta = rowMeta;
    }

    public void checkClosed() {
        if (closed) {
            throw new AlgoException("DataSet is closed");
        }
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        if (cursor == null) {
            cursor = iterator();
        }
        return cursor.hasNext();
    }

    @Override
    public Row next() {
        if (cursor == null) {
            cursor = iterator();
        }
        return cursor.next();
    }

    @Override
    public Iterator<Row> iterator() {
        checkClosed();
        List<Row> rows = new ArrayList<>();
        synchronized (DB.class) {
            try (Statement st = conn().createStatement();
                 ResultSet rs = st.executeQuery("SELECT * FROM " + table + " ORDER BY _ROWID_")) {
                DataType[] types = rowMeta.getDataTypes();
                while (rs.next()) {
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < types.length; i++) {
                        values[i] = readValue(rs.getObject(i + 1), types[i]);
                    }
                    rows.add(AbstractRow.of(rowMeta, values));
                }
            } catch (SQLException e) {
                throw new AlgoException(e.getMessage(), e);
            }
        }
        return rows.iterator();
    }

    @Override
    public boolean isEmpty() {
        checkClosed();
        synchronized (DB.class) {
            try (Statement st = conn().createStatement();
                 ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
                rs.next();
                return rs.getLong(1) == 0;
            } catch (SQLException e) {
                throw new AlgoException(e.getMessage(), e);
            }
        }
    }

    /** Drops the table; inside an open transaction the drop waits for a later close (DDL would commit it). */
    @Override
    public void close() {
        if (!closed) {
            closed = true;
            synchronized (DB.class) {
                DROPS.add(table);
                try {
                    if (conn().getAutoCommit()) {
                        for (String t : DROPS) {
                            run("DROP TABLE IF EXISTS " + t);
                        }
                        DROPS.clear();
                    }
                } catch (SQLException e) {
                    throw new AlgoException(e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public DataSet copy() {
        return filter("true");
    }

    @Override
    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    @Override
    public DataSet filter(String expr, Map<String, Object> params) {
        List<Object> args = new ArrayList<>();
        String where = expr(expr, sides(), params, args);
        return query(rowMeta.getFieldNames(), "SELECT * FROM " + table + " T WHERE " + where + " ORDER BY T._ROWID_", args);
    }

    @Override
    public DataSet select(String fields) {
        return select(splitItems(fields).toArray(new String[0]));
    }

    @Override
    public DataSet select(String[] fields) {
        List<String> names = new ArrayList<>();
        List<String> exprs = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        for (String item : fields) {
            String[] parsed = parseItem(item, sides());
            exprs.add(expr(parsed[0], sides(), null, args));
            names.add(parsed[1]);
        }
        return project(names, exprs, args);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        return addFields(new String[]{expr}, new String[]{alias});
    }

    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        List<String> names = new ArrayList<>(Arrays.asList(rowMeta.getFieldNames()));
        List<String> sqls = new ArrayList<>();
        for (String name : names) {
            sqls.add(column("T", name));
        }
        List<Object> args = new ArrayList<>();
        for (int i = 0; i < exprs.length; i++) {
            sqls.add(expr(exprs[i], sides(), null, args));
            names.add(aliases[i]);
        }
        return project(names, sqls, args);
    }

    @Override
    public DataSet updateField(String field, String expr) {
        return updateFields(new String[]{field}, new String[]{expr});
    }

    @Override
    public DataSet updateFields(String[] fields, String[] exprs) {
        List<String> names = Arrays.asList(rowMeta.getFieldNames());
        List<String> sqls = new ArrayList<>();
        for (String name : names) {
            sqls.add(column("T", name));
        }
        List<Object> args = new ArrayList<>();
        for (int i = 0; i < fields.length; i++) {
            sqls.set(rowMeta.getFieldIndex(fields[i]), expr(exprs[i], sides(), null, args));
        }
        return project(names, sqls, args);
    }

    @Override
    public DataSet removeFields(String... fields) {
        List<String> names = new ArrayList<>();
        List<String> sqls = new ArrayList<>();
        for (String name : rowMeta.getFieldNames()) {
            boolean removed = false;
            for (String f : fields) {
                removed |= f.equalsIgnoreCase(name);
            }
            if (!removed) {
                names.add(name);
                sqls.add(column("T", name));
            }
        }
        return project(names, sqls, new ArrayList<>());
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Groupby(fields);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType joinType) {
        return new Join((AbstractDataSet) right, joinType);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    @Override
    public JoinDataSet rightJoin(DataSet right) {
        return join(right, JoinType.RIGHT);
    }

    @Override
    public DataSet union(DataSet... others) {
        String[] names = rowMeta.getFieldNames();
        List<String> sqls = new ArrayList<>();
        List<AbstractDataSet> all = new ArrayList<>();
        all.add(this);
        for (DataSet other : others) {
            all.add((AbstractDataSet) other);
        }
        for (AbstractDataSet ds : all) {
            ds.checkClosed();
            boolean byName = true;
            for (String n : names) {
                byName &= ds.rowMeta.getFieldIndex(n, false) >= 0;
            }
            StringBuilder sql = new StringBuilder("SELECT ");
            for (int i = 0; i < names.length; i++) {
                String name = ds.rowMeta.getField(byName ? ds.rowMeta.getFieldIndex(names[i]) : i).getName();
                sql.append(i > 0 ? ", " : "").append(column("T", name));
            }
            sqls.add(sql.append(" FROM ").append(ds.table).append(" T ORDER BY T._ROWID_").toString());
        }
        return materialize(names, sqls, new ArrayList<>());
    }

    @Override
    public DataSet orderBy(String[] fields) {
        StringBuilder order = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (String item : fields) {
            String text = item.trim();
            String dir = "";
            String lower = text.toLowerCase();
            if (lower.endsWith(" asc") || lower.endsWith(" desc")) {
                dir = text.substring(text.lastIndexOf(' '));
                text = text.substring(0, text.lastIndexOf(' '));
            }
            order.append(expr(text, sides(), null, args)).append(dir).append(", ");
        }
        return query(rowMeta.getFieldNames(), "SELECT * FROM " + table + " T ORDER BY " + order + "T._ROWID_", args);
    }

    @Override
    public DataSet top(int n) {
        return query(rowMeta.getFieldNames(), "SELECT * FROM " + table + " T ORDER BY T._ROWID_ LIMIT " + n, new ArrayList<>());
    }

    @Override
    public DataSet distinct() {
        String cols = columns("T", rowMeta.getFieldNames());
        return query(rowMeta.getFieldNames(), "SELECT " + cols + " FROM " + table + " T GROUP BY " + cols
                + " ORDER BY MIN(T._ROWID_)", new ArrayList<>());
    }

    @Override
    public DataSet[] splitByFilter(String[] exprs, boolean includeOthers) {
        List<DataSet> result = new ArrayList<>();
        StringBuilder any = new StringBuilder();
        for (String e : exprs) {
            result.add(filter(e));
            any.append(any.length() > 0 ? " OR " : "").append('(').append(e).append(')');
        }
        if (includeOthers) {
            result.add(filter("NOT COALESCE(" + any + ", FALSE)"));
        }
        return result.toArray(new DataSet[0]);
    }

    @Override
    public DataSet[] splitByGroup(String[] fields) {
        DataSet keys = select(fields).distinct();
        List<DataSet> result = new ArrayList<>();
        for (Row key : keys) {
            StringBuilder cond = new StringBuilder("true");
            List<Object> args = new ArrayList<>();
            for (int i = 0; i < fields.length; i++) {
                cond.append(" AND ").append(column("T", rowMeta.getField(fields[i]).getName())).append(" IS NOT DISTINCT FROM ?");
                args.add(key.get(i));
            }
            result.add(query(rowMeta.getFieldNames(), "SELECT * FROM " + table + " T WHERE " + cond + " ORDER BY T._ROWID_", args));
        }
        keys.close();
        return result.toArray(new DataSet[0]);
    }

    @Override
    public DataSet map(MapFunction function) {
        List<Object[]> rows = new ArrayList<>();
        for (Row row : this) {
            rows.add(function.map(row));
        }
        return create(function.getResultRowMeta(), rows);
    }

    /** A builder of a DataSet with the given fields. */
    public static DataSetBuilder builder(RowMeta rowMeta) {
        return new Builder(rowMeta);
    }

    /** SQL function behind the expression {@code to_date(text, pattern)} (SimpleDateFormat pattern). */
    public static Timestamp toDate(String text, String pattern) throws ParseException {
        return text == null ? null : new Timestamp(new SimpleDateFormat(pattern).parse(text).getTime());
    }

    static DataSet create(RowMeta meta, List<Object[]> rows) {
        String table = newTable(meta);
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (");
        for (int i = 0; i < meta.getFieldCount(); i++) {
            sql.append(i > 0 ? ", ?" : "?");
        }
        synchronized (DB.class) {
            try (PreparedStatement ps = conn().prepareStatement(sql.append(')').toString())) {
                for (Object[] row : rows) {
                    for (int i = 0; i < meta.getFieldCount(); i++) {
                        ps.setObject(i + 1, i < row.length ? param(row[i]) : null);
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            } catch (SQLException e) {
                throw new AlgoException(e.getMessage(), e);
            }
        }
        return new AbstractDataSet(table, meta) { };
    }

    private DataSet query(String[] names, String sql, List<Object> args) {
        return materialize(names, Collections.singletonList(sql), args);
    }

    private DataSet project(List<String> names, List<String> sqls, List<Object> args) {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < sqls.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(sqls.get(i));
        }
        sql.append(" FROM ").append(table).append(" T ORDER BY T._ROWID_");
        return query(names.toArray(new String[0]), sql.toString(), args);
    }

    /** Runs the selects in order into a new table typed by their union's result; args feed a single select. */
    private static DataSet materialize(String[] names, List<String> selects, List<Object> args) {
        StringBuilder all = new StringBuilder();
        for (String s : selects) {
            all.append(all.length() > 0 ? " UNION ALL (" : "(").append(s).append(')');
        }
        synchronized (DB.class) {
            try {
                DataType[] types = new DataType[names.length];
                try (PreparedStatement ps = conn().prepareStatement(selects.size() == 1 ? selects.get(0) : all.toString())) {
                    ResultSetMetaData md = ps.getMetaData();
                    for (int i = 0; i < names.length; i++) {
                        types[i] = DataType.fromSqlType(md.getColumnType(i + 1));
                    }
                }
                RowMeta meta = new RowMeta(names, types);
                String table = newTable(meta);
                for (String select : selects) {
                    try (PreparedStatement ps = conn().prepareStatement("INSERT INTO " + table + " " + select)) {
                        for (int i = 0; selects.size() == 1 && i < args.size(); i++) {
                            ps.setObject(i + 1, param(args.get(i)));
                        }
                        ps.executeUpdate();
                    }
                }
                return new AbstractDataSet(table, meta) { };
            } catch (SQLException e) {
                throw new AlgoException(e.getMessage() + " in " + all, e);
            }
        }
    }

    private static String newTable(RowMeta meta) {
        String table = "ALGO_DS_" + SEQ.incrementAndGet();
        StringBuilder ddl = new StringBuilder("CREATE LOCAL TEMPORARY TABLE ").append(table).append(" (");
        Field[] fields = meta.getFields();
        for (int i = 0; i < fields.length; i++) {
            ddl.append(i > 0 ? ", " : "").append(quote(fields[i].getName())).append(' ').append(fields[i].getDataType().getSqlType());
        }
        run(ddl.append(") TRANSACTIONAL").toString());
        return table;
    }

    private static void run(String sql) {
        synchronized (DB.class) {
            try (Statement st = conn().createStatement()) {
                st.execute(sql);
            } catch (SQLException e) {
                throw new AlgoException(e.getMessage(), e);
            }
        }
    }

    private static Connection conn() throws SQLException {
        Connection c = DB.getConnection();
        if (c != functionsOn) {
            try (Statement st = c.createStatement()) {
                st.execute("CREATE ALIAS IF NOT EXISTS ALGO_TO_DATE FOR 'kd.bos.algo.dataset.AbstractDataSet.toDate'");
            }
            functionsOn = c;
        }
        return c;
    }

    private static Object param(Object v) {
        return v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v;
    }

    private static Object readValue(Object v, DataType type) {
        if (v instanceof Timestamp || v instanceof java.sql.Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof BigDecimal && ((BigDecimal) v).scale() < 0) {
            return ((BigDecimal) v).setScale(0);
        }
        return v;
    }

    private static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    private static String column(String alias, String name) {
        return alias + "." + quote(name);
    }

    private static String columns(String alias, String[] names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            sb.append(sb.length() > 0 ? ", " : "").append(column(alias, n));
        }
        return sb.toString();
    }

    private Object[][] sides() {
        checkClosed();
        return new Object[][]{{"T", rowMeta}};
    }

    /** Splits a select list at top-level commas (outside parentheses and quotes). */
    public static List<String> splitItems(String text) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean inString = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                inString = !inString;
            } else if (!inString && c == '(') {
                depth++;
            } else if (!inString && c == ')') {
                depth--;
            } else if (!inString && depth == 0 && c == ',') {
                items.add(text.substring(start, i));
                start = i + 1;
            }
        }
        items.add(text.substring(start));
        return items;
    }

    /** {expression, output name} of a select item {@code expr [as] alias}. */
    private static String[] parseItem(String item, Object[][] sides) {
        List<int[]> toks = tokens(item);
        String text = item.trim();
        int n = toks.size();
        if (n >= 2 && toks.get(n - 1)[0] == 'w') {
            String last = item.substring(toks.get(n - 1)[1], toks.get(n - 1)[2]);
            int[] prev = toks.get(n - 2);
            String prevText = item.substring(prev[1], prev[2]).toLowerCase();
            boolean alias = !NOT_ALIAS.contains(last.toLowerCase())
                    && (prev[0] == 'w' && !NO_ALIAS_AFTER.contains(prevText) || prev[0] == 's' || prev[0] == 'n' || ")".equals(prevText));
            if (n >= 3 && "as".equals(prevText)) {
                return new String[]{item.substring(0, prev[1]), last};
            }
            if (alias) {
                return new String[]{item.substring(0, prev[2]), last};
            }
        }
        if (n == 1 && toks.get(0)[0] == 'w') {
            for (Object[] side : sides) {
                int idx = ((RowMeta) side[1]).getFieldIndex(text, false);
                if (idx >= 0) {
                    return new String[]{text, ((RowMeta) side[1]).getField(idx).getName()};
                }
            }
        }
        return new String[]{text, text};
    }

    /** Tokens as {kind, start, end}: kind 'w' word (dots allowed), 's' string, 'n' number, 'o' other. */
    private static List<int[]> tokens(String s) {
        List<int[]> toks = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '\'') {
                i++;
                while (i < s.length()) {
                    if (s.charAt(i) == '\'' && (i + 1 >= s.length() || s.charAt(i + 1) != '\'')) {
                        break;
                    }
                    i += s.charAt(i) == '\'' ? 2 : 1;
                }
                toks.add(new int[]{'s', start, Math.min(i + 1, s.length())});
                i++;
            } else if (Character.isDigit(c)) {
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                toks.add(new int[]{'n', start, i});
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_$.".indexOf(s.charAt(i)) >= 0)) {
                    i++;
                }
                toks.add(new int[]{'w', start, i});
            } else {
                toks.add(new int[]{'o', start, ++i});
            }
        }
        return toks;
    }

    /** Translates an expression: field names become quoted columns (sides in order of preference), named params become ?. */
    private static String expr(String text, Object[][] sides, Map<String, Object> params, List<Object> args) {
        StringBuilder sql = new StringBuilder();
        int pos = 0;
        for (int[] tok : tokens(text)) {
            sql.append(text, pos, tok[1]);
            pos = tok[2];
            String word = text.substring(tok[1], tok[2]);
            if (tok[0] != 'w') {
                sql.append(word);
                continue;
            }
            boolean call = text.substring(tok[2]).trim().startsWith("(");
            String col = call ? null : resolve(word, sides);
            if (col != null) {
                sql.append(col);
            } else if (!call && params != null && params.containsKey(word)) {
                Object v = params.get(word);
                if (v != null && v.getClass().isArray() && !(v instanceof byte[])) {
                    v = Arrays.asList((Object[]) v);
                }
                if (v instanceof Collection) {
                    StringBuilder list = new StringBuilder();
                    for (Object o : (Collection<?>) v) {
                        list.append(list.length() > 0 ? ", ?" : "?");
                        args.add(o);
                    }
                    sql.append('(').append(list.length() > 0 ? list : "NULL").append(')');
                } else {
                    sql.append('?');
                    args.add(v);
                }
            } else if (call && "to_date".equalsIgnoreCase(word)) {
                sql.append("ALGO_TO_DATE");
            } else {
                sql.append(word);
            }
        }
        return sql.append(text.substring(pos)).toString();
    }

    private static String resolve(String word, Object[][] sides) {
        for (Object[] side : sides) {
            RowMeta meta = (RowMeta) side[1];
            int idx = meta.getFieldIndex(word, false);
            if (idx >= 0) {
                return column((String) side[0], meta.getField(idx).getName());
            }
        }
        return null;
    }

    private static final class Builder implements DataSetBuilder {

        private final RowMeta rowMeta;
        private final List<Object[]> rows = new ArrayList<>();

        Builder(RowMeta rowMeta) {
            this.rowMeta = rowMeta;
        }

        @Override
        public DataSetBuilder append(Object[] values) {
            rows.add(values.clone());
            return this;
        }

        @Override
        public DataSetBuilder append(Row row) {
            rows.add(RowUtil.toArray(row));
            return this;
        }

        @Override
        public DataSet build() {
            return create(rowMeta, rows);
        }
    }

    private final class Groupby implements GroupbyDataSet {

        private final String[] keys;
        private final List<String> names = new ArrayList<>();
        private final List<String> sqls = new ArrayList<>();
        private final List<Object> args = new ArrayList<>();

        Groupby(String[] keys) {
            this.keys = keys;
            for (String key : keys) {
                String[] parsed = parseItem(key, sides());
                names.add(parsed[1]);
                sqls.add(expr(parsed[0], sides(), null, args));
            }
        }

        private GroupbyDataSet agg(String fn, String field, String alias) {
            sqls.add(fn + "(" + expr(field, sides(), null, args) + ")");
            names.add(alias != null ? alias : parseItem(field, sides())[1]);
            return this;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            return agg("SUM", field, null);
        }

        @Override
        public GroupbyDataSet sum(String field, String alias) {
            return agg("SUM", field, alias);
        }

        @Override
        public GroupbyDataSet max(String field) {
            return agg("MAX", field, null);
        }

        @Override
        public DataSet finish() {
            StringBuilder sql = new StringBuilder("SELECT ");
            for (int i = 0; i < sqls.size(); i++) {
                sql.append(i > 0 ? ", " : "").append(sqls.get(i));
            }
            sql.append(" FROM ").append(table).append(" T");
            if (keys.length == 0) {
                sql.append(" HAVING COUNT(*) > 0");
            } else {
                sql.append(" GROUP BY ").append(String.join(", ", sqls.subList(0, keys.length)));
            }
            return query(names.toArray(new String[0]), sql.append(" ORDER BY MIN(T._ROWID_)").toString(), args);
        }
    }

    private final class Join implements JoinDataSet {

        private final AbstractDataSet right;
        private final JoinType type;
        private final StringBuilder on = new StringBuilder("TRUE");
        private String[] leftItems;
        private String[] rightItems = new String[0];

        Join(AbstractDataSet right, JoinType type) {
            this.right = right;
            this.type = type;
            right.checkClosed();
            checkClosed();
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            on.append(" AND ").append(column("L", rowMeta.getField(leftField).getName()))
                    .append(" = ").append(column("R", right.rowMeta.getField(rightField).getName()));
            return this;
        }

        @Override
        public JoinDataSet select(String[] fields) {
            return select(fields, new String[0]);
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftItems = leftFields;
            this.rightItems = rightFields;
            return this;
        }

        @Override
        public DataSet finish() {
            Object[][] leftFirst = {{"L", rowMeta}, {"R", right.rowMeta}};
            Object[][] rightFirst = {{"R", right.rowMeta}, {"L", rowMeta}};
            if (leftItems == null) {
                leftItems = rowMeta.getFieldNames();
                List<String> rest = new ArrayList<>();
                for (String name : right.rowMeta.getFieldNames()) {
                    if (rowMeta.getFieldIndex(name, false) < 0) {
                        rest.add(name);
                    }
                }
                rightItems = rest.toArray(new String[0]);
            }
            List<String> names = new ArrayList<>();
            StringBuilder sql = new StringBuilder("SELECT ");
            List<Object> args = new ArrayList<>();
            for (int i = 0; i < leftItems.length + rightItems.length; i++) {
                boolean left = i < leftItems.length;
                Object[][] sides = left ? leftFirst : rightFirst;
                String[] parsed = parseItem(left ? leftItems[i] : rightItems[i - leftItems.length], sides);
                sql.append(i > 0 ? ", " : "").append(expr(parsed[0], sides, null, args));
                names.add(parsed[1]);
            }
            sql.append(" FROM ").append(table).append(" L ").append(type.name()).append(" JOIN ").append(right.table)
                    .append(" R ON ").append(on).append(type == JoinType.RIGHT ? " ORDER BY R._ROWID_, L._ROWID_" : " ORDER BY L._ROWID_, R._ROWID_");
            return query(names.toArray(new String[0]), sql.toString(), args);
        }
    }
}
