/*
 * Holds one distributed sessionless cache region, named by the TMC app value. It is created when
 * the class loads and the same instance is handed to every caller.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.tmc.fbp.common.enums.TmcAppEnum;

/**
 * 资金云共用的分布式缓存
 */
public class TmcCacheHelper {

    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(TmcAppEnum.TMC.getValue());

    /** 资金云缓存区，每次返回同一实例 */
    public static DistributeSessionlessCache getSessionlessCacheInstance() {
        return CACHE;
    }
}
