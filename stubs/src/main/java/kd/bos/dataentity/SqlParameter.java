// Stand-in for the platform's kd.bos.dataentity.SqlParameter: a named, typed SQL parameter.
package kd.bos.dataentity;

public class SqlParameter {

    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
