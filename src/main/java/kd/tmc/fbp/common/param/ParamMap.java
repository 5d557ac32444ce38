/*
 * Gathers parameters in insertion order through chained put calls; a repeated key replaces its
 * value in place, and getParams returns the live map.
 */
package kd.tmc.fbp.common.param;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 可链式添加的参数集合
 */
public class ParamMap {

    private final Map<String, Object> params = new LinkedHashMap<>();

    public ParamMap put(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
