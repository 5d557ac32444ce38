// Stand-in for the platform's kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil: voucher white-list rows kept in table t_ai_voucherwhitelist.
package kd.bos.ext.fi.ai;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class DapBuildVoucherCommonUtil {

    public enum executeType {
        INSERTWRITE, DELETEWRITE
    }

    static {
        DB.execute(DBRoute.base, "CREATE TABLE IF NOT EXISTS t_ai_voucherwhitelist (fbilltype VARCHAR(100), fop VARCHAR(100),"
                + " fbillid BIGINT, forgid BIGINT)");
    }

    /** Writes (INSERTWRITE) or deletes (DELETEWRITE) one white-list row per bill id. */
    public static Boolean executeWriteBillDBOperation(String billType, String operation, List<Long> billIds,
                                                      Map<Long, Long> billMainOrgIds, executeType type) {
        for (Long billId : billIds) {
            DB.execute(DBRoute.base, "DELETE FROM t_ai_voucherwhitelist WHERE fbilltype = ? AND fbillid = ?",
                    new Object[]{billType, billId});
            if (type == executeType.INSERTWRITE) {
                DB.execute(DBRoute.base, "INSERT INTO t_ai_voucherwhitelist (fbilltype, fop, fbillid, forgid) VALUES (?, ?, ?, ?)",
                        new Object[]{billType, operation, billId, billMainOrgIds.get(billId)});
            }
        }
        return Boolean.TRUE;
    }
}
