package kd.tmc.fbp.common.compare.data;

/**
 * 比较规则, extraVal 为比较方向: 1 源包含目标(默认), -1 目标包含源, 0 双向
 */
public class CompareRule {

    private Object extraVal;

    public CompareRule(Object extraVal) {
        this.extraVal = extraVal;
    }

    public Object getExtraVal() {
        return extraVal;
    }
}
