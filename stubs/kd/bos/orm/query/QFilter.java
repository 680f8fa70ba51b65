// Stand-in for the platform's query filter: property path, operator, value, joined with and/or (the real platform is not here).
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.orm.impl.Values;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? "" : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"and", other});
        }
        return this;
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"or", other});
        }
        return this;
    }

    /** Stand-in internal: every property path the filter reads. */
    public void collectProperties(List<String> out) {
        if (!property.isEmpty()) {
            out.add(property);
        }
        for (Object[] n : nests) {
            ((QFilter) n[1]).collectProperties(out);
        }
    }

    /** Stand-in internal: evaluates the filter, reading property paths through the resolver. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = property.isEmpty() || matches(resolver.apply(property));
        for (Object[] n : nests) {
            boolean other = ((QFilter) n[1]).test(resolver);
            result = "and".equals(n[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean matches(Object actual) {
        actual = Values.plain(actual);
        switch (cp) {
            case "is null":
                // Here text that is empty after trimming also counts as null. SQL IS NULL matches
                // only NULL on most databases.
                return actual == null || "".equals(actual.toString().trim());
            case "is not null":
                return !(actual == null || "".equals(actual.toString().trim()));
            case "in":
                return inValues(actual);
            case "not in":
                return !inValues(actual);
            case "like":
                return actual != null && value != null && likePattern(value.toString()).matcher(actual.toString()).matches();
            case "not like":
                return actual == null || value == null || !likePattern(value.toString()).matcher(actual.toString()).matches();
            default:
                break;
        }
        Object expected = Values.plain(value);
        // A null value on either side is replaced by a default taken from the other side's type (0
        // for numbers, "" for text, false for booleans) before comparing. The platform's QFilter
        // runs as SQL, where a NULL column never satisfies =, <, > or like.
        Object a = withDefault(actual, expected);
        Object e = withDefault(expected, a);
        if (a == null || e == null) {
            return ("!=".equals(cp) || "<>".equals(cp)) && a != e;
        }
        return Values.holds(cp, Values.compare(a, e));
    }

    /** An unset value reads as the column default would: 0 for numbers, "" for text, false for flags. */
    private static Object withDefault(Object v, Object other) {
        if (v != null || other == null) {
            return v;
        }
        if (other instanceof Number) {
            return 0L;
        }
        if (other instanceof String) {
            return "";
        }
        if (other instanceof Boolean) {
            return Boolean.FALSE;
        }
        return null;
    }

    private boolean inValues(Object actual) {
        for (Object v : flatten(value)) {
            Object a = withDefault(actual, Values.plain(v));
            if (a != null && v != null && Values.same(a, v)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> flatten(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else if (v != null) {
            list.add(v);
        }
        return list;
    }

    private static Pattern likePattern(String like) {
        StringBuilder re = new StringBuilder();
        for (char ch : like.toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
