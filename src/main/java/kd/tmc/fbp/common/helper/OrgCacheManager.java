/*
 * Records the keys of organization data cached elsewhere, so that clearOrgCache can evict each key
 * from both the sessionless cache and the TMC application cache and then forget all of them.
 * Callers must register a key with putCacheOrgKey for it to be evicted.
 */
package kd.tmc.fbp.common.helper;

import java.util.Set;

import kd.bos.entity.cache.AppCache;
import kd.bos.extension.ConcurrentHashSet;
import kd.tmc.fbp.common.enums.TmcAppEnum;

/**
 * @describe 资金组织缓存管理器
 */
public class OrgCacheManager {
    
    /**
     * A concurrent set, so keys can be registered from several threads; a duplicate key is stored
     * once.
     */
    private final static Set<String> cachesOrgKey = new ConcurrentHashSet<>(16);

    public static void putCacheOrgKey(final String key) {
        cachesOrgKey.add(key);
    }

    public boolean hasCacheOrgKey(final String key) {
        return cachesOrgKey.contains(key);
    }

    public static void clearOrgCache() {
        for (String key : cachesOrgKey) {
            TmcCacheHelper.getSessionlessCacheInstance().remove(key);
            AppCache.get(TmcAppEnum.TMC.getValue()).remove(key);
        }
        cachesOrgKey.clear();
    }
}
