// Stand-in internal helper (not a platform API) for the service stand-ins: reads seeded records of the ORM store and their values.
package kd.bos.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemStore;

public final class DataValues {

    private DataValues() {
    }

    /** The saved records of an entity (copies), empty when there are none. */
    public static List<DynamicObject> records(String entity) {
        Collection<DynamicObject> all = MemStore.all(entity);
        return all == null ? new ArrayList<>() : new ArrayList<>(all);
    }

    /** A reference (DynamicObject) stands for its primary key; anything else for itself. */
    public static Object id(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** The value as a long id: a reference's key, a number, or numeric text; 0 otherwise. */
    public static long longId(Object value) {
        Object v = id(value);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v != null) {
            String s = v.toString().trim();
            try {
                return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    /** The value as text: a reference gives its "number", or its key when it has none. */
    public static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            Object number = obj.get("number");
            return number != null && !number.toString().isEmpty() ? number.toString() : String.valueOf(obj.getPkValue());
        }
        return value == null ? null : value.toString();
    }

    /** The field's value, or null when the record does not have the field. */
    public static Object field(DynamicObject obj, String name) {
        return obj.get(name);
    }

    public static BigDecimal decimal(Object value) {
        Object v = id(value);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        try {
            return s.isEmpty() ? null : new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Enabled unless a field "enable" says "0" / false. */
    public static boolean enabled(DynamicObject obj) {
        Object v = field(obj, "enable");
        return v == null || !("0".equals(v.toString()) || "false".equalsIgnoreCase(v.toString()));
    }
}
