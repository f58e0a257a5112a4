// Stand-in of the host platform's query filter, evaluated in memory by the stand-in store.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import standin.Values;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every property this filter and its nested filters read. */
    public List<String> properties() {
        List<String> props = new ArrayList<>();
        props.add(property);
        for (Object[] nest : nests) {
            props.addAll(((QFilter) nest[1]).properties());
        }
        return props;
    }

    /** Applies the filter, reading each property through the given reader; combined left to right. */
    public boolean test(Function<String, Object> reader) {
        boolean result = matches(property.matches("-?\\d+") ? Long.parseLong(property) : reader.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(reader);
            result = "AND".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean matches(Object actual) {
        if (actual instanceof List && !cp.contains("in")) {
            for (Object item : (List<?>) actual) {
                if (matches(item)) {
                    return true;
                }
            }
            return false;
        }
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            // Other compare types, such as like, is null and is not null, throw here, although the
            // platform's filter accepts them.
            default:
                throw new IllegalArgumentException("compare type " + cp);
        }
    }

    private boolean in(Object actual) {
        for (Object a : Values.asList(actual instanceof List ? actual : new Object[]{actual})) {
            for (Object v : Values.asList(value instanceof String ? new Object[]{value} : value)) {
                if (compare(a, v) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Compares a stored value with a filter value; a missing value counts as the empty value of the other's type. */
    static int compare(Object a, Object b) {
        if (b == null) {
            return a == null ? 0 : 1;
        }
        if (a == null) {
            a = b instanceof Number ? (Object) 0 : b instanceof Boolean ? (Object) Boolean.FALSE : b instanceof String ? "" : null;
            if (a == null) {
                return -1;
            }
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Values.convertTo("boolean", a).equals(Values.convertTo("boolean", b)) ? 0 : 1;
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (Object[] nest : nests) {
            sb.append(" ").append(nest[0]).append(" (").append(nest[1]).append(")");
        }
        return sb.toString();
    }
}
