// Plain stand-in of the platform's QFilter: conditions (=, in, like) that must all hold on an object.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String field, String op, Object value) {
        and(field, op, value);
    }

    public QFilter and(String field, String op, Object value) {
        conditions.add(new Object[] {field, op, value});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public boolean test(DynamicObject obj) {
        for (Object[] c : conditions) {
            String actual = key(obj.get((String) c[0]));
            Object value = c[2];
            boolean ok;
            if ("in".equals(c[1])) {
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                ok = values.stream().anyMatch(v -> Objects.equals(actual, key(v)));
            } else if ("like".equals(c[1])) {
                // Only % becomes a wildcard; _ is matched literally, unlike SQL LIKE, where it
                // stands for one character.
                String regex = Arrays.stream(String.valueOf(value).split("%", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
                ok = actual != null && Pattern.compile(regex, Pattern.DOTALL).matcher(actual).matches();
            } else {
                ok = Objects.equals(actual, key(value));
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** Comparable form of a value: numbers by value, a referenced object by its pk. */
    private static String key(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros().toPlainString();
        }
        return v == null ? null : String.valueOf(v);
    }
}
