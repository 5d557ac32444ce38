// Stand-in for the platform's kd.bos.orm.ORM: entity rows in H2 tables built from the metadata, queries as SQL.
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * Unlike the platform's ORM, which works on the platform's own database, this stub keeps entities
 * in H2 tables. select resolves dotted property paths to columns and joins each reference or entry
 * path once. It passes all other text through to H2 SQL as written. save, load and delete keep
 * entry and multi-reference rows in child tables keyed by a column named after the owner's primary
 * key column.
 */
public class ORM {

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("select", "case", "when", "then", "else",
            "end", "and", "or", "not", "null", "is", "in", "like", "as", "between", "true", "false", "distinct", "asc",
            "desc", "exists", "escape"));
    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|[0-9][0-9.]*|[A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*");
    private static final Pattern AS_ALIAS = Pattern.compile("(?is)(.*\\S)\\s+as\\s+([A-Za-z_][A-Za-z0-9_]*)");
    private static final Pattern ALIAS = Pattern.compile("(?s)(.*[A-Za-z0-9_)'])\\s+([A-Za-z_][A-Za-z0-9_]*)");

    public static ORM create() {
        return new ORM();
    }

    /** Plain rows of the entity: keys are the aliases, else the paths as written; a bare reference gives its id. */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return toCollection(entityName, select(entityName, selectFields, filters, orderBy, -1));
    }

    /** The result of a query: column keys, SQL types and row values. */
    public static final class Rows {
        public final String[] names;
        public final int[] types;
        public final List<Object[]> values = new ArrayList<>();

        public Rows(String[] names, int[] types) {
            this.names = names;
            this.types = types;
        }
    }

    /** Runs a query of the entity: select items, filters, order and top (top <= 0 means all rows). */
    public static Rows select(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Paths paths = new Paths(type, "t");
        List<String> items = split(selectFields);
        String[] names = new String[items.size()];
        String[] kinds = new String[items.size()];
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < items.size(); i++) {
            String item = items.get(i).trim();
            String expr = item;
            Matcher m = AS_ALIAS.matcher(item);
            if (!m.matches()) {
                m = ALIAS.matcher(item);
                if (m.matches() && (KEYWORDS.contains(m.group(2).toLowerCase()) || endsWithKeyword(m.group(1)))) {
                    m = null;
                }
            }
            if (m != null && m.matches()) {
                expr = m.group(1).trim();
                names[i] = m.group(2);
            } else {
                names[i] = item;
            }
            Object[] resolved = paths.resolve(expr);
            kinds[i] = resolved == null ? null : ((DynamicProperty) resolved[1]).getKind();
            sql.append(i > 0 ? ", " : "").append(resolved == null ? paths.translate(expr) : resolved[0]);
        }
        String order = orderBy == null || orderBy.trim().isEmpty() ? null : paths.translateOrder(orderBy);
        List<Object> params = new ArrayList<>();
        String where = where(type, paths, filters, params);
        sql.append(" FROM ").append(type.getAlias()).append(" t0").append(paths.joins);
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        sql.append(" ORDER BY ").append(order != null ? order : paths.defaultOrder());
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        // Statements run on H2 through DB, so any select item, order or filter text that is not a
        // property path must be valid H2 SQL. Any SQL error is raised as an IllegalStateException
        // naming the statement.
        try (PreparedStatement ps = DB.prepare(sql.toString(), params.toArray()); ResultSet rs = ps.executeQuery()) {
            int[] types = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                types[i] = "boolean".equals(kinds[i]) ? Types.BOOLEAN : rs.getMetaData().getColumnType(i + 1);
            }
            Rows rows = new Rows(names, types);
            while (rs.next()) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    Object v = DB.fromDb(rs.getObject(i + 1));
                    row[i] = "boolean".equals(kinds[i]) && v != null ? "1".equals(v) : v;
                }
                rows.values.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    private static boolean endsWithKeyword(String expr) {
        String[] words = expr.trim().split("\\s+");
        String last = words[words.length - 1].toLowerCase();
        return !"end".equals(last) && KEYWORDS.contains(last);
    }

    /** Filters as SQL; a filter that needs entry rows the select does not join becomes an id subquery. */
    private static String where(MainEntityType type, Paths paths, QFilter[] filters, List<Object> params) {
        if (filters == null || filters.length == 0) {
            return null;
        }
        Paths trial = paths.copy();
        List<Object> trialParams = new ArrayList<>();
        String sql = compile(filters, trial, trialParams);
        if (sql == null) {
            return null;
        }
        if (trial.collections == paths.collections) {
            paths.adopt(trial);
            params.addAll(trialParams);
            return sql;
        }
        Paths sub = new Paths(type, "s");
        sql = compile(filters, sub, params);
        return "t0.fid IN (SELECT s0.fid FROM " + type.getAlias() + " s0" + sub.joins + " WHERE " + sql + ")";
    }

    private static String compile(QFilter[] filters, Paths paths, List<Object> params) {
        StringBuilder sql = new StringBuilder();
        for (QFilter f : filters) {
            if (f != null) {
                sql.append(sql.length() > 0 ? " AND " : "").append('(').append(f.toSql(paths::translate, params)).append(')');
            }
        }
        return sql.length() == 0 ? null : sql.toString();
    }

    /** Property paths of one query: each reference or entry on a path is joined once. */
    private static final class Paths {
        final MainEntityType type;
        final String prefix;
        Map<String, String> aliases = new LinkedHashMap<>();
        StringBuilder joins = new StringBuilder();
        List<String> entrySeqs = new ArrayList<>();
        int collections;

        Paths(MainEntityType type, String prefix) {
            this.type = type;
            this.prefix = prefix;
            aliases.put("", prefix + "0");
        }

        Paths copy() {
            Paths p = new Paths(type, prefix);
            p.aliases = new LinkedHashMap<>(aliases);
            p.joins = new StringBuilder(joins);
            p.entrySeqs = new ArrayList<>(entrySeqs);
            p.collections = collections;
            return p;
        }

        void adopt(Paths p) {
            aliases = p.aliases;
            joins = p.joins;
            entrySeqs = p.entrySeqs;
            collections = p.collections;
        }

        String defaultOrder() {
            StringBuilder order = new StringBuilder(prefix).append("0.fid");
            for (String seq : entrySeqs) {
                order.append(", ").append(seq);
            }
            return order.toString();
        }

        private String join(String path, EntityType table, String column, String on) {
            String alias = aliases.get(path);
            if (alias == null) {
                alias = prefix + aliases.size();
                aliases.put(path, alias);
                joins.append(" LEFT JOIN ").append(table.getAlias()).append(' ').append(alias).append(" ON ")
                        .append(alias).append('.').append(column).append(" = ").append(on);
            }
            return alias;
        }

        /** {column sql, property} for a property path, or null when the text is not one. */
        Object[] resolve(String path) {
            if (!path.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*")) {
                return null;
            }
            String[] segs = path.split("\\.");
            EntityType t = type;
            String alias = prefix + "0";
            StringBuilder walked = new StringBuilder();
            for (int i = 0; i < segs.length; i++) {
                boolean last = i == segs.length - 1;
                DynamicProperty p = t.getProperty(segs[i]);
                if (p == null && last && segs[i].endsWith("_id")) {
                    p = t.getProperty(segs[i].substring(0, segs[i].length() - 3));
                    return p instanceof BasedataProp ? new Object[]{alias + "." + p.getColumn(), p} : null;
                }
                if (p == null || (!last && p.getColumn() != null && !(p instanceof BasedataProp))) {
                    return null;
                }
                walked.append(i > 0 ? "." : "").append(segs[i]);
                if (p.getItemType() != null) {
                    EntityType rows = (EntityType) p.getItemType();
                    int before = aliases.size();
                    String owner = t.getPrimaryKey().getColumn();
                    alias = join(walked.toString(), rows, owner, alias + "." + owner);
                    if (aliases.size() > before) {
                        collections++;
                        if (p instanceof EntryProp) {
                            entrySeqs.add(alias + ".fseq");
                        }
                    }
                    t = rows;
                    if (last) {
                        DynamicProperty key = p instanceof EntryProp ? t.getPrimaryKey() : t.getProperty("fbasedataid");
                        return new Object[]{alias + "." + key.getColumn(), key};
                    }
                } else if (last || (p instanceof BasedataProp && i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1]))) {
                    return new Object[]{alias + "." + p.getColumn(), p};
                } else {
                    MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                    alias = join(walked.toString(), ref, "fid", alias + "." + p.getColumn());
                    t = ref;
                }
            }
            return null;
        }

        /** An expression with its property paths replaced by columns; other words stay as written. */
        String translate(String expr) {
            StringBuilder out = new StringBuilder();
            Matcher m = TOKEN.matcher(expr);
            int pos = 0;
            while (m.find()) {
                out.append(expr, pos, m.start());
                String tok = m.group();
                pos = m.end();
                Object[] resolved = null;
                if (Character.isLetter(tok.charAt(0)) || tok.charAt(0) == '_') {
                    boolean function = expr.substring(pos).matches("(?s)\\s*\\(.*");
                    if (!function && !KEYWORDS.contains(tok.toLowerCase())) {
                        resolved = resolve(tok);
                    }
                }
                out.append(resolved == null ? tok : resolved[0]);
            }
            return out.append(expr.substring(pos)).toString();
        }

        String translateOrder(String orderBy) {
            StringBuilder out = new StringBuilder();
            for (String item : split(orderBy)) {
                out.append(out.length() > 0 ? ", " : "").append(translate(item.trim()));
            }
            return out.toString();
        }
    }

    /** The non-blank items of a list split at top-level commas. */
    private static List<String> split(String text) {
        List<String> parts = AbstractDataSet.splitItems(text);
        parts.removeIf(s -> s.trim().isEmpty());
        return parts;
    }

    /** Query rows as objects whose properties are the row keys. */
    public static DynamicObjectCollection toCollection(String entityName, Rows rows) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String name : rows.names) {
            type.addProperty(new DynamicProperty(name, "id".equalsIgnoreCase(name) ? "id" : "value", null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] values : rows.values) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < values.length; i++) {
                row.set(rows.names[i], values[i]);
            }
            result.add(row);
        }
        return result;
    }

    /** Query rows as a DataSet of the algo engine. */
    public static DataSet toDataSet(String algoKey, Rows rows) {
        DataType[] types = new DataType[rows.types.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = DataType.fromSqlType(rows.types[i]);
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(RowMetaFactory.createRowMeta(rows.names, types));
        for (Object[] row : rows.values) {
            builder.append(row);
        }
        return builder.build();
    }

    /** Creates the tables of an entity and adds missing columns; a row table's owner column is its owner's key. */
    public static void createTables(EntityType type, String owner) {
        createTable(type, type.getPrimaryKey().getColumn(), owner);
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType rows = ((DynamicProperty) p).getItemType();
            if (rows != null) {
                createTables((EntityType) rows, type.getPrimaryKey().getColumn());
            }
        }
    }

    private static void createTable(EntityType t, String key, String owner) {
        StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.getAlias()).append(" (")
                .append(key).append(" BIGINT PRIMARY KEY");
        if (owner != null) {
            ddl.append(", ").append(owner).append(" BIGINT DEFAULT 0");
        }
        DB.run(ddl.append(')').toString());
        for (IDataEntityProperty p : t.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.getColumn() != null && !dp.getColumn().equalsIgnoreCase(key)) {
                DB.run("ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS " + dp.getColumn() + " " + sqlType(dp.getKind()));
            }
        }
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case "id":
            case "long":
            case "basedata":
                return "BIGINT DEFAULT 0";
            case "integer":
            case "seq":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(38,10) DEFAULT 0";
            case "date":
                return "TIMESTAMP";
            case "boolean":
                return "CHAR(1) DEFAULT '0'";
            case "largetext":
                return "CLOB";
            default:
                return "VARCHAR";
        }
    }

    /** Inserts or updates the objects with their entry and multi-reference rows; new objects and rows get ids. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            MainEntityType type = (MainEntityType) o.getDataEntityType();
            writeRow(type, o, null, null, "MERGE INTO ", " KEY(fid)");
            saveRows(type, o);
        }
    }

    private static void saveRows(EntityType t, DynamicObject owner) {
        String ownerColumn = t.getPrimaryKey().getColumn();
        // Each save deletes all of the owner's child rows, recursively, and inserts them again;
        // rows with a non-zero id keep it, others get a new one from genGlobalLongId.
        deleteRows(t, owner.getPkValue());
        for (IDataEntityProperty p : t.getProperties()) {
            EntityType rows = (EntityType) ((DynamicProperty) p).getItemType();
            if (rows == null) {
                continue;
            }
            int seq = 0;
            for (DynamicObject row : owner.getDynamicObjectCollection(p)) {
                seq++;
                if (p instanceof EntryProp && row.getInt("seq") == 0) {
                    row.set("seq", seq);
                }
                writeRow(rows, row, ownerColumn, owner.getPkValue(), "INSERT INTO ", "");
                saveRows(rows, row);
            }
        }
    }

    /** Deletes the rows (entries, multi-references, and theirs) owned by the object of that key. */
    private static void deleteRows(EntityType t, Object key) {
        String ownerColumn = t.getPrimaryKey().getColumn();
        for (IDataEntityProperty p : t.getProperties()) {
            EntityType rows = (EntityType) ((DynamicProperty) p).getItemType();
            if (rows == null) {
                continue;
            }
            String sql = "SELECT " + rows.getPrimaryKey().getColumn() + " FROM " + rows.getAlias() + " WHERE " + ownerColumn + " = ?";
            try (PreparedStatement ps = DB.prepare(sql, new Object[]{key}); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    deleteRows(rows, rs.getLong(1));
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " in " + sql, e);
            }
            DB.run("DELETE FROM " + rows.getAlias() + " WHERE " + ownerColumn + " = ?", key);
        }
    }

    private static void writeRow(EntityType t, DynamicObject o, String ownerColumn, Object owner, String verb, String tail) {
        DynamicProperty pk = t.getPrimaryKey();
        if (toLong(o.getPkValue()) == 0) {
            o.set(pk.getName(), DBServiceHelper.genGlobalLongId());
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (ownerColumn != null) {
            columns.add(ownerColumn);
            values.add(owner);
        }
        for (IDataEntityProperty p : t.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.getColumn() != null) {
                columns.add(dp.getColumn());
                values.add(toColumn(dp, o));
            }
        }
        DB.run(verb + t.getAlias() + " (" + String.join(",", columns) + ")" + tail + " VALUES (" + marks(columns.size()) + ")",
                values.toArray());
    }

    private static Object toColumn(DynamicProperty p, DynamicObject o) {
        Object v = o.get(p instanceof BasedataProp ? p.getName() + "_id" : p.getName());
        switch (p.getKind()) {
            case "basedata":
            case "id":
            case "long":
                return toLong(v);
            case "integer":
            case "seq":
                return v == null ? 0 : v;
            case "decimal":
                return v == null ? BigDecimal.ZERO : v;
            case "boolean":
                return Boolean.TRUE.equals(v) || "1".equals(String.valueOf(v)) || "true".equals(v) ? "1" : "0";
            default:
                return v instanceof Date || v == null ? v : v.toString();
        }
    }

    private static Object fromColumn(DynamicProperty p, Object v) {
        v = DB.fromDb(v);
        switch (p.getKind()) {
            case "basedata":
                return v == null || toLong(v) == 0 ? null : v;
            case "boolean":
                return "1".equals(v);
            case "decimal":
                return v == null ? BigDecimal.ZERO : v;
            default:
                return v;
        }
    }

    private static long toLong(Object v) {
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    /** Full objects of the entity that match: references resolve on first read, entries are filled. */
    public static DynamicObject[] load(String entityName, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Set<Long> ids = new LinkedHashSet<>();
        for (Object[] row : select(entityName, "id", filters, orderBy, top).values) {
            ids.add(toLong(row[0]));
        }
        Map<Long, DynamicObject> objects = new LinkedHashMap<>();
        for (DynamicObject o : readRows(type, "fid", ids, null)) {
            objects.put(toLong(o.getPkValue()), o);
        }
        fill(type, objects);
        List<DynamicObject> ordered = new ArrayList<>();
        for (Long id : ids) {
            ordered.add(objects.get(id));
        }
        return ordered.toArray(new DynamicObject[0]);
    }

    /** Rows of the table whose column holds one of the keys; ownerOf (if given) receives each row's key. */
    private static List<DynamicObject> readRows(EntityType t, String column, Collection<Long> keys, Map<DynamicObject, Long> ownerOf) {
        List<DynamicObject> result = new ArrayList<>();
        if (keys.isEmpty()) {
            return result;
        }
        String key = t.getPrimaryKey().getColumn();
        String order = t.getProperty("seq") != null ? "fseq, " + key : key;
        String sql = "SELECT * FROM " + t.getAlias() + " WHERE " + column + " IN (" + marks(keys.size()) + ") ORDER BY " + order;
        try (PreparedStatement ps = DB.prepare(sql, keys.toArray()); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                DynamicObject o = new DynamicObject(t);
                for (IDataEntityProperty p : t.getProperties()) {
                    DynamicProperty dp = (DynamicProperty) p;
                    if (dp.getColumn() != null) {
                        o.set(dp.getName(), fromColumn(dp, rs.getObject(dp.getColumn())));
                    }
                }
                if (ownerOf != null) {
                    ownerOf.put(o, rs.getLong(column));
                }
                result.add(o);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
        return result;
    }

    private static void fill(EntityType t, Map<Long, DynamicObject> owners) {
        if (owners.isEmpty()) {
            return;
        }
        for (IDataEntityProperty p : t.getProperties()) {
            EntityType rows = (EntityType) ((DynamicProperty) p).getItemType();
            if (rows == null) {
                continue;
            }
            Map<DynamicObject, Long> ownerOf = new HashMap<>();
            Map<Long, DynamicObject> children = new LinkedHashMap<>();
            for (DynamicObject row : readRows(rows, t.getPrimaryKey().getColumn(), owners.keySet(), ownerOf)) {
                owners.get(ownerOf.get(row)).getDynamicObjectCollection(p).add(row);
                children.put(toLong(row.getPkValue()), row);
            }
            fill(rows, children);
        }
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    /** The referenced object of that id: loaded if saved, else holding just the id; null for id 0. */
    public static DynamicObject loadReference(String entityName, Object id) {
        if (toLong(id) == 0) {
            return null;
        }
        DynamicObject[] found = load(entityName, new QFilter("id", "=", toLong(id)).toArray(), null, -1);
        if (found.length > 0) {
            return found[0];
        }
        // An id with no saved row gives an unsaved object holding only that id, not null.
        DynamicObject hollow = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        hollow.set("id", toLong(id));
        return hollow;
    }

    /** Deletes the matching objects with their entry and multi-reference rows; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        DynamicObject[] objects = load(entityName, filters, null, -1);
        for (DynamicObject o : objects) {
            deleteRows((EntityType) o.getDataEntityType(), o.getPkValue());
            DB.run("DELETE FROM " + ((EntityType) o.getDataEntityType()).getAlias() + " WHERE fid = ?", o.getPkValue());
        }
        return objects.length;
    }
}
