package kd.mmc.pdm.common.bom.ecoroute;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Copying and comparing values between ECO change data and the BOM / route it changes.
 */
public final class EcoCommonHelper {

    private EcoCommonHelper() {
    }

    /**
     * Copies every value of source into target under the same name, except the names in
     * excludeFields. Entries of the source are copied as new rows (every value but "id", so a
     * save gives them new ids) into the target's entry of the same name.
     */
    public static void putAllProperties(DynamicObject source, DynamicObject target, Set<String> excludeFields) {
        copyProperties(source, target, excludeFields, true);
    }

    /**
     * Copies the head values of source into target under the same name, except the names in
     * excludeFields; entries are left alone (the caller builds the target's rows itself).
     */
    public static void putHeadProperties(DynamicObject source, DynamicObject target, Set<String> excludeFields) {
        copyProperties(source, target, excludeFields, false);
    }

    /**
     * Shared body of both public copies. A null source or target copies nothing. withEntries
     * decides whether entry collections are copied.
     */
    private static void copyProperties(DynamicObject source, DynamicObject target, Set<String> excludeFields,
        boolean withEntries) {
        if (source == null || target == null) {
            return;
        }
        for (IDataEntityProperty prop : source.getDataEntityType().getProperties()) {
            String name = prop.getName();
            // A null excludeFields excludes nothing. The head "id" is copied like any other value
            // unless it is listed here.
            if (name == null || (excludeFields != null && excludeFields.contains(name))) {
                continue;
            }
            Object value = source.get(name);
            // A collection is never set on the target directly. Without withEntries it is skipped
            // entirely.
            if (value instanceof DynamicObjectCollection) {
                if (withEntries) {
                    // Rows are appended, so existing target rows stay, and copying the same source
                    // twice duplicates them.
                    copyRows((DynamicObjectCollection) value, target.getDynamicObjectCollection(name));
                }
            } else if (value != null) {
                target.set(name, value);
            }
        }
    }

    /**
     * Recurses into nested entries, so sub-entry rows are copied as new rows too.
     */
    private static void copyRows(DynamicObjectCollection sourceRows, DynamicObjectCollection targetRows) {
        for (DynamicObject sourceRow : sourceRows) {
            DynamicObject targetRow = targetRows.addNew();
            for (IDataEntityProperty prop : sourceRow.getDataEntityType().getProperties()) {
                String name = prop.getName();
                // Skipping "id" keeps the id of the row made by addNew. "id" is skipped in rows at
                // every depth, never on the head.
                if ("id".equals(name)) {
                    continue;
                }
                Object value = sourceRow.get(name);
                if (value instanceof DynamicObjectCollection) {
                    copyRows((DynamicObjectCollection) value, targetRow.getDynamicObjectCollection(name));
                } else if (value != null) {
                    targetRow.set(name, value);
                }
            }
        }
    }

    /**
     * Whether two field values differ: references compare by id, decimals by value (1.0 = 1),
     * dates by instant, texts with null = "", everything else with equals.
     */
    public static boolean isDifferent(Object value1, Object value2) {
        // An empty text counts as null, so "" and null are equal.
        if (value1 instanceof String && ((String) value1).isEmpty()) {
            value1 = null;
        }
        if (value2 instanceof String && ((String) value2).isEmpty()) {
            value2 = null;
        }
        if (value1 == null || value2 == null) {
            // Two nulls are equal. One null against a value differs.
            return value1 != value2;
        }
        if (value1 instanceof DynamicObject && value2 instanceof DynamicObject) {
            // Ids compare as text, so a Long 5 and a String "5" count as equal.
            return !String.valueOf(((DynamicObject) value1).getPkValue())
                .equals(String.valueOf(((DynamicObject) value2).getPkValue()));
        }
        if (value1 instanceof Number && value2 instanceof Number) {
            // compareTo ignores scale, so 1.0 and 1, or Integer 2 and BigDecimal 2.00, are equal.
            return new BigDecimal(value1.toString()).compareTo(new BigDecimal(value2.toString())) != 0;
        }
        if (value1 instanceof Date && value2 instanceof Date) {
            return ((Date) value1).getTime() != ((Date) value2).getTime();
        }
        // Values of mixed types, such as Integer 1 and String "1", differ here.
        return !value1.equals(value2);
    }
}
