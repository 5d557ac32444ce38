// Stand-in for the platform's kd.bos.servicehelper.coderule.CodeRuleServiceHelper: numbers from a counter per entity and org.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    /**
     * The dataEntity is ignored and no coding rule is read, unlike the platform, which builds
     * numbers from the entity's configured rule; these counters live in memory and restart with
     * each JVM.
     */
    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        long next = COUNTERS.computeIfAbsent(entityNumber + "/" + orgId, k -> new AtomicLong()).incrementAndGet();
        return entityNumber.toUpperCase() + "-" + String.format("%06d", next);
    }
}
