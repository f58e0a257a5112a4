// Stand-in internals: the in-memory data store (rows by entity and id), seeded from JSON data files,
// plus the in-memory H2 database that raw SQL runs on.
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

/**
 * Keeps records as raw maps per entity, keyed by id, and hands out a fresh DynamicObject copy on
 * each read. On save, the object is turned back into a map, and new records and entry rows take
 * ids from a counter that reset starts at 100000001. Saves made between beginTx and endTx go on an
 * undo stack, so a rollback puts the earlier maps back. load and query match filters through
 * Values.path, and reset also opens a new in-memory H2 connection with a t_ism_settleprice table.
 */
public final class Store {
    private static final Map<String, LinkedHashMap<Object, Map<String, Object>>> TABLES = new HashMap<>();
    /** One undo list per open requiresNew transaction, innermost first. */
    private static final Deque<List<Runnable>> UNDO = new ArrayDeque<>();
    private static long nextId;
    private static Connection h2;

    private Store() {
    }

    public static synchronized void reset() {
        TABLES.clear();
        UNDO.clear();
        nextId = 100000001L;
        for (String number : Meta.all()) {
            Map<String, Object> row = new HashMap<>();
            row.put("id", number);
            row.put("number", number);
            row.put("name", Meta.get(number).type.getDisplayName().toString());
            table("bos_entityobject").put(number, row);
        }
        try {
            if (h2 != null) {
                h2.close();
            }
            h2 = DriverManager.getConnection("jdbc:h2:mem:", "sa", "");
            try (Statement st = h2.createStatement()) {
                st.execute("create table t_ism_settleprice (fid bigint primary key, fsourceid bigint, fmodifydate timestamp)");
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Connection h2() {
        return h2;
    }

    public static synchronized long genId() {
        return nextId++;
    }

    private static LinkedHashMap<Object, Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Loads a data file's text: an object of entity number to rows. */
    public static void loadData(String text) {
        JSONObject data = JSON.parseObject(text, Feature.OrderedField);
        for (String entity : data.keySet()) {
            MainEntityType type = Meta.get(entity).type;
            JSONArray rows = data.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                save(fill(type, rows.getJSONObject(i)));
            }
        }
    }

    private static DynamicObject fill(DynamicObjectType type, JSONObject row) {
        DynamicObject obj = type.createInstance();
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = row.get(p.getName());
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) p).getItemType());
                JSONArray list = v == null ? new JSONArray() : (JSONArray) v;
                for (int i = 0; i < list.size(); i++) {
                    DynamicObject entryRow = fill(rows.getDynamicObjectType(), list.getJSONObject(i));
                    if (entryRow.getInt("seq") == 0) {
                        entryRow.set("seq", i + 1);
                    }
                    rows.add(entryRow);
                }
                obj.set(p.getName(), rows);
            } else {
                Object defaultValue = p instanceof FieldProp ? ((FieldProp) p).getDefaultValue() : null;
                obj.set(p.getName(), v != null ? v : defaultValue != null ? defaultValue : Values.defaultOf(Values.typeOf(p)));
            }
        }
        return obj;
    }

    /** A new object of a type with every field at its default. */
    public static DynamicObject blank(DynamicObjectType type) {
        return fill(type, new JSONObject());
    }

    public static DynamicObject newObject(String entity) {
        MainEntityType type = Meta.get(entity).type;
        DynamicObject obj = blank(type);
        obj.set("id", "text".equals(Values.typeOf(type.getProperties().get("id"))) ? "" : 0L);
        return obj;
    }

    /** A fresh copy of the stored record, or null. */
    public static synchronized DynamicObject resolve(String entity, Object id) {
        Map<String, Object> raw = table(entity).get(Values.idOf(id));
        return raw == null ? null : toObject(Meta.get(entity).type, raw);
    }

    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> raw) {
        DynamicObject obj = type.createInstance();
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = raw.get(p.getName());
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((EntryProp) p).getItemType());
                for (Object r : Values.asList(v)) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> rowRaw = (Map<String, Object>) r;
                    rows.add(toObject(rows.getDynamicObjectType(), rowRaw));
                }
                obj.set(p.getName(), rows);
            } else {
                // A stored text field reads back as empty text, never null, as from a table column.
                obj.set(p.getName(), v == null && "text".equals(Values.typeOf(p)) ? "" : v);
            }
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    private static Map<String, Object> toRaw(DynamicObject obj) {
        Map<String, Object> raw = new HashMap<>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            String type = Values.typeOf(p);
            Object v = obj.getRaw(p.getName());
            if ("entry".equals(type)) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p.getName())) {
                    if (Values.isEmptyId(row.getPkValue())) {
                        row.set("id", genId());
                    }
                    rows.add(toRaw(row));
                }
                v = rows;
            } else if ("mulbasedata".equals(type)) {
                v = Values.asList(Values.path(obj, null, null, p.getName()));
            } else if ("basedata".equals(type)) {
                v = Values.idOf(v);
            }
            raw.put(p.getName(), v);
        }
        return raw;
    }

    /** Saves a record (new ones get an id) and marks it as loaded from the store. */
    public static synchronized void save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        if (Values.isEmptyId(obj.getPkValue())) {
            obj.set("id", genId());
        }
        Object id = Values.idOf(obj.getPkValue());
        Map<String, Object> before = table(entity).put(id, toRaw(obj));
        obj.getDataEntityState().setFromDatabase(true);
        if (!UNDO.isEmpty()) {
            UNDO.peek().add(() -> {
                if (before == null) {
                    table(entity).remove(id);
                } else {
                    table(entity).put(id, before);
                }
            });
        }
    }

    public static synchronized void delete(String entity, Object id) {
        table(entity).remove(Values.idOf(id));
    }

    public static synchronized void beginTx() {
        UNDO.push(new ArrayList<>());
    }

    /** Ends the innermost transaction, undoing its saves when asked. */
    public static synchronized void endTx(boolean rollback) {
        List<Runnable> undo = UNDO.pop();
        if (rollback) {
            for (int i = undo.size() - 1; i >= 0; i--) {
                undo.get(i).run();
            }
        } else if (!UNDO.isEmpty()) {
            UNDO.peek().addAll(undo);
        }
    }

    /** The entry a set of paths reads through, or null. */
    private static String entryOf(MainEntityType type, List<String> paths) {
        for (String path : paths) {
            IDataEntityProperty p = type.getProperties().get(path.split("\\.")[0]);
            if (p instanceof EntryProp) {
                return p.getName();
            }
        }
        return null;
    }

    private static List<String> filterPaths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                paths.addAll(f.properties());
            }
        }
        return paths;
    }

    private static boolean passes(QFilter[] filters, DynamicObject header, String entryKey, DynamicObject row) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.test(path -> Values.path(header, entryKey, row, path))) {
                return false;
            }
        }
        return true;
    }

    private static List<DynamicObject> rowsOf(DynamicObject header, String entryKey) {
        List<DynamicObject> rows = new ArrayList<>();
        if (entryKey == null) {
            rows.add(null);
        } else {
            rows.addAll(header.getDynamicObjectCollection(entryKey));
        }
        return rows;
    }

    /** Records that pass every filter; a filter on an entry passes when one entry row passes. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        MainEntityType type = Meta.get(entity).type;
        String entryKey = entryOf(type, filterPaths(filters));
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> raw : new ArrayList<>(table(entity).values())) {
            DynamicObject header = toObject(type, raw);
            for (DynamicObject row : rowsOf(header, entryKey)) {
                if (passes(filters, header, entryKey, row)) {
                    result.add(header);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Flat rows of the selected paths ("path" or "path as alias"); base data as ids. Selecting or
     * filtering an entry's fields gives one row per entry row.
     */
    public static synchronized DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = Meta.get(entity).type;
        List<String[]> columns = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String item : select.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            String alias = parts.length > 1 ? parts[1].trim() : parts[0].trim();
            columns.add(new String[]{parts[0].trim(), alias});
            rowType.getProperties().add(new FieldProp(alias, "any", alias));
        }
        List<String> paths = filterPaths(filters);
        for (String[] c : columns) {
            paths.add(c[0]);
        }
        String entryKey = entryOf(type, paths);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        for (Map<String, Object> raw : new ArrayList<>(table(entity).values())) {
            DynamicObject header = toObject(type, raw);
            for (DynamicObject row : rowsOf(header, entryKey)) {
                if (passes(filters, header, entryKey, row)) {
                    DynamicObject out = rowType.createInstance();
                    for (String[] c : columns) {
                        out.set(c[1], Values.path(header, entryKey, row, c[0]));
                    }
                    result.add(out);
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                Comparator<DynamicObject> c = (a, b) -> compareValues(a.get(parts[0]), b.get(parts[0]));
                if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
            result.sort(order);
        }
        while (top > 0 && result.size() > top) {
            result.remove(result.size() - 1);
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }
}
