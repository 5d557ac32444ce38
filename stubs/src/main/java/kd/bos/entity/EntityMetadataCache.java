// Stand-in for the platform's kd.bos.entity.EntityMetadataCache: entity types read from classpath metadata/<entity>.json.
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.ORM;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    /** The entity's type; its tables are created and its table ids registered on first use. */
    public static synchronized MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            type = read(name);
            TYPES.put(name, type);
            // Unlike the platform's metadata cache, which only reads metadata that is already
            // deployed, this stub creates the entity's tables with ORM and writes a
            // T_META_EntityInfo row for the main entity and each entry the first time a type is
            // asked for.
            ORM.createTables(type, null);
            for (String key : type.getAllEntities().keySet()) {
                DB.run("MERGE INTO T_META_EntityInfo (FId, FEntityNumber, FEntityKey, FTableName, FTableId) KEY(FEntityNumber, FEntityKey)"
                        + " VALUES (?, ?, ?, ?, ?)", name, name, key, type.getAllEntities().get(key).getAlias(), tableId(name, key));
            }
        }
        return type;
    }

    private static long tableId(String entity, String key) {
        return (entity + "#" + key).hashCode() & 0x7fffffffL;
    }

    /** Reads every metadata file on the classpath, so given SQL finds the tables of entities not used yet. */
    public static void loadAll() {
        try {
            Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL dir = dirs.nextElement();
                File[] files = "file".equals(dir.getProtocol()) ? new File(dir.toURI()).listFiles() : null;
                for (File f : files == null ? new File[0] : files) {
                    if (f.getName().endsWith(".json")) {
                        getDataEntityType(f.getName().substring(0, f.getName().length() - 5));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MainEntityType read(String name) {
        JSONObject json;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for entity " + name + " (metadata/" + name + ".json)");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                bytes.write(buf, 0, n);
            }
            json = JSON.parseObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String alias = json.getString("alias") != null ? json.getString("alias") : "t_" + name;
        String display = json.getString("displayName") != null ? json.getString("displayName") : name;
        MainEntityType type = "basedata".equals(json.getString("kind"))
                ? new BasedataEntityType(name, alias, display, json.getString("appId"), json.getString("mainOrg"), json.getString("dbRoute"))
                : new MainEntityType(name, alias, display, json.getString("appId"), json.getString("mainOrg"), json.getString("dbRoute"));
        type.addProperty(new DynamicProperty("id", "id", "fid"));
        addProps(type, json.getJSONArray("props"));
        addEntries(type, type, json.getJSONArray("entries"), "fentryid");
        return type;
    }

    /** Entries (key fentryid) and their sub-entries (key fdetailid), each in its own table. */
    private static void addEntries(MainEntityType main, EntityType owner, JSONArray entries, String key) {
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject e = entries.getJSONObject(i);
            String entryName = e.getString("name");
            EntryType entryType = new EntryType(entryName, e.getString("table") != null ? e.getString("table") : owner.getAlias() + "_" + entryName);
            entryType.addProperty(new DynamicProperty("id", "id", key));
            entryType.addProperty(new DynamicProperty("seq", "seq", "fseq"));
            addProps(entryType, e.getJSONArray("props"));
            main.getAllEntities().put(entryName, entryType);
            addEntries(main, entryType, e.getJSONArray("entries"), "fdetailid");
            EntryProp entryProp = new EntryProp(entryName, e.getString("keyField"));
            entryProp.setItemType(entryType);
            entryProp.setDisplayName(new LocaleString(e.getString("displayName") != null ? e.getString("displayName") : entryName));
            owner.addProperty(entryProp);
        }
    }

    private static void addProps(EntityType owner, JSONArray props) {
        for (int i = 0; props != null && i < props.size(); i++) {
            JSONObject p = props.getJSONObject(i);
            String name = p.getString("name");
            String kind = p.getString("type");
            String column = p.getString("column") != null ? p.getString("column") : "f" + name;
            DynamicProperty prop;
            switch (kind) {
                case "text":
                case "largetext":
                    prop = new TextProp(name, kind, column);
                    break;
                case "decimal":
                    prop = new DecimalProp(name, column);
                    break;
                case "date":
                    prop = new DateTimeProp(name, column);
                    break;
                case "boolean":
                    prop = new BooleanProp(name, column);
                    break;
                case "combo":
                    prop = new ComboProp(name, kind, column, items(p));
                    break;
                case "mulcombo":
                    prop = new MulComboProp(name, column, items(p));
                    break;
                case "basedata":
                    prop = new BasedataProp(name, p.getString("column") != null ? column : column + "id", p.getString("ref"));
                    break;
                case "mulbasedata":
                case "attachment":
                    prop = "attachment".equals(kind) ? new AttachmentProp(name) : new MulBasedataProp(name, kind);
                    String table = p.getString("table") != null ? p.getString("table") : owner.getAlias() + "_" + name;
                    EntityType rows = new EntityType(name, table);
                    rows.addProperty(new DynamicProperty("pkid", "id", "fpkid"));
                    rows.addProperty(new BasedataProp("fbasedataid", "fbasedataid", "attachment".equals(kind) ? "bd_attachment" : p.getString("ref")));
                    prop.setItemType(rows);
                    break;
                default:
                    prop = new DynamicProperty(name, kind, column);
            }
            if (p.getString("displayName") != null) {
                prop.setDisplayName(new LocaleString(p.getString("displayName")));
            }
            owner.addProperty(prop);
        }
    }

    private static List<ValueMapItem> items(JSONObject p) {
        List<ValueMapItem> items = new ArrayList<>();
        JSONObject map = p.getJSONObject("items");
        if (map != null) {
            for (Map.Entry<String, Object> item : map.entrySet()) {
                items.add(new ValueMapItem(item.getKey(), new LocaleString(String.valueOf(item.getValue()))));
            }
        }
        return Collections.unmodifiableList(items);
    }

    /** The tracker table and link table of a target entity (created on first use). */
    public static LinkSetElement getLinkSet(String name) {
        String alias = getDataEntityType(name).getAlias();
        // In this stub the tracker and link tables are created with CREATE TABLE IF NOT EXISTS on
        // every call, whereas the platform reads an entity's link set from its metadata and
        // creates no tables when asked.
        DB.run("CREATE TABLE IF NOT EXISTS " + alias + "_tc (FID BIGINT, FTBillId BIGINT, FTTableId BIGINT, FTId BIGINT,"
                + " FSBillId BIGINT, FSTableId BIGINT, FSId BIGINT)");
        DB.run("CREATE TABLE IF NOT EXISTS " + alias + "_lk (FId BIGINT, FPKId BIGINT, FSeq INT, FSTableId BIGINT,"
                + " FSBillId BIGINT, FSId BIGINT)");
        return new LinkSetElement(alias + "_tc", Collections.singletonList(new LinkSetItemElement(alias + "_lk")));
    }

    public static TableDefine loadTableDefine(Long tableId) {
        return tableDefine("FTableId = ?", tableId);
    }

    public static TableDefine loadTableDefine(String entity, String entryKey) {
        getDataEntityType(entity);
        return tableDefine("FEntityNumber = ? AND FEntityKey = ?", entity, entryKey);
    }

    public static TableDefine loadMainTableDefine(String entity) {
        return loadTableDefine(entity, entity);
    }

    private static TableDefine tableDefine(String where, Object... params) {
        String sql = "SELECT FEntityNumber, FEntityKey, FTableId FROM T_META_EntityInfo WHERE " + where;
        try (PreparedStatement ps = DB.prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) {
                return null;
            }
            TableDefine define = new TableDefine();
            define.setEntityNumber(rs.getString(1));
            define.setEntityKey(rs.getString(2));
            define.setTableId(rs.getLong(3));
            return define;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
