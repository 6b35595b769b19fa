// Stand-in helper for the platform's kd.bos.algo expressions (filter, select, addField): field
// names, numbers, 'strings', true/false/null, = <> != > >= < <=, and, or, brackets and
// Case When ... then ... else ... end. A small recursive-descent parser over a DataSet's fields.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Expr {
    interface Node {
        Object eval(Object[] row);
    }

    private static final List<String> OPS = Arrays.asList("=", "<>", "!=", ">", ">=", "<", "<=");
    private final String text;
    private final String[] fields;
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    Expr(String text, String[] fields) {
        this.text = text;
        this.fields = fields;
        int n = text.length();
        for (int i = 0; i < n; ) {
            char c = text.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '\'') {
                // 字符串记作 "'内容"，'' 表示一个单引号
                StringBuilder b = new StringBuilder("'");
                while (true) {
                    if (j >= n) {
                        throw err("unterminated string");
                    }
                    char d = text.charAt(j++);
                    if (d == '\'' && j < n && text.charAt(j) == '\'') {
                        j++;
                    } else if (d == '\'') {
                        break;
                    }
                    b.append(d);
                }
                tokens.add(b.toString());
            } else if (Character.isLetterOrDigit(c) || c == '_') {
                while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || "_.".indexOf(text.charAt(j)) >= 0)) {
                    j++;
                }
                tokens.add(text.substring(i, j));
            } else if ("<>!=".indexOf(c) >= 0) {
                if (c != '=' && j < n && (text.charAt(j) == '=' || c == '<' && text.charAt(j) == '>')) {
                    j++;
                }
                tokens.add(text.substring(i, j));
            } else if (c == '(' || c == ')') {
                tokens.add(String.valueOf(c));
            } else {
                // Any other character, including + - * /, is rejected in this stub, so arithmetic
                // that the platform's expressions accept fails here.
                throw err("unexpected '" + c + "'");
            }
            i = j;
        }
    }

    static Node parse(String text, String[] fields) {
        Expr x = new Expr(text, fields);
        Node n = x.or();
        x.end();
        return n;
    }

    /** After an item of select: "[as] alias", else the item's own text (a bare field keeps its name). */
    String alias() {
        String name = accept("as") || pos < tokens.size() ? tokens.get(pos++) : text.trim();
        end();
        return name;
    }

    Node or() {
        Node l = and();
        while (accept("or")) {
            Node a = l;
            Node b = and();
            l = r -> truth(a.eval(r)) || truth(b.eval(r));
        }
        return l;
    }

    private Node and() {
        Node l = compare();
        while (accept("and")) {
            Node a = l;
            Node b = compare();
            l = r -> truth(a.eval(r)) && truth(b.eval(r));
        }
        return l;
    }

    private Node compare() {
        Node a = primary();
        String op = pos < tokens.size() ? tokens.get(pos) : null;
        if (!OPS.contains(op)) {
            return a;
        }
        pos++;
        Node b = primary();
        return r -> test(op, a.eval(r), b.eval(r));
    }

    private Node primary() {
        if (pos >= tokens.size()) {
            throw err("unexpected end");
        }
        String w = tokens.get(pos++);
        char c = w.charAt(0);
        if (w.equals("(")) {
            Node e = or();
            expect(")");
            return e;
        }
        if (w.equalsIgnoreCase("case")) {
            expect("when");
            Node cond = or();
            expect("then");
            Node a = or();
            expect("else");
            Node b = or();
            expect("end");
            return r -> truth(cond.eval(r)) ? a.eval(r) : b.eval(r);
        }
        Object v;
        if (c == '\'') {
            v = w.substring(1);
        } else if (Character.isDigit(c)) {
            v = w.indexOf('.') < 0 ? (Object) Long.valueOf(w) : new BigDecimal(w);
        } else if (w.equalsIgnoreCase("true") || w.equalsIgnoreCase("false")) {
            v = Boolean.valueOf(w.toLowerCase());
        } else if (w.equalsIgnoreCase("null")) {
            v = null;
        } else if (Character.isLetter(c) || c == '_') {
            int i = DataSet.index(fields, w);
            return r -> r[i];
        } else {
            throw err("unexpected '" + w + "'");
        }
        return r -> v;
    }

    private boolean accept(String w) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(w)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String w) {
        if (!accept(w)) {
            throw err("expected " + w);
        }
    }

    private void end() {
        if (pos < tokens.size()) {
            throw err("unexpected '" + tokens.get(pos) + "'");
        }
    }

    private IllegalArgumentException err(String msg) {
        return new IllegalArgumentException(msg + " in expression: " + text);
    }

    static boolean truth(Object v) {
        return Boolean.TRUE.equals(v);
    }

    // null 等于 ''；与 null 比大小为 false
    static boolean test(String op, Object x, Object y) {
        if (op.equals("=")) {
            return cmp(x == null ? "" : x, y == null ? "" : y) == 0;
        }
        if (op.equals("<>") || op.equals("!=")) {
            return cmp(x == null ? "" : x, y == null ? "" : y) != 0;
        }
        if (x == null || y == null) {
            return false;
        }
        int c = cmp(x, y);
        return op.equals(">") ? c > 0 : op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : c <= 0;
    }

    /** Numbers by value whatever their class, same-class values by compareTo, else as text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int cmp(Object x, Object y) {
        if (x instanceof Number || y instanceof Number) {
            BigDecimal a = num(x);
            BigDecimal b = num(y);
            if (a != null && b != null) {
                return a.compareTo(b);
            }
        }
        if (x instanceof Comparable && x.getClass() == y.getClass()) {
            return ((Comparable) x).compareTo(y);
        }
        return String.valueOf(x).compareTo(String.valueOf(y));
    }

    /** A number or numeric text as BigDecimal, else null. */
    static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String) {
            try {
                return new BigDecimal(v.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
