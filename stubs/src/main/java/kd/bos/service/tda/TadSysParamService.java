// Stand-in for the platform's dispatch to the tda application's tadSysParamService (reached through DispatchServiceHelper): system parameters kept in table t_tda_sysparam.
package kd.bos.service.tda;

import java.math.BigDecimal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class TadSysParamService {

    static {
        DB.execute(DBRoute.base, "CREATE TABLE IF NOT EXISTS t_tda_sysparam (fnumber VARCHAR(100) PRIMARY KEY,"
                + " fvalue VARCHAR(2000), ftype VARCHAR(20))");
    }

    /** Setup member: keeps a parameter value (Integer, Long, BigDecimal, Boolean or String) under its name. */
    public static void setSysParamValue(String name, Object value) {
        DB.execute(DBRoute.base, "MERGE INTO t_tda_sysparam (fnumber, fvalue, ftype) KEY (fnumber) VALUES (?, ?, ?)",
                new Object[]{name, value == null ? null : String.valueOf(value), value == null ? null : value.getClass().getSimpleName()});
    }

    /** The value kept under the name, in the type it was kept in; null when none is kept. */
    public Object getSysParamValue(String name) {
        return DB.query(DBRoute.base, "SELECT fvalue, ftype FROM t_tda_sysparam WHERE fnumber = ?", new Object[]{name}, rs -> {
            if (!rs.next() || rs.getString(1) == null) {
                return null;
            }
            String value = rs.getString(1);
            switch (rs.getString(2)) {
                case "Integer":
                    return Integer.valueOf(value);
                case "Long":
                    return Long.valueOf(value);
                case "BigDecimal":
                    return new BigDecimal(value);
                case "Boolean":
                    return Boolean.valueOf(value);
                default:
                    return value;
            }
        });
    }
}
