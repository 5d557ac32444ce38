/*
 * Decides emptiness by runtime type, testing null, character sequences, collections, maps, arrays
 * and numbers in turn; any other object counts as non-empty.
 */
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 判空工具：null、空字符串、空集合、空 Map、空数组及数值 0 均视为空
 */
public class EmptyUtil {

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof BigDecimal) {
            // BigDecimal is tested by signum before the generic Number branch because a value such
            // as 1E-400 has doubleValue 0 yet is not zero.
            return ((BigDecimal) obj).signum() == 0;
        }
        if (obj instanceof Number) {
            // NaN compares unequal to 0, so it counts as non-empty.
            return ((Number) obj).doubleValue() == 0;
        }
        return false;
    }

    public static boolean isNoEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /** 任一参数为空即返回 true */
    public static boolean isAnyoneEmpty(Object... objs) {
        // With no arguments the loop does not run and false is returned.
        for (Object obj : objs) {
            if (isEmpty(obj)) {
                return true;
            }
        }
        return false;
    }
}
