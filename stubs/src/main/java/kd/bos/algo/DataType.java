// Stand-in for the platform's kd.bos.algo.DataType: the value types of DataSet fields, each with its H2 column type.
package kd.bos.algo;

import java.sql.Types;

public enum DataType {
    StringType("VARCHAR"),
    IntegerType("INTEGER"),
    LongType("BIGINT"),
    BigDecimalType("DECFLOAT(34)"),
    BooleanType("BOOLEAN"),
    DateType("TIMESTAMP");

    private final String sqlType;

    DataType(String sqlType) {
        this.sqlType = sqlType;
    }

    public String getSqlType() {
        return sqlType;
    }

    /** The type of a JDBC column type (java.sql.Types). */
    public static DataType fromSqlType(int type) {
        switch (type) {
            case Types.BIGINT:
                return LongType;
            case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
                return IntegerType;
            case Types.DECIMAL: case Types.NUMERIC: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
                return BigDecimalType;
            case Types.BOOLEAN: case Types.BIT:
                return BooleanType;
            case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                return DateType;
            default:
                return StringType;
        }
    }
}
