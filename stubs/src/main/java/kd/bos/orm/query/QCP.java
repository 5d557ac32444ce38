// Stand-in for the platform's kd.bos.orm.query.QCP: the comparison operators of a QFilter.
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
    public static final String not_in = "not in";
    public static final String less_than = "<";
    public static final String large_than = ">";
}
