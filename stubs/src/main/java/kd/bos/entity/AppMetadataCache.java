// Stand-in for the platform's kd.bos.entity.AppMetadataCache: applications (id, number) kept in table t_meta_app.
package kd.bos.entity;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppMetadataCache {

    static {
        DB.execute(DBRoute.meta, "CREATE TABLE IF NOT EXISTS t_meta_app (fid VARCHAR(50) PRIMARY KEY, fnumber VARCHAR(100))");
    }

    /** The application found by its number or its id; null when none is registered. */
    public static AppInfo getAppInfo(String appNumberOrId) {
        return DB.query(DBRoute.meta, "SELECT fid FROM t_meta_app WHERE fnumber = ? OR fid = ?",
                new Object[]{appNumberOrId, appNumberOrId}, rs -> rs.next() ? new AppInfo(rs.getString(1)) : null);
    }

    /** Setup member: registers an application as the platform's app repository would hold it. */
    public static void putAppInfo(String id, String number) {
        DB.execute(DBRoute.meta, "MERGE INTO t_meta_app (fid, fnumber) KEY (fid) VALUES (?, ?)", new Object[]{id, number});
    }

    public static class AppInfo {
        private final String id;

        AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
