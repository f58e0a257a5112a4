// Stand-in internals: value conversion by field type and path reading for filters and queries.
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Static helpers that turn loose values into field-typed ones, such as ids, text, numbers,
 * booleans, dates and multi-select base data rows. They also give a default and display text for
 * each type, and read dotted paths through a header and one entry row for Store's filters and
 * queries.
 */
public final class Values {
    private Values() {
    }

    public static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0L);
    }

    public static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof String) {
            try {
                return Long.parseLong(((String) v).trim());
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    /** A base data value as its id: Long for numbers, text ids as they are. */
    public static Object idOf(Object v) {
        if (v instanceof DynamicObject) {
            return idOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v;
    }

    public static String typeOf(IDataEntityProperty prop) {
        return prop instanceof FieldProp ? ((FieldProp) prop).getValueType() : "any";
    }

    public static Object defaultOf(String type) {
        switch (type) {
            case "text":
            case "combo":
                return "";
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    public static Object convert(IDataEntityProperty prop, Object v) {
        String type = typeOf(prop);
        switch (type) {
            case "basedata":
                Meta base = Meta.find(((BasedataProp) prop).getBaseEntityId());
                if (v instanceof String && base != null && "long".equals(typeOf(base.type.getProperties().get("id")))) {
                    return toLong(v); // a numeric id given as text
                }
                return v instanceof DynamicObject || v == null ? v : idOf(v);
            case "mulbasedata":
                return toMulBasedata((MulBasedataProp) prop, v);
            case "entry":
            case "any":
                return v;
            default:
                return convertTo(type, v);
        }
    }

    private static DynamicObjectCollection toMulBasedata(MulBasedataProp prop, Object v) {
        DynamicObjectCollection rows = new DynamicObjectCollection(prop.getItemType());
        for (Object item : asList(v)) {
            if (item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType() == prop.getItemType()) {
                rows.add((DynamicObject) item);
            } else if (!isEmptyId(idOf(item))) {
                DynamicObject row = rows.addNew();
                row.set("fbasedataid", item);
                row.set("fbasedataid_id", idOf(item));
            }
        }
        return rows;
    }

    public static List<Object> asList(Object v) {
        if (v == null) {
            return new ArrayList<>();
        }
        if (v instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) v);
        }
        if (v instanceof Object[]) {
            return new ArrayList<>(Arrays.asList((Object[]) v));
        }
        if (v instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) v) {
                list.add(l);
            }
            return list;
        }
        if (v instanceof String && ((String) v).contains(",")) {
            List<Object> list = new ArrayList<>();
            for (String s : ((String) v).split(",")) {
                if (!s.trim().isEmpty()) {
                    list.add(s.trim().matches("-?\\d+") ? (Object) Long.parseLong(s.trim()) : s.trim());
                }
            }
            return list;
        }
        List<Object> list = new ArrayList<>();
        list.add(v);
        return list;
    }

    public static Object convertTo(String type, Object v) {
        if (v == null) {
            return null;
        }
        switch (type) {
            case "text":
            case "combo":
                return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
            case "integer":
                return (int) toLong(v);
            case "long":
                return toLong(v);
            case "decimal":
                if (v instanceof BigDecimal) {
                    return v;
                }
                if (v instanceof Double || v instanceof Float) {
                    return BigDecimal.valueOf(((Number) v).doubleValue());
                }
                String s = v.toString().trim();
                return s.isEmpty() ? null : new BigDecimal(s);
            case "boolean":
                if (v instanceof Boolean) {
                    return v;
                }
                return "true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString());
            case "date":
                return toDate(v);
            default:
                return v;
        }
    }

    private static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    public static String format(Object v) {
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                items.add(row.getDataEntityType().getProperties().containsKey("fbasedataid") ? format(row.get("fbasedataid")) : String.valueOf(row));
            }
            return items.toString();
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object name = o.getDataEntityType().getProperties().containsKey("name") ? o.get("name") : null;
            return o.getPkValue() + (name == null || "".equals(name) ? "" : " " + name);
        }
        return String.valueOf(v);
    }

    /**
     * Reads a dotted path from a header object; a first segment naming the entry reads the given
     * entry row. Base data ends as its id, multi-select base data as the list of ids.
     */
    public static Object path(DynamicObject header, String entryKey, DynamicObject entryRow, String path) {
        String[] parts = path.split("\\.");
        Object cur = header;
        int i = 0;
        if (entryKey != null && parts[0].equals(entryKey)) {
            cur = entryRow;
            i = 1;
        }
        for (; i < parts.length && cur instanceof DynamicObject; i++) {
            cur = ((DynamicObject) cur).get(parts[i]);
        }
        if (i < parts.length) {
            return null;
        }
        if (cur instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) cur) {
                ids.add(row.getDataEntityType().getProperties().containsKey("fbasedataid_id") ? row.get("fbasedataid_id") : row.getPkValue());
            }
            return ids;
        }
        return cur instanceof DynamicObject ? idOf(cur) : cur;
    }
}
