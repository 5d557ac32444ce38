// Stand-in for the platform's kd.bos.algo.CacheHint: id and lifetime (ms) of a cached DataSet.
package kd.bos.algo;

public class CacheHint {

    private String cacheId;
    private long timeout;

    public String getCacheId() {
        return cacheId;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
