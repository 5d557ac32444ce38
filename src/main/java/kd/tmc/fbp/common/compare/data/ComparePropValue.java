/*
 * Pairs a record id with the data to compare, both fixed at construction. equals and hashCode are
 * not overridden, so sets keep each instance separately.
 */
package kd.tmc.fbp.common.compare.data;

/**
 * 参与比较的值: 记录ID与比较数据
 */
public class ComparePropValue {

    private Object id;
    private Object data;

    public ComparePropValue(Object id, Object data) {
        this.id = id;
        this.data = data;
    }

    public Object getId() {
        return id;
    }

    public Object getData() {
        return data;
    }
}
