// Stand-in helper of the platform's data set: the small expression language of filter/addField/select (the real platform is not here).
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.orm.impl.Values;

/**
 * The expression forms the project passes to filter, addField(s) and select, evaluated over one row:
 * a field name (case-insensitive), a literal ('text', 12, 1.5, 12L for a long), cast(x as long|int|
 * integer|string|varchar|bigdecimal|decimal|boolean|date|timestamp), and a comparison of two of these
 * with = == != <> > >= < <= (numbers compare by value; a comparison with null is false).
 */
public final class Expr {

    /** A parsed expression bound to the fields of one RowMeta. */
    public abstract static class Node {
        public abstract Object eval(Object[] row);

        public abstract DataType type();

        /** The field name when the node is a bare field, else null. */
        public String fieldName() {
            return null;
        }
    }

    private static final List<String> COMPARE_OPS = List.of("=", "==", "!=", "<>", ">", ">=", "<", "<=");

    private final String text;
    private final List<String> tokens;
    private final RowMeta meta;
    private int pos;

    private Expr(String text, RowMeta meta) {
        this.text = text;
        this.tokens = tokenize(text);
        this.meta = meta;
    }

    /** Parses a whole expression. */
    public static Node parse(String text, RowMeta meta) {
        Expr p = new Expr(text, meta);
        Node n = p.parseCompare();
        p.expectEnd();
        return n;
    }

    /** Parses a select item "expr", "expr alias" or "expr as alias"; aliasOut[0] gets the output name. */
    public static Node parseSelectItem(String text, RowMeta meta, String[] aliasOut) {
        Expr p = new Expr(text, meta);
        Node n = p.parseCompare();
        String alias = null;
        if (p.peekIs("as")) {
            p.pos++;
        }
        if (p.pos < p.tokens.size()) {
            alias = p.tokens.get(p.pos++);
        }
        p.expectEnd();
        aliasOut[0] = alias != null ? alias : n.fieldName() != null ? n.fieldName() : text.trim();
        return n;
    }

    private static List<String> tokenize(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (c == '\'') {
                j = s.indexOf('\'', i + 1);
                if (j < 0) {
                    throw new IllegalArgumentException("unclosed text in expression: " + s);
                }
                j++;
            } else if (Character.isDigit(c)) {
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                if (j < n && (s.charAt(j) == 'L' || s.charAt(j) == 'l')) {
                    j++;
                }
            } else if (Character.isLetter(c) || c == '_') {
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                    j++;
                }
            } else if ((c == '<' || c == '>' || c == '!' || c == '=') && j < n && (s.charAt(j) == '='
                    || c == '<' && s.charAt(j) == '>')) {
                j++;
            } else if ("=<>(),".indexOf(c) < 0) {
                throw new IllegalArgumentException("unexpected '" + c + "' in expression: " + s);
            }
            out.add(s.substring(i, j));
            i = j;
        }
        return out;
    }

    private boolean peekIs(String word) {
        return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
    }

    private void expect(String word) {
        if (!peekIs(word)) {
            throw new IllegalArgumentException("expected '" + word + "' in expression: " + text);
        }
        pos++;
    }

    private void expectEnd() {
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + tokens.get(pos) + "' in expression: " + text);
        }
    }

    private Node parseCompare() {
        Node left = parseOperand();
        if (pos >= tokens.size()) {
            return left;
        }
        String op = tokens.get(pos);
        // At most one comparison is parsed, so a following and/or makes parse throw in expectEnd,
        // unlike the platform's filter expressions, which join conditions with and/or.
        if (!COMPARE_OPS.contains(op)) {
            return left;
        }
        pos++;
        Node right = parseOperand();
        return new Node() {
            @Override
            public Object eval(Object[] row) {
                Object x = left.eval(row);
                Object y = right.eval(row);
                if (x == null || y == null) {
                    return false;
                }
                return Values.holds(op, Values.compare(x, y));
            }

            @Override
            public DataType type() {
                return DataType.BooleanType;
            }
        };
    }

    private Node parseOperand() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("expression ends too early: " + text);
        }
        String t = tokens.get(pos++);
        char c = t.charAt(0);
        if (c == '\'') {
            return constant(t.substring(1, t.length() - 1), DataType.StringType);
        }
        if (Character.isDigit(c)) {
            if (t.endsWith("L") || t.endsWith("l")) {
                return constant(Long.valueOf(t.substring(0, t.length() - 1)), DataType.LongType);
            }
            if (t.contains(".")) {
                return constant(new BigDecimal(t), DataType.BigDecimalType);
            }
            long l = Long.parseLong(t);
            return l == (int) l ? constant((int) l, DataType.IntegerType) : constant(l, DataType.LongType);
        }
        if ("(".equals(t)) {
            Node inner = parseCompare();
            expect(")");
            return inner;
        }
        if ("cast".equalsIgnoreCase(t) && peekIs("(")) {
            return parseCast();
        }
        if ("null".equalsIgnoreCase(t)) {
            return constant(null, DataType.ObjectType);
        }
        int index = meta.getFieldIndex(t, false);
        if (index < 0) {
            throw new IllegalArgumentException("unknown field '" + t + "' in expression: " + text
                    + " (fields: " + String.join(", ", meta.getFieldNames()) + ")");
        }
        DataType type = meta.getField(index).getDataType();
        String name = meta.getField(index).getName();
        return new Node() {
            @Override
            public Object eval(Object[] row) {
                return row[index];
            }

            @Override
            public DataType type() {
                return type;
            }

            @Override
            public String fieldName() {
                return name;
            }
        };
    }

    private Node parseCast() {
        expect("(");
        Node inner = parseCompare();
        expect("as");
        String typeName = pos < tokens.size() ? tokens.get(pos++).toLowerCase(Locale.ROOT) : "";
        expect(")");
        DataType type;
        switch (typeName) {
            case "long":
            case "bigint":
                type = DataType.LongType;
                break;
            case "int":
            case "integer":
                type = DataType.IntegerType;
                break;
            case "string":
            case "varchar":
                type = DataType.StringType;
                break;
            case "bigdecimal":
            case "decimal":
                type = DataType.BigDecimalType;
                break;
            case "boolean":
                type = DataType.BooleanType;
                break;
            case "date":
                type = DataType.DateType;
                break;
            case "timestamp":
                type = DataType.TimestampType;
                break;
            default:
                throw new IllegalArgumentException("unknown cast type '" + typeName + "' in expression: " + text);
        }
        return new Node() {
            @Override
            public Object eval(Object[] row) {
                return type.convert(inner.eval(row));
            }

            @Override
            public DataType type() {
                return type;
            }
        };
    }

    private static Node constant(Object value, DataType type) {
        return new Node() {
            @Override
            public Object eval(Object[] row) {
                return value;
            }

            @Override
            public DataType type() {
                return type;
            }
        };
    }
}
