package kd.mmc.pdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Helpers of the manufacturing apps: data sets to row maps and back, null-safe decimal arithmetic
 * and null-safe reads of data entities.
 */
public final class MMCUtils {

    /** Decimal places of a quotient that does not terminate (e.g. 1/3). */
    private static final int DIVIDE_SCALE = 10;

    private MMCUtils() {
    }

    // ------------------------------------------------------------------ data sets

    /**
     * The remaining rows of the data set as maps (field name -> value, in field order), safe for
     * use by several threads. The rows are consumed; the data set is not closed. Null gives an
     * empty list.
     */
    public static List<Map<String, Object>> parseToList(DataSet dataSet) {
        // Only single calls on the list are synchronized. Iterating it still needs a lock on the
        // list itself, as for any Collections.synchronizedList.
        return Collections.synchronizedList(readRows(dataSet, true));
    }

    /** As parseToList, but a plain (not synchronized) list of plain maps. */
    public static List<Map<String, Object>> parseNonSyncronizedToList(DataSet dataSet) {
        return readRows(dataSet, false);
    }

    /** The remaining rows of the data set as maps, equal rows only once, in row order. */
    public static Set<Map<String, Object>> parseToSet(DataSet dataSet) {
        // Rows are maps compared by content, so two rows with the same values in every field
        // collapse into one. The first of them keeps its place.
        return new LinkedHashSet<>(readRows(dataSet, true));
    }

    /**
     * ordered gives LinkedHashMaps that keep the field order of the row meta. Otherwise the maps
     * are plain HashMaps with no defined key order.
     */
    private static List<Map<String, Object>> readRows(DataSet dataSet, boolean ordered) {
        List<Map<String, Object>> rows = new ArrayList<>(64);
        if (dataSet == null) {
            return rows;
        }
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        for (Row row : dataSet) {
            // A capacity of twice the field count stays under the 0.75 load factor, so filling one
            // row never rehashes.
            Map<String, Object> map = ordered ? new LinkedHashMap<>(fieldNames.length * 2)
                : new HashMap<>(fieldNames.length * 2);
            for (int i = 0; i < fieldNames.length; i++) {
                // Values are read by position, which matches getFieldNames order.
                map.put(fieldNames[i], row.get(i));
            }
            rows.add(map);
        }
        return rows;
    }

    /**
     * A data set with the given fields built from row maps: each row takes, per field, the map's
     * value under the field name (null when absent). The key names the data set; it may be a
     * text, a class (its name is used) or any object (its class name is used).
     */
    public static DataSet parseToDataSet(Object key, List<Map<String, Object>> rows, RowMeta rowMeta) {
        String algoKey;
        // A null key falls back to this class's name, so the builder always gets a non-null algo
        // key.
        if (key instanceof String) {
            algoKey = (String) key;
        } else if (key instanceof Class) {
            algoKey = ((Class<?>) key).getName();
        } else {
            algoKey = key == null ? MMCUtils.class.getName() : key.getClass().getName();
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        String[] fieldNames = rowMeta.getFieldNames();
        if (rows != null) {
            for (Map<String, Object> row : rows) {
                Object[] values = new Object[fieldNames.length];
                for (int i = 0; i < fieldNames.length; i++) {
                    // A null map still appends a row of all nulls, so the data set has exactly as
                    // many rows as the list.
                    values[i] = row == null ? null : row.get(fieldNames[i]);
                }
                builder.append(values);
            }
        }
        return builder.build();
    }

    /** A new map with the same entries (values are shared). Null gives an empty map. */
    public static Map<String, Object> mapCopy(Map<String, Object> map) {
        // This is a shallow copy: changing a copied value object also changes the original.
        return map == null ? new HashMap<>(16) : new HashMap<>(map);
    }

    // ------------------------------------------------------------------ arithmetic

    /** a * b; a missing operand counts as 0. */
    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        // Null gives 0, never null, so results can be chained without null checks.
        if (a == null || b == null) {
            return BigDecimal.ZERO;
        }
        return a.multiply(b);
    }

