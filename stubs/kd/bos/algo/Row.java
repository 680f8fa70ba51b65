// Stand-in for the platform's data set row (the real platform is not here).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.orm.impl.Values;

public interface Row {

    Object get(int index);

    Object get(String field);

    RowMeta getRowMeta();

    default String getString(int index) {
        Object v = get(index);
        return v == null ? null : String.valueOf(v);
    }

    default String getString(String field) {
        return getString(getRowMeta().getFieldIndex(field));
    }

    default Long getLong(int index) {
        return Values.toLongOrNull(get(index));
    }

    default Long getLong(String field) {
        return getLong(getRowMeta().getFieldIndex(field));
    }

    default Integer getInteger(int index) {
        Long l = Values.toLongOrNull(get(index));
        return l == null ? null : l.intValue();
    }

    default Integer getInteger(String field) {
        return getInteger(getRowMeta().getFieldIndex(field));
    }

    default BigDecimal getBigDecimal(int index) {
        return Values.toBigDecimalOrNull(get(index));
    }

    default BigDecimal getBigDecimal(String field) {
        return getBigDecimal(getRowMeta().getFieldIndex(field));
    }

    default Boolean getBoolean(int index) {
        return Values.toBooleanOrNull(get(index));
    }

    default Boolean getBoolean(String field) {
        return getBoolean(getRowMeta().getFieldIndex(field));
    }

    default Date getDate(int index) {
        return Values.toDate(get(index));
    }

    default Date getDate(String field) {
        return getDate(getRowMeta().getFieldIndex(field));
    }
}
