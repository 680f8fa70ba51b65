// Stand-in for the master-data app's route operation row order (process sequence, operation number, valid date); the real app is not here.
package kd.bd.mpdm.common.route;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Orders the operation rows ("processentry") of a route by process sequence ("parent"), then
 * operation number ("operationno"), then valid date ("entryvaliddate"); numbers compare by
 * value, other text as text, empty first.
 */
public class ProcessRouteComparatorImpl implements Comparator<DynamicObject> {

    @Override
    public int compare(DynamicObject a, DynamicObject b) {
        int result = compareText(text(a, "parent"), text(b, "parent"));
        if (result == 0) {
            result = compareText(text(a, "operationno"), text(b, "operationno"));
        }
        if (result == 0) {
            Date da = a.getDate("entryvaliddate");
            Date db = b.getDate("entryvaliddate");
            if (da != null && db != null) {
                result = da.compareTo(db);
            } else {
                result = da == null ? (db == null ? 0 : -1) : 1;
            }
        }
        return result;
    }

    private static String text(DynamicObject row, String key) {
        Object value = row.get(key);
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            value = ref.get("number") != null ? ref.get("number") : ref.getPkValue();
        }
        return value == null ? "" : value.toString().trim();
    }

    private static int compareText(String a, String b) {
        if (a.isEmpty() || b.isEmpty()) {
            return a.isEmpty() ? (b.isEmpty() ? 0 : -1) : 1;
        }
        try {
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
