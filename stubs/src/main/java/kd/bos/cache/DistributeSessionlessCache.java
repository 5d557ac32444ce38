// Stand-in for the platform's kd.bos.cache.DistributeSessionlessCache: an in-process map per region; entries expire after their timeout (seconds).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    /**
     * Entries live in this process only, unlike the platform's distributed cache, which is shared
     * between nodes.
     */
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    DistributeSessionlessCache() {
    }

    public void put(String key, String value, int timeout) {
        entries.put(key, new Object[]{value, System.currentTimeMillis() + timeout * 1000L});
    }

    public void put(String key, byte[] value, int timeout) {
        entries.put(key, new Object[]{value.clone(), System.currentTimeMillis() + timeout * 1000L});
    }

    public Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return entry[0];
    }

    public byte[] getByteValue(String key) {
        return (byte[]) get(key);
    }

    public void remove(String key) {
        entries.remove(key);
    }

    public void remove(String[] keys) {
        for (String key : keys) {
            entries.remove(key);
        }
    }
}
