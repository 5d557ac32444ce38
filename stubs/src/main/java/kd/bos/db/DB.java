// Stand-in for the platform's kd.bos.db.DB: every route runs on one embedded H2 database.
package kd.bos.db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;

public class DB {

    /**
     * This one connection serves every caller and every route, and each statement commits at once
     * under JDBC's default auto-commit, unlike the platform, whose routes reach their own
     * databases.
     */
    private static Connection connection;
    private static boolean allTables;

    /** The one in-memory H2 database behind the ORM services, the raw SQL and the algo DataSets. */
    public static synchronized Connection getConnection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection("jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1;DEFAULT_NULL_ORDERING=HIGH", "sa", "");
                run("CREATE TABLE IF NOT EXISTS T_META_EntityInfo (FId VARCHAR, FEntityNumber VARCHAR, FEntityKey VARCHAR,"
                        + " FTableName VARCHAR, FTableId BIGINT, PRIMARY KEY (FEntityNumber, FEntityKey))");
                run("CREATE TABLE IF NOT EXISTS T_BOTP_BillTracker (FID BIGINT, FSTableId BIGINT, FSBillId BIGINT,"
                        + " FTTableId BIGINT, FTBillId BIGINT, FCreateTime TIMESTAMP)");
                run("CREATE TABLE IF NOT EXISTS t_meta_formdesign (FId VARCHAR, FNumber VARCHAR, FIsv VARCHAR, FType VARCHAR)");
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return raw(sql, () -> {
            try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    /** Runs the query and hands its rows out as a DataSet; column names keep the case the SQL writes them in. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        ORM.Rows rows = raw(sql, () -> {
            try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                String[] names = new String[md.getColumnCount()];
                int[] types = new int[names.length];
                for (int i = 0; i < names.length; i++) {
                    names[i] = md.getColumnLabel(i + 1);
                    Matcher m = Pattern.compile("(?i)\\b" + Pattern.quote(names[i]) + "\\b").matcher(sql);
                    names[i] = m.find() ? m.group() : names[i];
                    types[i] = md.getColumnType(i + 1);
                }
                ORM.Rows result = new ORM.Rows(names, types);
                while (rs.next()) {
                    Object[] row = new Object[names.length];
                    for (int i = 0; i < names.length; i++) {
                        row[i] = fromDb(rs.getObject(i + 1));
                    }
                    result.values.add(row);
                }
                return result;
            }
        });
        return ORM.toDataSet(algoKey, rows);
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return raw(sql, () -> {
            try (PreparedStatement ps = prepare(sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    /** Runs the statement once per parameter array (arrays of values or of SqlParameter). */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(route, sql, params.get(i));
        }
        return counts;
    }

    private interface SqlCall<T> {
        T run() throws Exception;
    }

    /** Runs given SQL; a missing table first has every entity of the classpath metadata create its tables. */
    private static <T> T raw(String sql, SqlCall<T> call) {
        try {
            try {
                return call.run();
            } catch (SQLException e) {
                int code = e.getErrorCode();
                if (allTables || (code != 42102 && code != 42103 && code != 42104)) {
                    throw e;
                }
                // The platform fails at once when a table is missing; here the first missing-table
                // error builds the tables of every entity once, and the flag stops a second
                // attempt.
                allTables = true;
                EntityMetadataCache.loadAll();
                return call.run();
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    /** A statement with its parameters bound (SqlParameter values unwrapped, dates as timestamps, booleans as '1'/'0'). */
    public static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
            if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            } else if (v instanceof Boolean) {
                v = (Boolean) v ? "1" : "0";
            }
            ps.setObject(i + 1, v);
        }
        return ps;
    }

    /** Runs a statement of the stand-in itself. */
    public static void run(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    /** A JDBC value as the platform hands it out: java.util.Date for dates and times, String for large text. */
    public static Object fromDb(Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        try {
            return v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : v;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
