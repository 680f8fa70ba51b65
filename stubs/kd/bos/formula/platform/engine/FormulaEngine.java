// Stand-in for the platform's formula engine: registered functions and a small expression evaluator (the real platform is not here).
package kd.bos.formula.platform.engine;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Evaluates Java-like conditions: literals (numbers, "text", 'text', true, false, null), names
 * read from the parameter map, unary ! and -, comparisons (== != > >= < <=), && and ||, and
 * brackets. Numbers (and texts that read as numbers on both sides) compare by value, other values
 * as text.
 */
public class FormulaEngine {

    private static final Map<String, Object[]> FUNCTIONS = new ConcurrentHashMap<>();

    /** Registers every public method of the given object as a function, by upper-case name. */
    public static void registerFunctions(Object functions) {
        for (Method m : functions.getClass().getMethods()) {
            if (m.getDeclaringClass() != Object.class && !Modifier.isStatic(m.getModifiers())) {
                FUNCTIONS.put(m.getName().toUpperCase(), new Object[] {functions, m});
            }
        }
    }

    public static Object runFormula(String formula, Map<String, Object> params) throws RunFormulaException {
        if (formula == null || formula.trim().isEmpty()) {
            throw new RunFormulaException("empty formula");
        }
        try {
            FormulaEngine p = new FormulaEngine(formula, params);
            Object v = p.or();
            p.skip();
            if (p.pos < p.s.length()) {
                throw new RunFormulaException("unexpected '" + p.s.substring(p.pos) + "' in: " + formula);
            }
            return v;
        } catch (RunFormulaException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new RunFormulaException(e.getMessage() + " in: " + formula, e);
        }
    }

    private final String s;
    private final Map<String, Object> params;
    private int pos;

    private FormulaEngine(String s, Map<String, Object> params) {
        this.s = s;
        this.params = params;
    }

    private void skip() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
            pos++;
        }
    }

    private boolean eat(String op) {
        skip();
        if (s.startsWith(op, pos)) {
            pos += op.length();
            return true;
        }
        return false;
    }

    private Object or() throws RunFormulaException {
        Object v = and();
        while (eat("||")) {
            Object r = and();
            v = truth(v) || truth(r);
        }
        return v;
    }

    private Object and() throws RunFormulaException {
        Object v = compare();
        while (eat("&&")) {
            Object r = compare();
            v = truth(v) && truth(r);
        }
        return v;
    }

    private Object compare() throws RunFormulaException {
        Object v = unary();
        while (true) {
            String op = eat("==") ? "==" : eat("!=") ? "!=" : eat(">=") ? ">=" : eat("<=") ? "<="
                : eat(">") ? ">" : eat("<") ? "<" : null;
            if (op == null) {
                return v;
            }
            Object r = unary();
            int c = cmp(v, r);
            v = "==".equals(op) ? c == 0 : "!=".equals(op) ? c != 0 : ">=".equals(op) ? c >= 0
                : "<=".equals(op) ? c <= 0 : ">".equals(op) ? c > 0 : c < 0;
        }
    }

    private Object unary() throws RunFormulaException {
        if (eat("!")) {
            return !truth(unary());
        }
        if (eat("-")) {
            return num(unary()).negate();
        }
        return primary();
    }

    private Object primary() throws RunFormulaException {
        skip();
        if (pos >= s.length()) {
            throw new RunFormulaException("unexpected end of formula: " + s);
        }
        char c = s.charAt(pos);
        if (eat("(")) {
            Object v = or();
            if (!eat(")")) {
                throw new RunFormulaException("missing ')' in: " + s);
            }
            return v;
        }
        if (c == '"' || c == '\'') {
            int end = s.indexOf(c, pos + 1);
            if (end < 0) {
                throw new RunFormulaException("unclosed text in: " + s);
            }
            String text = s.substring(pos + 1, end);
            pos = end + 1;
            return text;
        }
        int start = pos;
        if (Character.isDigit(c) || c == '.') {
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                pos++;
            }
            return new BigDecimal(s.substring(start, pos));
        }
        while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_'
            || s.charAt(pos) == '.' || s.charAt(pos) == '$')) {
            pos++;
        }
        String name = s.substring(start, pos);
        if (name.isEmpty()) {
            throw new RunFormulaException("unexpected '" + c + "' in: " + s);
        }
        if ("true".equalsIgnoreCase(name) || "false".equalsIgnoreCase(name)) {
            return Boolean.valueOf(name);
        }
        if ("null".equalsIgnoreCase(name)) {
            return null;
        }
        if (params == null || !params.containsKey(name)) {
            throw new RunFormulaException("unknown variable " + name + " in: " + s);
        }
        return params.get(name);
    }

    private static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return num(v).signum() != 0;
        }
        return v != null && "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal num(Object v) {
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    private static BigDecimal asNumber(Object v) {
        if (v instanceof Number || v instanceof String) {
            try {
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static int cmp(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        BigDecimal x = asNumber(a);
        BigDecimal y = asNumber(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b) ? 0 : (truth(a) ? 1 : -1);
        }
        return a.toString().compareTo(b.toString());
    }
}
