// Stand-in helper of the platform's data set: the small expression language of filter/addField/select (the real platform is not here).
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.Values;

/**
 * Parses and evaluates expressions over one row: field names (case-insensitive, dots allowed),
 * literals ('text' or "text", 12, 12L, 1.5, null, true, false), concat(a, b, ...), arithmetic + - * / % (a + with a text operand
 * joins text; || joins text too), comparisons = == != <> > >= < <=, is [not] null, [not] in (...),
 * [not] like 'a%', and / or / not, parentheses, cast(x as long|int|integer|string|varchar|decimal|
 * bigdecimal|double|boolean|date|timestamp), and case when ... then ... [else ...] end.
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

    private final List<String> tokens;
    private final RowMeta meta;
    private int pos;

    private Expr(String text, RowMeta meta) {
        this.tokens = tokenize(text);
        this.meta = meta;
    }

    /** Parses a whole expression. */
    public static Node parse(String text, RowMeta meta) {
        Expr p = new Expr(text, meta);
        Node n = p.parseOr();
        if (p.pos < p.tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + p.tokens.get(p.pos) + "' in expression: " + text);
        }
        return n;
    }

    /**
     * Parses a select item "expr", "expr alias" or "expr as alias"; returns the node and, in
     * aliasOut[0], the output name (the alias, else the field name, else the text).
     */
    public static Node parseSelectItem(String text, RowMeta meta, String[] aliasOut) {
        Expr p = new Expr(text, meta);
        Node n = p.parseOr();
        String alias = null;
        if (p.pos < p.tokens.size() && p.peekIs("as")) {
            p.pos++;
        }
        if (p.pos < p.tokens.size()) {
            alias = p.tokens.get(p.pos++);
        }
        if (p.pos < p.tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + p.tokens.get(p.pos) + "' in select item: " + text);
        }
        if (alias == null) {
            alias = n.fieldName() != null ? n.fieldName() : text.trim();
        }
        aliasOut[0] = alias;
        return n;
    }

    // ---- tokenizer ----

    private static List<String> tokenize(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (i < n) {
                    char d = s.charAt(i);
                    if (d == c) {
                        if (i + 1 < n && s.charAt(i + 1) == c) {
                            sb.append(c);
                            i += 2;
                            continue;
                        }
                        break;
                    }
                    sb.append(d);
                    i++;
                }
                if (i >= n) {
                    throw new IllegalArgumentException("unclosed text in expression: " + s);
                }
                i++;
                out.add(sb.toString());
            } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1))) {
                int j = i;
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                if (j < n && (s.charAt(j) == 'L' || s.charAt(j) == 'l')) {
                    j++;
                }
                out.add(s.substring(i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.'
                        || s.charAt(j) == '$')) {
                    j++;
                }
                out.add(s.substring(i, j));
                i = j;
            } else if (i + 1 < n && ("<=".equals(s.substring(i, i + 2)) || ">=".equals(s.substring(i, i + 2))
                    || "<>".equals(s.substring(i, i + 2)) || "!=".equals(s.substring(i, i + 2))
                    || "==".equals(s.substring(i, i + 2)) || "||".equals(s.substring(i, i + 2)))) {
                out.add(s.substring(i, i + 2));
                i += 2;
            } else if ("=<>+-*/%(),".indexOf(c) >= 0) {
                out.add(String.valueOf(c));
                i++;
            } else {
                throw new IllegalArgumentException("unexpected '" + c + "' in expression: " + s);
            }
        }
        return out;
    }

    // ---- parser ----

    private boolean peekIs(String word) {
        return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
    }

    private boolean peekIs(int ahead, String word) {
        return pos + ahead < tokens.size() && tokens.get(pos + ahead).equalsIgnoreCase(word);
    }

    private void expect(String word) {
        if (!peekIs(word)) {
            throw new IllegalArgumentException("expected '" + word + "' at "
                    + (pos < tokens.size() ? "'" + tokens.get(pos) + "'" : "end") + " in " + tokens);
        }
        pos++;
    }

    private Node parseOr() {
        Node left = parseAnd();
        while (peekIs("or")) {
            pos++;
            left = logic(left, parseAnd(), false);
        }
        return left;
    }

    private Node parseAnd() {
        Node left = parseNot();
        while (peekIs("and")) {
            pos++;
            left = logic(left, parseNot(), true);
        }
        return left;
    }

    private Node parseNot() {
        if (peekIs("not")) {
            pos++;
            Node inner = parseNot();
            return bool(r -> {
                Boolean b = Values.toBoolean(inner.eval(r));
                return b == null ? null : !b;
            });
        }
        return parseCompare();
    }

    private Node parseCompare() {
        Node left = parseAdd();
        if (pos >= tokens.size()) {
            return left;
        }
        String op = tokens.get(pos).toLowerCase(Locale.ROOT);
        switch (op) {
            case "=":
            case "==":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=": {
                pos++;
                Node right = parseAdd();
                return compare(left, op, right);
            }
            case "is": {
                pos++;
                boolean not = false;
                if (peekIs("not")) {
                    pos++;
                    not = true;
                }
                expect("null");
                boolean wantNull = !not;
                return bool(r -> (left.eval(r) == null) == wantNull);
            }
            case "in":
                pos++;
                return in(left, false);
            case "like":
                pos++;
                return like(left, parseAdd(), false);
            case "not":
                if (peekIs(1, "in")) {
                    pos += 2;
                    return in(left, true);
                }
                if (peekIs(1, "like")) {
                    pos += 2;
                    return like(left, parseAdd(), true);
                }
                return left;
            default:
                return left;
        }
    }

    private Node in(Node left, boolean not) {
        expect("(");
        List<Node> items = new ArrayList<>();
        if (!peekIs(")")) {
            items.add(parseAdd());
            while (peekIs(",")) {
                pos++;
                items.add(parseAdd());
            }
        }
        expect(")");
        return bool(r -> {
            Object v = left.eval(r);
            if (v == null) {
                return false;
            }
            boolean found = false;
            for (Node item : items) {
                if (Values.same(v, item.eval(r))) {
                    found = true;
                    break;
                }
            }
            return found != not;
        });
    }

    private Node like(Node left, Node pattern, boolean not) {
        return bool(r -> {
            Object v = left.eval(r);
            Object p = pattern.eval(r);
            if (v == null || p == null) {
                return false;
            }
            StringBuilder regex = new StringBuilder();
            for (char c : p.toString().toCharArray()) {
                if (c == '%') {
                    regex.append(".*");
                } else if (c == '_') {
                    regex.append('.');
                } else {
                    regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
                }
            }
            return v.toString().matches(regex.toString()) != not;
        });
    }

    private Node parseAdd() {
        Node left = parseMul();
        while (peekIs("+") || peekIs("-") || peekIs("||")) {
            String op = tokens.get(pos++);
            left = arith(left, op, parseMul());
        }
        return left;
    }

    private Node parseMul() {
        Node left = parseUnary();
        while (peekIs("*") || peekIs("/") || peekIs("%")) {
            String op = tokens.get(pos++);
            left = arith(left, op, parseUnary());
        }
        return left;
    }

    private Node parseUnary() {
        if (peekIs("-")) {
            pos++;
            Node inner = parseUnary();
            return arith(constant(0L, DataType.LongType), "-", inner);
        }
        if (peekIs("+")) {
            pos++;
            return parseUnary();
        }
        return parsePrimary();
    }

    private Node parsePrimary() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("expression ends too early: " + tokens);
        }
        String t = tokens.get(pos++);
        char c = t.charAt(0);
        if (c == '\'') {
            return constant(t.substring(1), DataType.StringType);
        }
        if (Character.isDigit(c) || c == '.') {
            if (t.endsWith("L") || t.endsWith("l")) {
                return constant(Long.valueOf(t.substring(0, t.length() - 1)), DataType.LongType);
            }
            if (t.contains(".")) {
                return constant(new BigDecimal(t), DataType.BigDecimalType);
            }
            long l = Long.parseLong(t);
            if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                return constant((int) l, DataType.IntegerType);
            }
            return constant(l, DataType.LongType);
        }
        if ("(".equals(t)) {
            Node inner = parseOr();
            expect(")");
            return inner;
        }
        String lower = t.toLowerCase(Locale.ROOT);
        switch (lower) {
            case "null":
                return constant(null, DataType.ObjectType);
            case "true":
                return constant(Boolean.TRUE, DataType.BooleanType);
            case "false":
                return constant(Boolean.FALSE, DataType.BooleanType);
            case "cast":
                return parseCast();
            case "case":
                return parseCase();
            case "concat":
                if (peekIs("(")) {
                    return parseConcat();
                }
                break;
            default:
                break;
        }
        int index = meta.getFieldIndex(t, false);
        if (index < 0) {
            throw new IllegalArgumentException("unknown field '" + t + "' (fields: "
                    + String.join(", ", meta.getFieldNames()) + ")");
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
        Node inner = parseOr();
        expect("as");
        String typeName = tokens.get(pos++).toLowerCase(Locale.ROOT);
        if (peekIs("(")) { // e.g. varchar(50), decimal(23,10)
            while (!peekIs(")")) {
                pos++;
            }
            pos++;
        }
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
            case "char":
                type = DataType.StringType;
                break;
            case "decimal":
            case "bigdecimal":
            case "numeric":
                type = DataType.BigDecimalType;
                break;
            case "double":
                type = DataType.DoubleType;
                break;
            case "boolean":
                type = DataType.BooleanType;
                break;
            case "date":
                type = DataType.DateType;
                break;
            case "timestamp":
            case "datetime":
                type = DataType.TimestampType;
                break;
            default:
                throw new IllegalArgumentException("unknown cast type: " + typeName);
        }
        DataType to = type;
        return new Node() {
            @Override
            public Object eval(Object[] row) {
                return to.convert(inner.eval(row));
            }

            @Override
            public DataType type() {
                return to;
            }
        };
    }

    private Node parseConcat() {
        expect("(");
        List<Node> parts = new ArrayList<>();
        if (!peekIs(")")) {
            parts.add(parseOr());
            while (peekIs(",")) {
                pos++;
                parts.add(parseOr());
            }
        }
        expect(")");
        return new Node() {
            @Override
            public Object eval(Object[] row) {
                StringBuilder sb = new StringBuilder();
                for (Node part : parts) {
                    Object v = part.eval(row);
                    if (v != null) {
                        sb.append(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v);
                    }
                }
                return sb.toString();
            }

            @Override
            public DataType type() {
                return DataType.StringType;
            }
        };
    }

    private Node parseCase() {
        List<Node> whens = new ArrayList<>();
        List<Node> thens = new ArrayList<>();
        Node elseNode = null;
        while (peekIs("when")) {
            pos++;
            whens.add(parseOr());
            expect("then");
            thens.add(parseOr());
        }
        if (peekIs("else")) {
            pos++;
            elseNode = parseOr();
        }
        expect("end");
        Node otherwise = elseNode;
        DataType type = thens.isEmpty() ? DataType.ObjectType : thens.get(0).type();
        return new Node() {
            @Override
            public Object eval(Object[] row) {
                for (int i = 0; i < whens.size(); i++) {
                    if (Boolean.TRUE.equals(Values.toBoolean(whens.get(i).eval(row)))) {
                        return thens.get(i).eval(row);
                    }
                }
                return otherwise == null ? null : otherwise.eval(row);
            }

            @Override
            public DataType type() {
                return type;
            }
        };
    }

    // ---- node makers ----

    private interface Fn {
        Object apply(Object[] row);
    }

    private static Node bool(Fn fn) {
        return new Node() {
            @Override
            public Object eval(Object[] row) {
                return fn.apply(row);
            }

            @Override
            public DataType type() {
                return DataType.BooleanType;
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

    private static Node logic(Node a, Node b, boolean and) {
        return bool(r -> {
            boolean x = Boolean.TRUE.equals(Values.toBoolean(a.eval(r)));
            if (and && !x) {
                return false;
            }
            if (!and && x) {
                return true;
            }
            return Boolean.TRUE.equals(Values.toBoolean(b.eval(r)));
        });
    }

    private static Node compare(Node a, String op, Node b) {
        return bool(r -> {
            Object x = a.eval(r);
            Object y = b.eval(r);
            if (x == null || y == null) {
                return false;
            }
            int c = Values.compare(x, y);
            switch (op) {
                case "=":
                case "==":
                    return c == 0;
                case "!=":
                case "<>":
                    return c != 0;
                case ">":
                    return c > 0;
                case ">=":
                    return c >= 0;
                case "<":
                    return c < 0;
                default:
                    return c <= 0;
            }
        });
    }

    private static Node arith(Node a, String op, Node b) {
        boolean text = "||".equals(op)
                || "+".equals(op) && (a.type() == DataType.StringType || b.type() == DataType.StringType);
        DataType type;
        if (text) {
            type = DataType.StringType;
        } else if ("/".equals(op) || a.type() == DataType.BigDecimalType || b.type() == DataType.BigDecimalType
                || a.type() == DataType.DoubleType || b.type() == DataType.DoubleType) {
            type = DataType.BigDecimalType;
        } else if (a.type() == DataType.IntegerType && b.type() == DataType.IntegerType) {
            type = DataType.IntegerType;
        } else {
            type = DataType.LongType;
        }
        return new Node() {
            @Override
            public Object eval(Object[] row) {
                Object x = a.eval(row);
                Object y = b.eval(row);
                if (text || "+".equals(op) && (x instanceof String || y instanceof String)) {
                    return (x == null ? "" : String.valueOf(x)) + (y == null ? "" : String.valueOf(y));
                }
                if (x == null || y == null) {
                    return null;
                }
                BigDecimal p = Values.toBigDecimal(x);
                BigDecimal q = Values.toBigDecimal(y);
                BigDecimal res;
                switch (op) {
                    case "+":
                        res = p.add(q);
                        break;
                    case "-":
                        res = p.subtract(q);
                        break;
                    case "*":
                        res = p.multiply(q);
                        break;
                    case "%":
                        res = p.remainder(q);
                        break;
                    default:
                        if (q.signum() == 0) {
                            return null;
                        }
                        res = p.divide(q, MathContext.DECIMAL128);
                        break;
                }
                return type.convert(res);
            }

            @Override
            public DataType type() {
                return type;
            }
        };
    }
}
