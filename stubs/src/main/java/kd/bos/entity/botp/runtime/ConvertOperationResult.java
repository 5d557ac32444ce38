// Stand-in for the platform's kd.bos.entity.botp.runtime.ConvertOperationResult: the target bills a conversion built (kept per cache page) and its reports.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {

    private boolean success;
    private String message;
    private String targetBillFormId;
    private final List<ConvertReport> reports = new ArrayList<>();
    private final List<ConvertReport> billReports = new ArrayList<>();
    private final Set<Object> targetBillIds = new HashSet<>();
    private final transient Map<String, DynamicObject> targetDataObjects = new LinkedHashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Failures of the whole conversion. */
    public List<ConvertReport> getReports() {
        return reports;
    }

    /** Failures of single source bills. */
    public List<ConvertReport> getBillReports() {
        return billReports;
    }

    /** Ids of target bills already saved by the conversion (none: targets are handed back unsaved). */
    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public List<String> getCachePageIds() {
        return new ArrayList<>(targetDataObjects.keySet());
    }

    /** Keeps a built target bill under a new cache page id. */
    public void addTargetDataObject(String cachePageId, DynamicObject target) {
        targetDataObjects.put(cachePageId, target);
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, DynamicObjectType type) {
        List<DynamicObject> targets = new ArrayList<>(targetDataObjects.values());
        if (!targets.isEmpty()) {
            provider.fillReferenceData(targets.toArray(), type);
        }
        return targets;
    }

    public void release(IRefrencedataProvider provider, DynamicObjectType type) {
        targetDataObjects.clear();
    }

    public void setTargetBillFormId(String targetBillFormId) {
        this.targetBillFormId = targetBillFormId;
    }

    public String loadTargetLayoutFormId() {
        return targetBillFormId;
    }
}