    /**
     * a / b: exact when the quotient terminates (3 / 4 = 0.75, 10 * 3 / 2 = 15), else rounded
     * half up to 10 places (1 / 3 = 0.3333333333). A missing dividend, or a missing or zero
     * divisor, gives 0.
     */
    public static BigDecimal divide(BigDecimal a, BigDecimal b) {
        // A zero divisor gives 0 instead of the ArithmeticException BigDecimal would throw.
        if (a == null || b == null || b.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal result;
        try {
            // An exact divide throws ArithmeticException when the quotient does not terminate;
            // only then is it retried rounded.
            result = a.divide(b);
        } catch (ArithmeticException e) {
            result = a.divide(b, DIVIDE_SCALE, RoundingMode.HALF_UP);
        }
        // An exact quotient can carry a negative scale: 1E+3 / 1 gives 1E+3 (scale -3).
        // setScale(0) turns it into 1000 without rounding.
        return result.scale() < 0 ? result.setScale(0) : result;
    }

    /** a * b / c, with the rules of multiply and divide (10, 3, 2 gives 15). */
    public static BigDecimal multiplyAndDivide(BigDecimal a, BigDecimal b, BigDecimal c) {
        // Multiplying first keeps the full product before the one rounding: 10 * 3 = 30, then 30 /
        // 2 = 15.
        return divide(multiply(a, b), c);
    }

    // ------------------------------------------------------------------ parameters

    /**
     * Whether BOM search runs in the new workstation mode: module parameter
     * "BOM_NewWorkStationMode".
     */
    public static boolean isNewWsMode() {
        return PdmParamSetHelper.getBooleanParamValue("BOM_NewWorkStationMode");
    }

    // ------------------------------------------------------------------ data entities

    /** The referenced object under the key; null when the object or the value is missing. */
    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
        return obj == null ? null : obj.getDynamicObject(key);
    }

    /** The text under the key; null when the object or the value is missing. */
    public static String getDynamicObjectStringData(DynamicObject obj, String key) {
        return obj == null ? null : obj.getString(key);
    }

    /** The text under the key; the default when the object or the value is missing or empty. */
    public static String getDynamicObjectStringData(DynamicObject obj, String key, String defaultValue) {
        String value = getDynamicObjectStringData(obj, key);
        // An empty text also gives the default, not only a missing one.
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /** The whole number under the key; 0 when the object or the value is missing. */
    public static int getDynamicObjectIntegerData(DynamicObject obj, String key) {
        return obj == null ? 0 : obj.getInt(key);
    }

    /** The flag under the key; false when the object or the value is missing. */
    public static boolean getDynamicObjectBooleanData(DynamicObject obj, String key) {
        return obj != null && obj.getBoolean(key);
    }

    /** The date under the key; null when the object or the value is missing. */
    public static Date getDynamicObjectDateData(DynamicObject obj, String key) {
        return obj == null ? null : obj.getDate(key);
    }

    /** The object's primary key as a number; 0 when the object is missing or has none. */
    public static long getDynamicObjectPK(DynamicObject obj) {
        if (obj == null) {
            return 0L;
        }
        Object pk = obj.getPkValue();
        // A fractional numeric pk is cut to its whole part by longValue.
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk == null) {
            return 0L;
        }
        try {
            // A text pk is trimmed first, so " 42 " gives 42. Text that is not a number gives 0
            // instead of throwing.
            return Long.parseLong(pk.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * The model's value of the field at the row as text (a reference gives its id); null when
     * there is no model or no value.
     */
    public static String getDataModelStringData(IDataModel model, String key, int row) {
        if (model == null) {
            return null;
        }
        Object value = model.getValue(key, row);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            // A reference without a pk gives the text "null" (String.valueOf), not null.
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }
}
