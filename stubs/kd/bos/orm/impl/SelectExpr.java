// Stand-in for the platform's ORM select expressions such as "concat('-', entry.id)" or "2*entry.qty/entry.base" (the real platform is not here).
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Evaluates one select expression over a row whose paths are read by the given function: text
 * literals ('a' or "a"), numbers, property paths, concat(a, b, ...), right(text, n), + - * / and
 * parentheses. Arithmetic with a missing operand gives null; concat leaves missing parts out.
 */
final class SelectExpr {
    private final List<String> tokens = new ArrayList<>();
    private final Function<String, Object> reader;
    private int pos;

    private SelectExpr(String text, Function<String, Object> reader) {
        this.reader = reader;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '\'' || c == '"') {
                j = text.indexOf(c, i + 1) + 1;
                if (j == 0) {
                    throw new IllegalArgumentException("unclosed text in select expression: " + text);
                }
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.') {
                while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || "_$.".indexOf(text.charAt(j)) >= 0)) {
                    j++;
                }
            }
            tokens.add(text.substring(i, j));
            i = j;
        }
    }

    static Object eval(String text, Function<String, Object> reader) {
        SelectExpr e = new SelectExpr(text, reader);
        Object v = e.sum();
        if (e.pos < e.tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + e.tokens.get(e.pos) + "' in select expression: " + text);
        }
        return v;
    }

    private boolean peek(String t) {
        return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(t);
    }

    private void expect(String t) {
        if (!peek(t)) {
            throw new IllegalArgumentException("expected '" + t + "' in select expression: " + String.join("", tokens));
        }
        pos++;
    }

    private Object sum() {
        Object v = product();
        while (peek("+") || peek("-")) {
            String op = tokens.get(pos++);
            v = arith(v, op, product());
        }
        return v;
    }

    private Object product() {
        Object v = unary();
        while (peek("*") || peek("/")) {
            String op = tokens.get(pos++);
            v = arith(v, op, unary());
        }
        return v;
    }

    private Object unary() {
        if (peek("-")) {
            pos++;
            return arith(0L, "-", unary());
        }
        return primary();
    }

    private Object primary() {
        String t = tokens.get(pos++);
        char c = t.charAt(0);
        if (c == '\'' || c == '"') {
            return t.substring(1, t.length() - 1);
        }
        if (Character.isDigit(c)) {
            return t.contains(".") ? (Object) new BigDecimal(t) : (Object) Long.valueOf(t);
        }
        if ("(".equals(t)) {
            Object v = sum();
            expect(")");
            return v;
        }
        if (peek("(")) {
            pos++;
            List<Object> args = new ArrayList<>();
            while (!peek(")")) {
                args.add(sum());
                if (peek(",")) {
                    pos++;
                }
            }
            pos++;
            return call(t.toLowerCase(Locale.ROOT), args);
        }
        return reader.apply(t);
    }

    private static Object call(String fn, List<Object> args) {
        if ("concat".equals(fn)) {
            StringBuilder sb = new StringBuilder();
            for (Object a : args) {
                if (a != null) {
                    sb.append(a instanceof BigDecimal ? ((BigDecimal) a).toPlainString() : a);
                }
            }
            return sb.toString();
        }
        if ("right".equals(fn)) {
            if (args.get(0) == null) {
                return null;
            }
            String s = String.valueOf(args.get(0));
            int n = Values.toBigDecimal(args.get(1)).intValue();
            return s.length() <= n ? s : s.substring(s.length() - n);
        }
        throw new IllegalArgumentException("unknown function in select expression: " + fn);
    }

    private static Object arith(Object a, String op, Object b) {
        if (a == null || b == null) {
            return null;
        }
        BigDecimal x = Values.toBigDecimal(a);
        BigDecimal y = Values.toBigDecimal(b);
        switch (op) {
            case "+":
                return x.add(y);
            case "-":
                return x.subtract(y);
            case "*":
                return x.multiply(y);
            default:
                return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL128);
        }
    }
}
