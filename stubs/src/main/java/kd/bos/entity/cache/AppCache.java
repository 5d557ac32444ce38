// Stand-in for the platform's kd.bos.entity.cache.AppCache: an in-process map per application; entries expire after their timeout (seconds).
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {

    private static final Map<String, AppCache> APPS = new ConcurrentHashMap<>();

    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public static AppCache get(String appId) {
        return APPS.computeIfAbsent(appId, a -> new AppCache());
    }

    public <T> T get(String key, Class<T> type) {
        Object[] entry = entries.get(key);
        if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return type.cast(entry[0]);
    }

    public void put(String key, Object value, int timeout) {
        entries.put(key, new Object[]{value, System.currentTimeMillis() + timeout * 1000L});
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
