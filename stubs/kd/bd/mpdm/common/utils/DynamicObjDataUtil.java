// Stand-in for the master-data app's null-safe DynamicObject reader; the real app is not here.
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjDataUtil {

    /** The property as text; null when the object or the value is null. */
    public static String getDynamicObjectStringData(DynamicObject obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        Object value = obj.get(key);
        return value == null ? null : value.toString();
    }
}
