// Stand-in for the platform's kd.bos.servicehelper.botp.BFTrackerServiceHelper: bill links read from T_BOTP_BillTracker, followed up or down the chain.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * A link is a tracker row (source table and bill, target table and bill). A "dirt" link is one that the target's
 * own link table (first item of its link set) does not confirm.
 */
public class BFTrackerServiceHelper {

    /** Bills made from the given bills, at any depth, by entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> bills = new LinkedHashMap<>();
        for (BFRowLinkDownNode root : loadBillLinkDownNodes(entityNumber, billIds, false).values()) {
            for (BFRowLinkDownNode node : root.findAllChildNodes()) {
                bills.computeIfAbsent(entityOf(node.getRowId()), k -> new HashSet<>()).add(node.getRowId().getBillId());
            }
        }
        return bills;
    }

    /** Bills the given bills were made from, at any depth, by entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> bills = new LinkedHashMap<>();
        for (BFRowLinkUpNode root : loadBillLinkUpNodes(entityNumber, billIds, false).values()) {
            for (BFRowLinkUpNode node : root.findAllSourceNodes()) {
                bills.computeIfAbsent(entityOf(node.getRowId()), k -> new HashSet<>()).add(node.getRowId().getBillId());
            }
        }
        return bills;
    }

    /** The link trees of the given bills that have targets (links are kept per bill, so entryKey is not used). */
    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, String entryKey, Long[] billIds) {
        List<BFRowLinkDownNode> nodes = new ArrayList<>();
        for (BFRowLinkDownNode root : loadBillLinkDownNodes(entityNumber, billIds, false).values()) {
            if (!root.getChildNodes().isEmpty()) {
                nodes.add(root);
            }
        }
        return nodes;
    }

    /** The link trees of the given bills that have sources (entryKey is not used). */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityNumber, String entryKey, Long[] billIds) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        for (BFRowLinkUpNode root : loadBillLinkUpNodes(entityNumber, billIds, false).values()) {
            if (!root.getSourceNodes().isEmpty()) {
                nodes.add(root);
            }
        }
        return nodes;
    }

    /** One tree per bill, following only dirt links when onlyDirt. */
    public static Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes(String entityNumber, Long[] billIds, boolean onlyDirt) {
        Map<Long, BFRowLinkDownNode> roots = new LinkedHashMap<>();
        for (Long billId : billIds) {
            roots.put(billId, downNode(rowId(entityNumber, billId), onlyDirt, new HashSet<>()));
        }
        return roots;
    }

    public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entityNumber, Long[] billIds, boolean onlyDirt) {
        Map<Long, BFRowLinkUpNode> roots = new LinkedHashMap<>();
        for (Long billId : billIds) {
            roots.put(billId, upNode(rowId(entityNumber, billId), onlyDirt, new HashSet<>()));
        }
        return roots;
    }

    /** The dirt links from each bill to its direct targets; bills without any are left out. */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entityNumber, Long[] billIds) {
        Map<Long, List<BFRow>> rows = new HashMap<>();
        for (Long billId : billIds) {
            List<BFRow> dirt = new ArrayList<>();
            for (BFRow link : links(true, rowId(entityNumber, billId))) {
                if (isDirt(link)) {
                    dirt.add(link);
                }
            }
            if (!dirt.isEmpty()) {
                rows.put(billId, dirt);
            }
        }
        return rows;
    }

    static void saveLink(String sourceEntity, Long sourceBillId, String targetEntity, Long targetBillId) {
        DB.execute(DBRoute.basedata, "INSERT INTO T_BOTP_BillTracker (FID, FSTABLEID, FSBILLID, FTTABLEID, FTBILLID, FCREATETIME)"
                + " VALUES (?, ?, ?, ?, ?, ?)", new Object[]{DBServiceHelper.genGlobalLongId(), tableId(sourceEntity),
                sourceBillId, tableId(targetEntity), targetBillId, new Date()});
    }

    private static BFRowLinkDownNode downNode(BFRowId id, boolean onlyDirt, Set<BFRowId> path) {
        BFRowLinkDownNode node = new BFRowLinkDownNode(id);
        path.add(id);
        for (BFRow link : links(true, id)) {
            if (!path.contains(link.getId()) && (!onlyDirt || isDirt(link))) {
                node.getChildNodes().add(downNode(link.getId(), onlyDirt, path));
            }
        }
        path.remove(id);
        return node;
    }

    private static BFRowLinkUpNode upNode(BFRowId id, boolean onlyDirt, Set<BFRowId> path) {
        BFRowLinkUpNode node = new BFRowLinkUpNode(id);
        path.add(id);
        for (BFRow link : links(false, id)) {
            if (!path.contains(link.getSId()) && (!onlyDirt || isDirt(link))) {
                node.getSourceNodes().add(upNode(link.getSId(), onlyDirt, path));
            }
        }
        path.remove(id);
        return node;
    }

    /** Tracker rows from (down) or to the bill, each as target row id and source row id. */
    private static List<BFRow> links(boolean down, BFRowId bill) {
        String sql = "SELECT DISTINCT FSTABLEID, FSBILLID, FTTABLEID, FTBILLID FROM T_BOTP_BillTracker WHERE "
                + (down ? "FSTABLEID = ? AND FSBILLID = ?" : "FTTABLEID = ? AND FTBILLID = ?");
        return DB.query(DBRoute.basedata, sql, new Object[]{bill.getMainTableId(), bill.getBillId()}, rs -> {
            List<BFRow> links = new ArrayList<>();
            while (rs.next()) {
                links.add(new BFRow(new BFRowId(rs.getLong("FTTABLEID"), rs.getLong("FTBILLID")),
                        new BFRowId(rs.getLong("FSTABLEID"), rs.getLong("FSBILLID"))));
            }
            return links;
        });
    }

    private static boolean isDirt(BFRow link) {
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(entityOf(link.getId()));
        if (linkSet == null || linkSet.getItems() == null || linkSet.getItems().isEmpty()) {
            return true;
        }
        String sql = "SELECT COUNT(*) FROM " + linkSet.getItems().get(0).getTableName() + " WHERE FId = ? AND FSTableId = ? AND FSBillId = ?";
        Object[] params = {link.getId().getBillId(), link.getSId().getMainTableId(), link.getSId().getBillId()};
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() && rs.getLong(1) == 0);
    }

    private static BFRowId rowId(String entityNumber, Long billId) {
        return new BFRowId(tableId(entityNumber), billId);
    }

    private static Long tableId(String entityNumber) {
        return EntityMetadataCache.loadMainTableDefine(entityNumber).getTableId();
    }

    private static String entityOf(BFRowId rowId) {
        return EntityMetadataCache.loadTableDefine(rowId.getMainTableId()).getEntityNumber();
    }
}
