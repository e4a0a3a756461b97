// Part of the stand-in server for local runs and tests: the SQL-like filter of data/<table> queries.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Grammar: expr := and (OR and)*; and := term (AND term)*; term := "(" expr ")" | condition;
 * condition := column (op value | IS [NOT] NULL | LIKE value | IN "(" value ("," value)* ")").
 * Operators: = != <> > >= < <=. Values are 'quoted' ('' or \' for a quote) or bare (up to the
 * closing parenthesis or the next AND/OR). Keywords are case-insensitive. Comparisons follow the
 * stored value: numbers compare as numbers, booleans match 1/0/true/false, text compares without
 * case (so enum values match either way); a missing or null column matches only IS NULL.
 */
public final class Filter {
    public static final Filter ALL = new Filter(row -> true);

    private interface Node {
        boolean test(JsonObject row);
    }

    private final Node root;

    private Filter(Node root) {
        this.root = root;
    }

    public boolean test(JsonObject row) {
        return root.test(row);
    }

    public Filter and(Filter other) {
        return new Filter(row -> root.test(row) && other.root.test(row));
    }

    /** column = value, for server code. */
    public static Filter eq(String column, String value) {
        return new Filter(row -> Integer.valueOf(0).equals(compare(row.get(column), value)));
    }

    /** Parses a filter; null or blank gives ALL. Throws ApiError 400 INVALID_FILTER. */
    public static Filter parse(String text) {
        if (text == null || text.isBlank()) return ALL;
        Parser parser = new Parser(text);
        Node node = parser.expr();
        parser.skipSpace();
        if (parser.pos < text.length()) throw parser.error("unexpected text");
        return new Filter(node);
    }

    private static final class Parser {
        final String s;
        int pos;

        Parser(String s) {
            this.s = s;
        }

        Node expr() {
            Node left = and();
            while (keyword("OR")) {
                Node a = left, b = and();
                left = row -> a.test(row) || b.test(row);
            }
            return left;
        }

        Node and() {
            Node left = term();
            while (keyword("AND")) {
                Node a = left, b = term();
                left = row -> a.test(row) && b.test(row);
            }
            return left;
        }

        Node term() {
            skipSpace();
            if (peek() == '(') {
                pos++;
                Node inner = expr();
                expect(')');
                return inner;
            }
            return condition();
        }

        Node condition() {
            skipSpace();
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_' || s.charAt(pos) == '.')) pos++;
            if (start == pos) throw error("column name expected");
            String column = s.substring(start, pos);
            if (keyword("IS")) {
                boolean not = keyword("NOT");
                if (!keyword("NULL")) throw error("NULL expected");
                return row -> isNull(row.get(column)) != not;
            }
            if (keyword("LIKE")) {
                Pattern pattern = likePattern(value(false));
                return row -> !isNull(row.get(column)) && pattern.matcher(text(row.get(column))).matches();
            }
            if (keyword("IN")) {
                expect('(');
                List<String> values = new ArrayList<>();
                do {
                    values.add(value(true));
                } while (accept(','));
                expect(')');
                return row -> values.stream().anyMatch(v -> Integer.valueOf(0).equals(compare(row.get(column), v)));
            }
            String op = operator();
            String value = value(false);
            return row -> {
                Integer c = compare(row.get(column), value);
                if (c == null) return false;
                switch (op) {
                    case "=": return c == 0;
                    case "!=": case "<>": return c != 0;
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    case "<": return c < 0;
                    default: return c <= 0;
                }
            };
        }

        String operator() {
            skipSpace();
            for (String op : new String[] {"!=", "<>", ">=", "<=", "=", ">", "<"}) {
                if (s.startsWith(op, pos)) {
                    pos += op.length();
                    return op;
                }
            }
            throw error("operator expected");
        }

