// Stand-in for the platform's kd.bos.entity.botp.ConvertRuleElement: a conversion rule read from classpath botp/<source>-<target>.json.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * Rule JSON: {"id", "isDefRule", "sourceLayout", "targetLayout", "condition": {"filterCondition": {"filterRow": [...]}},
 * "fields": {targetField: sourcePath}, "entries": [{"target": entry, "source": sourceEntry, "fields": {...}}]}.
 */
public class ConvertRuleElement {

    /** Target entry rows made one per row of a source entry, fields mapped from the source row. */
    public static class EntryMap {
        private final String target;
        private final String source;
        private final Map<String, String> fields;

        EntryMap(String target, String source, Map<String, String> fields) {
            this.target = target;
            this.source = source;
            this.fields = fields;
        }

        public String getTarget() {
            return target;
        }

        public String getSource() {
            return source;
        }

        public Map<String, String> getFields() {
            return fields;
        }
    }

    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final JSONObject rule;

    public ConvertRuleElement(String sourceEntityNumber, String targetEntityNumber, JSONObject rule) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
        this.rule = rule;
    }

    public String getId() {
        return rule.getString("id");
    }

    public boolean isDefRule() {
        return rule.getBooleanValue("isDefRule");
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    /** Layouts default to the entity numbers. */
    public LinkEntityPolicy getLinkEntityPolicy() {
        String sourceLayout = rule.getString("sourceLayout");
        String targetLayout = rule.getString("targetLayout");
        return new LinkEntityPolicy(sourceLayout == null ? sourceEntityNumber : sourceLayout,
                targetLayout == null ? targetEntityNumber : targetLayout);
    }

    /** The source bills the rule converts, null for all. */
    public CRCondition getCondition() {
        JSONObject condition = rule.getJSONObject("condition");
        return condition == null ? null : condition.toJavaObject(CRCondition.class);
    }

    public Map<String, String> getFieldMap() {
        return fields(rule.getJSONObject("fields"));
    }

    public List<EntryMap> getEntryMaps() {
        List<EntryMap> maps = new ArrayList<>();
        if (rule.getJSONArray("entries") != null) {
            for (int i = 0; i < rule.getJSONArray("entries").size(); i++) {
                JSONObject entry = rule.getJSONArray("entries").getJSONObject(i);
                maps.add(new EntryMap(entry.getString("target"), entry.getString("source"), fields(entry.getJSONObject("fields"))));
            }
        }
        return maps;
    }

    private static Map<String, String> fields(JSONObject json) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (json != null) {
            for (String key : json.keySet()) {
                fields.put(key, json.getString(key));
            }
        }
        return fields;
    }
}
