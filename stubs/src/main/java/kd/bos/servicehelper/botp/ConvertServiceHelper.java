// Stand-in for the platform's kd.bos.servicehelper.botp.ConvertServiceHelper: builds target bills from source bills by a rule's field map and records the links.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.AbstractConvertServiceArgs;
import kd.bos.entity.botp.runtime.BeforeDrawArgs;
import kd.bos.entity.botp.runtime.BeforeDrawOpResult;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.ConvertReport;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The rule is the one named by ruleId, else the default rule, else the first. Each picked source bill that exists and
 * meets the rule's condition gives one unsaved target bill (id assigned, kept under a cache page id) and one link row.
 */
public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        return convert(args);
    }

    public static ConvertOperationResult draw(DrawArgs args) {
        return convert(args);
    }

    /** Checks the rule and tells the source list its filter, source entries and the source org matching the target page. */
    public static ConvertOperationResult beforeDraw(BeforeDrawArgs args) {
        BeforeDrawOpResult result = new BeforeDrawOpResult();
        ConvertRuleElement rule = findRule(args, result);
        if (rule == null) {
            return result;
        }
        QFilter condition = condition(rule);
        result.setDrawFilter(condition == null ? null : condition.toSerializedString());
        for (ConvertRuleElement.EntryMap entryMap : rule.getEntryMaps()) {
            result.getDrawSelectedEntity().add(entryMap.getSource());
        }
        IFormView page = args.getTargetPageId() == null ? null : SessionManager.getCurrent().getViewNoPlugin(args.getTargetPageId());
        String sourceOrg = EntityMetadataCache.getDataEntityType(rule.getSourceEntityNumber()).getMainOrg();
        for (Map.Entry<String, String> field : rule.getFieldMap().entrySet()) {
            if (page != null && field.getValue().equals(sourceOrg) && page.getModel().getValue(field.getKey()) instanceof DynamicObject) {
                result.setSrcMainOrgId(((Number) ((DynamicObject) page.getModel().getValue(field.getKey())).getPkValue()).longValue());
            }
        }
        result.setSuccess(true);
        return result;
    }

    private static ConvertOperationResult convert(AbstractConvertServiceArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        ConvertRuleElement rule = findRule(args, result);
        if (rule == null) {
            return result;
        }
        result.setTargetBillFormId(rule.getLinkEntityPolicy().getTargetLayout());
        String source = args.getSourceEntityNumber();
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            ids.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
        }
        Set<Long> existing = ids(source, new QFilter("id", QCP.in, ids));
        QFilter condition = condition(rule);
        Set<Long> allowed = condition == null ? existing : ids(source, new QFilter("id", QCP.in, ids).and(condition));
        Map<Long, DynamicObject> sources = new LinkedHashMap<>();
        if (!allowed.isEmpty()) {
            for (DynamicObject bill : BusinessDataServiceHelper.load(source, "id", new QFilter("id", QCP.in, allowed).toArray())) {
                sources.put(((Number) bill.getPkValue()).longValue(), bill);
            }
        }
        StringBuilder message = new StringBuilder();
        for (Long id : ids) {
            DynamicObject bill = sources.get(id);
            if (bill == null) {
                String text = existing.contains(id) ? "源单不满足转换规则的条件。" : "源单不存在。";
                result.getBillReports().add(new ConvertReport(id, text));
                message.append(message.length() > 0 ? "; " : "").append(id).append(": ").append(text);
                continue;
            }
            DynamicObject target = build(rule, bill);
            // The link row is written as soon as the unsaved target is built, so a link exists
            // even for a target that is never saved; on the platform, conversion links are written
            // when the target bill is saved.
            BFTrackerServiceHelper.saveLink(source, id, rule.getTargetEntityNumber(), (Long) target.getPkValue());
            result.addTargetDataObject(UUID.randomUUID().toString().replace("-", ""), target);
        }
        result.setSuccess(!sources.isEmpty());
        result.setMessage(message.toString());
        return result;
    }

    private static DynamicObject build(ConvertRuleElement rule, DynamicObject source) {
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(rule.getTargetEntityNumber());
        for (Map.Entry<String, String> field : rule.getFieldMap().entrySet()) {
            target.set(field.getKey(), source.get(field.getValue()));
        }
        for (ConvertRuleElement.EntryMap entryMap : rule.getEntryMaps()) {
            DynamicObjectCollection rows = target.getDynamicObjectCollection(entryMap.getTarget());
            for (DynamicObject sourceRow : source.getDynamicObjectCollection(entryMap.getSource())) {
                DynamicObject row = rows.addNew();
                for (Map.Entry<String, String> field : entryMap.getFields().entrySet()) {
                    row.set(field.getKey(), sourceRow.get(field.getValue()));
                }
            }
        }
        target.set("id", DBServiceHelper.genGlobalLongId());
        return target;
    }

    private static ConvertRuleElement findRule(AbstractConvertServiceArgs args, ConvertOperationResult result) {
        List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules(args.getSourceEntityNumber(), args.getTargetEntityNumber());
        String ruleId = args.getRuleId();
        boolean byId = ruleId != null && !ruleId.isEmpty();
        for (ConvertRuleElement rule : rules) {
            if (byId ? ruleId.equals(rule.getId()) : rule.isDefRule()) {
                return rule;
            }
        }
        if (!byId && !rules.isEmpty()) {
            return rules.get(0);
        }
        String message = byId ? String.format("转换规则%s不存在。", ruleId)
                : String.format("没有从%s到%s的转换规则。", args.getSourceEntityNumber(), args.getTargetEntityNumber());
        result.setMessage(message);
        result.getReports().add(new ConvertReport(null, message));
        return null;
    }

    private static QFilter condition(ConvertRuleElement rule) {
        CRCondition condition = rule.getCondition();
        if (condition == null) {
            return null;
        }
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(rule.getSourceEntityNumber()),
                condition.getFilterCondition());
        builder.buildFilter();
        return builder.getQFilter();
    }

    private static Set<Long> ids(String entity, QFilter filter) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
