package kd.mmc.pdm.common.bom.ecoplatform;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.mmc.pdm.common.bom.bean.Fraction;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

/**
 * Small helpers of the ECO platform: null/empty checks, typed reads from row maps, parsing of the
 * Set.toString() form kept in caches, key building, date shifts and fraction arithmetic on
 * numerator/denominator pairs.
 */
public final class PlatformUtils {

    /** Separator between the parts of a key built by getUnionString. */
    private static final String UNION_SEPARATOR = "_";

    /**
     * Page cache key that a form sets to "true" to ask a running effect-order search to stop
     * (read by isStop).
     */
    private static final String PAGECACHE_STOP_KEY = "opStop";

    /** Module parameter that switches group numbers off in the supply/demand balance. */
    private static final String PARAM_DISABLE_GROUPNO = "ECN_DisableGroupNo";

    private PlatformUtils() {
    }

    // ------------------------------------------------------------------ null / empty checks

    public static boolean isNullSet(Set<?> set) {
        return set == null || set.isEmpty();
    }

    public static boolean isNullList(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isNullCollection(Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }

    /** An id is "null" when it is missing or 0. */
    public static boolean isNullLong(Long value) {
        return value == null || value.longValue() == 0L;
    }

    /** Null, empty or blank text. */
    public static boolean isNullString(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** A data set is "null" when it is missing or has no (further) row; no row is consumed. */
    public static boolean isNullDataSet(DataSet dataSet) {
        return dataSet == null || !dataSet.hasNext();
    }

    // ------------------------------------------------------------------ typed reads from maps

    /** The value as a Long; missing, empty or not a number gives 0. A reference gives its id. */
    public static Long getLongValue(Map<String, ?> map, String key) {
        // Never null, so callers test the result with isNullLong rather than against null.
        return Long.valueOf(toLong(map == null ? null : map.get(key)));
    }

    /** The value as an int; missing or not a number gives 0. */
    public static int getIntValue(Map<String, ?> map, String key) {
        // A value outside the int range wraps, as the cast keeps only the low 32 bits.
        return (int) toLong(map == null ? null : map.get(key));
    }

    /** The value as a BigDecimal; missing or not a number gives 0. */
    public static BigDecimal getBigDecimalValue(Map<String, ?> map, String key) {
        return toBigDecimal(map == null ? null : map.get(key));
    }

    /**
     * The value as a Date: a Date as is, a number as milliseconds, a text as "yyyy-MM-dd HH:mm:ss"
     * or "yyyy-MM-dd"; anything else (or missing) gives null.
     */
    public static Date getDateValue(Map<String, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            // Only a pattern of the same length is tried: the shorter pattern would otherwise
            // accept a text with a time, ignore the trailing part and drop the time.
            if (text.length() == pattern.length()) {
                try {
                    // A new formatter per call, as SimpleDateFormat is not thread-safe; the text
                    // is read in the JVM default time zone.
                    return new SimpleDateFormat(pattern).parse(text);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return null;
    }

    /** The value as text; missing gives "". A reference gives its id, a decimal its plain form. */
    public static String getStringValue(Map<String, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    /** The value as a boolean: true for Boolean.TRUE, "true"/"1" and non-zero numbers. */
    public static boolean getBooleanValue(Map<String, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            // Tested as a double, so 0.5 counts as true although its long value is 0.
            return ((Number) value).doubleValue() != 0;
        }
        String text = value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    // ------------------------------------------------------------------ Set.toString() parsers

    /** Parses "[1, 2, 3]" (the form Set.toString() gives) into ids; blanks and non-numbers are skipped. */
    public static Set<Long> ParseStringToLongSet(String text) {
        // The set drops repeats and keeps the first-seen order.
        return new LinkedHashSet<>(ParseStringToLongList(text));
    }

    /** Parses "[1, 2, 3]" (the form List.toString() gives) into ids in their order, repeats kept. */
    public static List<Long> ParseStringToLongList(String text) {
        List<Long> result = new ArrayList<>(16);
        // Split at "," and each part trimmed, so "[1,2]" and "[1, 2]" both give 1 and 2.
        for (String part : splitCollectionString(text, ",")) {
            Long value = parseLong(part);
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Parses "[a, b, c]" (the form Set.toString() gives) into texts. The elements are split at
     * ", " exactly as toString joined them, so an element may itself contain a comma without a
     * following blank.
     */
    public static Set<String> ParseStringToSet(String text) {
        Set<String> result = new LinkedHashSet<>(16);
        // "[a,b, c]" gives "a,b" and "c".
        for (String part : splitCollectionString(text, ", ")) {
            if (!part.isEmpty()) {
                result.add(part);
            }
        }
        return result;
    }

    /** The ids as texts, e.g. for a filter on a text field that holds ids. */
    public static Set<String> ParseLongToStringSet(Set<Long> ids) {
        Set<String> result = new LinkedHashSet<>(ids == null ? 16 : ids.size());
        if (ids != null) {
            for (Long id : ids) {
                if (id != null) {
                    result.add(String.valueOf(id));
                }
            }
        }
        return result;
    }

    private static List<String> splitCollectionString(String text, String separator) {
        if (text == null) {
            return new ArrayList<>(0);
        }
        String body = text.trim();
        // Brackets are removed only when both are present; "1, 2" without them parses the same
        // way.
        if (body.startsWith("[") && body.endsWith("]")) {
            body = body.substring(1, body.length() - 1);
        }
        if (body.trim().isEmpty()) {
            return new ArrayList<>(0);
        }
        // The -1 limit keeps empty parts, so "[1, , 2]" yields "1", "" and "2"; callers skip the
        // empty one.
        String[] parts = body.split(Pattern.quote(separator), -1);
        List<String> result = new ArrayList<>(parts.length);
        for (String part : parts) {
            result.add(part.trim());
        }
        return result;
    }

    private static Long parseLong(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            try {
                // Fallback for decimal or exponent text: "1.9" gives 1 and "1E3" gives 1000. A
                // number beyond the long range keeps only its low 64 bits.
                return Long.valueOf(new BigDecimal(text).longValue());
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    // ------------------------------------------------------------------ lists, keys, maps

    /** Adds the value unless it is null or already in the list (same object or equal value). */
    public static <T> void addList(List<T> list, T value) {
        if (list == null || value == null) {
            return;
        }
        // contains uses equals, so every add scans the whole list.
        if (!list.contains(value)) {
            list.add(value);
        }
    }

    /** Joins two values into one key, e.g. (1001, "G1") gives "1001_G1"; null counts as "". */
    public static String getUnionString(Object obj1, Object obj2) {
        // A part that itself holds "_" can make two pairs share a key: ("a_b", "c") and ("a",
        // "b_c") both give "a_b_c".
        return keyPart(obj1) + UNION_SEPARATOR + keyPart(obj2);
    }

    /** Joins four values into one key, e.g. ("A", 1, "B", 2) gives "A_1_B_2"; null counts as "". */
    public static String getUnionString(Object obj1, Object obj2, Object obj3, Object obj4) {
        return keyPart(obj1) + UNION_SEPARATOR + keyPart(obj2) + UNION_SEPARATOR + keyPart(obj3)
            + UNION_SEPARATOR + keyPart(obj4);
    }

    private static String keyPart(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            // Plain form, so 1E+3 gives "1000"; scale still counts, so 1.0 gives "1.0" and 1 gives
            // "1".
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    /**
     * The id list stored in a result map under the key ("successpkids", "xstockids_pom", ...).
     * A stored list is returned itself (callers add to it and put it back); another collection or
     * an array is copied into a new list; a missing value gives a new empty list.
     */
    @SuppressWarnings("unchecked")
    public static List<Object> getPkIdsFromMap(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof List) {
            // Returned by reference, so additions by the caller show up in the map without a put.
            return (List<Object>) value;
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<Object>) value);
        }
        if (value instanceof Object[]) {
            return new ArrayList<>(Arrays.asList((Object[]) value));
        }
        List<Object> result = new ArrayList<>(16);
        if (value != null) {
            // A single value that is not a collection becomes a one-element list.
            result.add(value);
        }
        return result;
    }

    // ------------------------------------------------------------------ dates and comparisons

    /** The date moved by the given number of days (negative moves back); null stays null. */
    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /** The date moved by the given number of seconds (negative moves back); null stays null. */
    public static Date addSecond(Date date, int seconds) {
        return add(date, Calendar.SECOND, seconds);
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        // Uses the default time zone and locale; adding days moves by calendar days, which across
        // a daylight saving change is not 24 hours.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /** True when exactly one date is null, or both are set and denote different instants. */
    public static boolean isDiffDate(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            // Both null gives false: null != null is false.
            return date1 != date2;
        }
        // Compared by millisecond value rather than equals, so a Date and a java.sql.Timestamp of
        // the same instant count as equal.
        return date1.getTime() != date2.getTime();
    }

    /** True when the texts differ; null and "" count as the same (no value). */
    public static boolean isDiffString(String text1, String text2) {
        String a = text1 == null ? "" : text1;
        String b = text2 == null ? "" : text2;
        // Case and blanks count: "A" and "a " differ.
        return !a.equals(b);
    }

    /** True when the flags differ; null counts as false. */
    public static boolean isDiffBoolean(Boolean flag1, Boolean flag2) {
        return Boolean.TRUE.equals(flag1) != Boolean.TRUE.equals(flag2);
    }

    // ------------------------------------------------------------------ fractions

    /**
     * fz1/fm1 + fz2/fm2. Equal denominators are kept ("1/4 + 2/4 = 3/4"), otherwise the result is
     * over the product of the denominators ("1/2 + 1/3 = 5/6"); the result is not reduced. An
     * operand with a missing or zero denominator counts as 0.
     */
    public static Fraction qtyAdd(BigDecimal fz1, BigDecimal fm1, BigDecimal fz2, BigDecimal fm2) {
        return addOrSub(fz1, fm1, fz2, fm2, false);
    }

    /** fz1/fm1 - fz2/fm2, with the same rules as qtyAdd ("1/2 - 1/4 = 2/8"). */
    public static Fraction qtySub(BigDecimal fz1, BigDecimal fm1, BigDecimal fz2, BigDecimal fm2) {
        return addOrSub(fz1, fm1, fz2, fm2, true);
    }

    /**
     * fz1/fm1 * fz2/fm2 as (fz1*fz2)/(fm1*fm2), not reduced: "2/1 * 3/4 = 6/4". An operand with a
     * missing or zero denominator counts as 0.
     */
    public static Fraction qtyMul(BigDecimal fz1, BigDecimal fm1, BigDecimal fz2, BigDecimal fm2) {
        if (isZeroOrNull(fm1) || isZeroOrNull(fm2)) {
            return new Fraction(BigDecimal.ZERO, BigDecimal.ONE);
        }
        return new Fraction(nz(fz1).multiply(nz(fz2)), fm1.multiply(fm2));
    }

    private static Fraction addOrSub(BigDecimal fz1, BigDecimal fm1, BigDecimal fz2, BigDecimal fm2,
        boolean subtract) {
        // A zero or missing denominator turns its operand into 0/1: 3/0 + 1/2 gives 1/2.
        BigDecimal a = isZeroOrNull(fm1) ? BigDecimal.ZERO : nz(fz1);
        BigDecimal b = isZeroOrNull(fm1) ? BigDecimal.ONE : fm1;
        BigDecimal c = isZeroOrNull(fm2) ? BigDecimal.ZERO : nz(fz2);
        BigDecimal d = isZeroOrNull(fm2) ? BigDecimal.ONE : fm2;
        if (subtract) {
            c = c.negate();
        }
        // compareTo, so 4 and 4.0 count as the same denominator; the first operand's denominator
        // is kept.
        if (b.compareTo(d) == 0) {
            return new Fraction(a.add(c), b);
        }
        // 1/2 - 1/4: a=1, b=2, c=-1, d=4 gives (4 - 2)/(2*4) = 2/8.
        return new Fraction(a.multiply(d).add(c.multiply(b)), b.multiply(d));
    }

    /**
     * The decimal as a reduced fraction: 0.3 gives 3/10, 0.25 gives 1/4, 2 gives 2/1 and -1.5
     * gives -3/2. A null value gives 0/1.
     */
    public static Fraction convertToFraction(BigDecimal value) {
        if (value == null || value.signum() == 0) {
            return new Fraction(BigDecimal.ZERO, BigDecimal.ONE);
        }
        // 0.25 becomes unscaled 25 with scale 2, so the fraction starts as 25/100 and reduces to
        // 1/4.
        BigDecimal stripped = value.stripTrailingZeros();
        if (stripped.scale() <= 0) {
            // stripTrailingZeros turns 100 into 1E+2 (scale -2); setScale(0) brings back 100 so
            // the numerator prints as plain digits.
            return new Fraction(stripped.setScale(0), BigDecimal.ONE);
        }
        return getDivideComQty(new BigDecimal(stripped.unscaledValue()), BigDecimal.TEN.pow(stripped.scale()));
    }

    /**
     * fz/fm divided by their greatest common divisor, with the sign on the numerator: 4/4 gives
     * 1/1, 6/-4 gives -3/2, 0.5/1.25 gives 2/5. A missing or zero denominator gives 0/1.
     */
    public static Fraction getDivideComQty(BigDecimal fz, BigDecimal fm) {
        if (isZeroOrNull(fm)) {
            return new Fraction(BigDecimal.ZERO, BigDecimal.ONE);
        }
        BigDecimal numerator = nz(fz).stripTrailingZeros();
        BigDecimal denominator = fm.stripTrailingZeros();
        // Both parts are shifted by the larger scale to make integers: 0.5/1.25 becomes 50/125,
        // and the gcd 25 gives 2/5. The floor of 0 matters because stripped scales can be negative
        // (100 is 1E+2), which would divide instead.
        int scale = Math.max(0, Math.max(numerator.scale(), denominator.scale()));
        BigInteger a = numerator.movePointRight(scale).toBigInteger();
        BigInteger b = denominator.movePointRight(scale).toBigInteger();
        // A zero numerator always gives 0/1, whatever the denominator.
        if (a.signum() == 0) {
            return new Fraction(BigDecimal.ZERO, BigDecimal.ONE);
        }
        BigInteger gcd = a.gcd(b);
        a = a.divide(gcd);
        b = b.divide(gcd);
        // gcd is never negative, so the sign of the denominator survives the division and is moved
        // here to the numerator.
        if (b.signum() < 0) {
            a = a.negate();
            b = b.negate();
        }
        return new Fraction(new BigDecimal(a), new BigDecimal(b));
    }

    private static boolean isZeroOrNull(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    // ------------------------------------------------------------------ data entities

    /**
     * A copy of the object with the same type: plain values and references (base data) are
     * shared, entry rows are copied row by row (with their own entries), so changing the copy or
     * its rows leaves the original unchanged. The copy keeps the original's id.
     */
    public static DynamicObject copyDynamicObject(DynamicObject source) {
        if (source == null) {
            return null;
        }
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        for (IDataEntityProperty prop : source.getDataEntityType().getProperties()) {
            String name = prop.getName();
            Object value = source.get(name);
            // Null properties stay at the new object's defaults.
            if (value == null) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                // The new collection is parented to the copy, so its rows belong to the copy and
                // not to the source.
                DynamicObjectCollection copyRows = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    // Recursive, so entries nested in entry rows are copied too.
                    copyRows.add(copyDynamicObject(row));
                }
                copy.set(name, copyRows);
            } else {
                copy.set(name, value);
            }
        }
        return copy;
    }

    // ------------------------------------------------------------------ messages

    /**
     * All error and validation messages of an operation result, one per line; when it failed
     * without any, its overall message. A successful result without messages gives "".
     */
    public static String getErrorMsg(OperationResult result) {
        if (result == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        List<IOperateInfo> infos = result.getAllErrorOrValidateInfo();
        if (infos != null) {
            for (IOperateInfo info : infos) {
                String message = info == null ? null : info.getMessage();
                if (message != null && !message.isEmpty()) {
                    if (sb.length() > 0) {
                        // Same line separator as the lock messages of OrderMutexLockUtils.
                        sb.append("\r\n");
                    }
                    sb.append(message);
                }
            }
        }
        // The overall message is used only when no detail message exists, and only for a failed
        // result.
        if (sb.length() == 0 && !result.isSuccess() && result.getMessage() != null) {
            sb.append(result.getMessage());
        }
        return sb.toString();
    }

    /** The full text of the exception with its stack trace and causes (for detailed logs). */
    public static String getExceptionString(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        // Closing the PrintWriter flushes it into the StringWriter, so the text is complete when
        // read after the block.
        try (PrintWriter printer = new PrintWriter(writer)) {
            e.printStackTrace(printer);
        }
        return writer.toString();
    }

    /**
     * A short text for users: the exception's message, or of its first cause that has one, or
     * the exception's class name when none has a message.
     */
    public static String getSimpleExceptionString(Throwable e) {
        if (e == null) {
            return "";
        }
        Throwable current = e;
        while (current != null) {
            String message = current.getMessage();
            if (message != null && !message.trim().isEmpty()) {
                return message;
            }
            // Stops when a throwable is its own cause.
            current = current.getCause() == current ? null : current.getCause();
        }
        return e.getClass().getName();
    }

    // ------------------------------------------------------------------ filters and flags

    /**
     * Builds a filter from an advanced condition saved on a filter scheme, e.g.
     * <pre>
     * {"filterRow": [{"fieldName": "billno", "compareType": "like", "value": "MO%"},
     *                {"logic": "and", "fieldName": "qty", "compareType": ">", "value": 10}]}
     * </pre>
     * (or just the array). Each row is a field path (an optional leading "entityName." is
     * dropped), a compare operator as QFilter knows it (=, !=, &lt;&gt;, &gt;, &gt;=, &lt;, &lt;=,
     * in, not in, like, is null, is not null) and a value (an array for "in"); rows are joined
     * left to right by their "logic" ("and" when missing, or "or"). A condition without rows
     * restricts nothing and gives a filter every saved record passes (id != 0).
     */
    public static QFilter getQFilter(String condition, String entityName) {
        JSONArray rows = parseConditionRows(condition);
        QFilter result = null;
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row == null) {
                continue;
            }
            String fieldName = row.getString("fieldName");
            if (isNullString(fieldName)) {
                continue;
            }
            fieldName = fieldName.trim();
            // With entity "pom_mftstock", "pom_mftstock.billno" becomes "billno"; other dotted
            // paths such as "material.number" are kept.
            if (entityName != null && fieldName.startsWith(entityName + ".")) {
                fieldName = fieldName.substring(entityName.length() + 1);
            }
            String compareType = row.getString("compareType");
            if (isNullString(compareType)) {
                compareType = "=";
            }
            // Lower-cased so "LIKE" or "In" reach QFilter in its own spelling.
            compareType = compareType.trim().toLowerCase();
            Object value = row.get("value");
            if (value instanceof JSONArray) {
                // An "in" value arrives as a JSON array and is turned into an Object array for
                // QFilter.
                value = ((JSONArray) value).toArray();
            }
            QFilter filter = new QFilter(fieldName, compareType, value);
            if (result == null) {
                result = filter;
            } else if ("or".equalsIgnoreCase(row.getString("logic"))) {
                result = result.or(filter);
            } else {
                result = result.and(filter);
            }
        }
        return result == null ? new QFilter("id", "!=", Long.valueOf(0L)) : result;
    }

    private static JSONArray parseConditionRows(String condition) {
        if (isNullString(condition)) {
            return new JSONArray();
        }
        Object parsed;
        try {
            parsed = JSON.parse(condition.trim());
        } catch (RuntimeException e) {
            // Text that is not JSON fails the call, with the text in the message, instead of being
            // read as no condition.
            throw new IllegalArgumentException("The advanced condition is not valid JSON: " + condition, e);
        }
        if (parsed instanceof JSONArray) {
            return (JSONArray) parsed;
        }
        if (parsed instanceof JSONObject) {
            JSONArray rows = ((JSONObject) parsed).getJSONArray("filterRow");
            return rows == null ? new JSONArray() : rows;
        }
        // A JSON scalar such as a number or text yields no rows, so the filter restricts nothing.
        return new JSONArray();
    }

    /** True when the form behind the page cache asked to stop (its "opStop" value is "true"). */
    public static boolean isStop(String pageId) {
        if (isNullString(pageId)) {
            return false;
        }
        // The page cache is read on every call, so a stop set during a run is seen at the next
        // check.
        return "true".equalsIgnoreCase(new PageCache(pageId).get(PAGECACHE_STOP_KEY));
    }

    /** The module parameter "ECN_DisableGroupNo": group numbers take no part in the balance. */
    public static boolean isDisableGroupNo() {
        return PdmParamSetHelper.getBooleanParamValue(PARAM_DISABLE_GROUPNO);
    }

    // ------------------------------------------------------------------ conversions

    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            // Decimals are cut toward zero: 2.9 gives 2 and -2.9 gives -2.
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1L : 0L;
        }
        Long parsed = parseLong(value.toString().trim());
        return parsed == null ? 0L : parsed.longValue();
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Integer types convert exactly. Double and Float go through their text instead, so 0.1d
        // gives 0.1 and not its binary expansion.
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        try {
            // Trimmed text is parsed; "abc" gives 0.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
