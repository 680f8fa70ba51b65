// Stand-in for the platform's data set column type (the real platform is not here).
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.orm.impl.Values;

public final class DataType {

    public static final DataType StringType = new DataType("String");
    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType DoubleType = new DataType("Double");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");
    public static final DataType ObjectType = new DataType("Object");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public boolean isNumber() {
        return this == LongType || this == IntegerType || this == BigDecimalType || this == DoubleType;
    }

    /** The type of a JDBC column type (java.sql.Types). */
    public static DataType ofSqlType(int sqlType) {
        switch (sqlType) {
            case java.sql.Types.BIGINT:
                return LongType;
            case java.sql.Types.INTEGER:
            case java.sql.Types.SMALLINT:
            case java.sql.Types.TINYINT:
                return IntegerType;
            case java.sql.Types.DECIMAL:
            case java.sql.Types.NUMERIC:
                return BigDecimalType;
            case java.sql.Types.DOUBLE:
            case java.sql.Types.FLOAT:
            case java.sql.Types.REAL:
                return DoubleType;
            case java.sql.Types.BOOLEAN:
            case java.sql.Types.BIT:
                return BooleanType;
            case java.sql.Types.DATE:
                return DateType;
            case java.sql.Types.TIMESTAMP:
            case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
                return TimestampType;
            case java.sql.Types.CHAR:
            case java.sql.Types.VARCHAR:
            case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.NCHAR:
            case java.sql.Types.NVARCHAR:
            case java.sql.Types.CLOB:
                return StringType;
            default:
                return ObjectType;
        }
    }

    /** Converts a value to this type's Java class (null stays null). */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        if (this == StringType) {
            return value instanceof String ? value : String.valueOf(value);
        } else if (this == LongType) {
            return Values.toLongOrNull(value);
        } else if (this == IntegerType) {
            Long l = Values.toLongOrNull(value);
            return l == null ? null : Integer.valueOf(l.intValue());
        } else if (this == BigDecimalType) {
            return Values.toBigDecimalOrNull(value);
        } else if (this == DoubleType) {
            BigDecimal d = Values.toBigDecimalOrNull(value);
            return d == null ? null : Double.valueOf(d.doubleValue());
        } else if (this == BooleanType) {
            return Values.toBooleanOrNull(value);
        } else if (this == DateType) {
            return Values.toDate(value);
        } else if (this == TimestampType) {
            Date d = Values.toDate(value);
            return d == null || d instanceof Timestamp ? d : new Timestamp(d.getTime());
        }
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
