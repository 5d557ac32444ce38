/*
 * Holds one match found by a comparator: the source ids and the target ids that matched each
 * other. The no-argument constructor leaves both sets null, and the sets are kept as given rather
 * than copied.
 */
package kd.tmc.fbp.common.compare.result;

import java.util.Set;

/**
 * 比较结果单元: 相互匹配的源ID集合与目标ID集合
 */
public class CompareUnitResult {

    private Set<Object> srcIdSet;
    private Set<Object> tarIdSet;

    public CompareUnitResult() {
    }

    public CompareUnitResult(Set<Object> srcIdSet, Set<Object> tarIdSet) {
        this.srcIdSet = srcIdSet;
        this.tarIdSet = tarIdSet;
    }

    public Set<Object> getSrcIdSet() {
        return srcIdSet;
    }

    public void setSrcIdSet(Set<Object> srcIdSet) {
        this.srcIdSet = srcIdSet;
    }

    public Set<Object> getTarIdSet() {
        return tarIdSet;
    }

    public void setTarIdSet(Set<Object> tarIdSet) {
        this.tarIdSet = tarIdSet;
    }
}
