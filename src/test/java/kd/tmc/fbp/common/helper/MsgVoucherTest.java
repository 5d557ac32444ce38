/*
 * Checks VoucherHelper.voucherWhiteListOpe by reading t_ai_voucherwhitelist directly. With the
 * last flag true it adds one row per bill id, carrying that bill's org from the map and the
 * operation. With the flag false it removes the given bills' rows. A failing write is logged to
 * standard error rather than thrown, so the test captures System.err to see it.
 */
package kd.tmc.fbp.common.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** MSG1: bills written to and removed from the voucher white list; failures only logged. */
public class MsgVoucherTest {

    /** "billid:orgid:op;" per white-list row of the bill type. */
    private static String whiteList(String billType) {
        // Rows are filtered by bill type and sorted by bill id, so the joined text has a fixed
        // order.
        return DB.query(DBRoute.base, "SELECT fbillid, forgid, fop FROM t_ai_voucherwhitelist WHERE fbilltype = ? ORDER BY fbillid",
                new Object[]{billType}, rs -> {
                    StringBuilder rows = new StringBuilder();
                    while (rs.next()) {
                        rows.append(rs.getLong(1)).append(':').append(rs.getLong(2)).append(':').append(rs.getString(3)).append(';');
                    }
                    return rows.toString();
                });
    }

    @Test
    public void billsAddedThenRemoved() {
        Map<Long, Long> orgs = new HashMap<>();
        orgs.put(11L, 100L);
        orgs.put(12L, 200L);
        VoucherHelper.voucherWhiteListOpe("cas_paybill", "audit", Arrays.asList(11L, 12L), orgs, true);
        assertEquals("11:100:audit;12:200:audit;", whiteList("cas_paybill"));
        // Only bill 11's row is removed; 12 keeps its audit row.
        VoucherHelper.voucherWhiteListOpe("cas_paybill", "unaudit", Collections.singletonList(11L), orgs, false);
        assertEquals("12:200:audit;", whiteList("cas_paybill"));
    }

    @Test
    public void failureLoggedWithItsCauseAndNoBillsNothingWritten() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush pushes each write into the buffer before it is read.
        System.setErr(new PrintStream(log, true));
        try {
            // a bill type too long for the white-list table makes the write fail
            VoucherHelper.voucherWhiteListOpe(String.join("", Collections.nCopies(101, "x")), "audit",
                    Collections.singletonList(1L), Collections.singletonMap(1L, 100L), true);
        } finally {
            // Restoring in finally keeps the real error stream for later tests even if the call
            // throws.
            System.setErr(err);
        }
        // (?s) lets .* run across lines such as a stack trace; the captured log is the failure
        // message.
        assertTrue(log.toString(), log.toString().matches("(?s).*voucherWhiteListOpe error:\\S*Exception.*"));

        // An empty bill list with a null org map writes nothing and does not fail.
        VoucherHelper.voucherWhiteListOpe("cas_recbill", "audit", Collections.<Long>emptyList(), null, true);
        assertEquals("", whiteList("cas_recbill"));
    }
}