        String value(boolean inList) {
            skipSpace();
            char c = peek();
            if (c == '\'' || c == '"') {
                StringBuilder out = new StringBuilder();
                pos++;
                while (pos < s.length()) {
                    char ch = s.charAt(pos++);
                    if (ch == '\\' && pos < s.length()) out.append(s.charAt(pos++));
                    else if (ch == c && peek() == c) { out.append(c); pos++; }
                    else if (ch == c) return out.toString();
                    else out.append(ch);
                }
                throw error("unclosed quote");
            }
            int start = pos;
            while (pos < s.length()) {
                char ch = s.charAt(pos);
                if (ch == ')' || (inList && ch == ',')) break;
                if (Character.isWhitespace(ch) && (lookingAtKeyword(pos, "AND") || lookingAtKeyword(pos, "OR"))) break;
                pos++;
            }
            return s.substring(start, pos).trim();
        }

        boolean lookingAtKeyword(int at, String word) {
            while (at < s.length() && Character.isWhitespace(s.charAt(at))) at++;
            int end = at + word.length();
            return s.regionMatches(true, at, word, 0, word.length())
                && (end >= s.length() || Character.isWhitespace(s.charAt(end)) || s.charAt(end) == '(');
        }

        boolean keyword(String word) {
            skipSpace();
            int end = pos + word.length();
            if (s.regionMatches(true, pos, word, 0, word.length())
                && (end >= s.length() || !(Character.isLetterOrDigit(s.charAt(end)) || s.charAt(end) == '_'))) {
                pos = end;
                return true;
            }
            return false;
        }

        boolean accept(char c) {
            skipSpace();
            if (peek() == c) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!accept(c)) throw error("'" + c + "' expected");
        }

        char peek() {
            return pos < s.length() ? s.charAt(pos) : '\0';
        }

        void skipSpace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        ApiError error(String what) {
            return ApiError.badRequest("INVALID_FILTER", what + " at " + pos + " in filter: " + s);
        }
    }

    static boolean isNull(JsonElement value) {
        return value == null || value.isJsonNull();
    }

    static String text(JsonElement value) {
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') regex.append(".*");
            else if (c == '_') regex.append('.');
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    /** Compares a stored value with a literal; null when the stored value is missing or null. */
    static Integer compare(JsonElement stored, String literal) {
        if (isNull(stored)) return null;
        if (stored.isJsonPrimitive()) {
            JsonPrimitive p = stored.getAsJsonPrimitive();
            Boolean flag = bool(literal);
            if (p.isBoolean() && flag != null) return Boolean.compare(p.getAsBoolean(), flag);
            if (p.isNumber()) {
                BigDecimal number = number(literal);
                if (number == null && flag != null) number = flag ? BigDecimal.ONE : BigDecimal.ZERO;
                if (number != null) return Integer.signum(p.getAsBigDecimal().compareTo(number));
            }
        }
        return Integer.signum(text(stored).compareToIgnoreCase(literal));
    }

    /** Orders two stored values: nulls first, numbers by value, booleans false first, text without case. */
    static int order(JsonElement a, JsonElement b) {
        if (isNull(a) || isNull(b)) return Boolean.compare(!isNull(a), !isNull(b));
        if (a.isJsonPrimitive() && b.isJsonPrimitive()) {
            JsonPrimitive pa = a.getAsJsonPrimitive(), pb = b.getAsJsonPrimitive();
            if (pa.isNumber() && pb.isNumber()) return pa.getAsBigDecimal().compareTo(pb.getAsBigDecimal());
            if (pa.isBoolean() && pb.isBoolean()) return Boolean.compare(pa.getAsBoolean(), pb.getAsBoolean());
        }
        return text(a).compareToIgnoreCase(text(b));
    }

    static Boolean bool(String literal) {
        switch (literal.trim().toLowerCase()) {
            case "1": case "true": return true;
            case "0": case "false": return false;
            default: return null;
        }
    }

    static BigDecimal number(String literal) {
        try {
            return new BigDecimal(literal.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
