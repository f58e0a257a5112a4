// Stand-in internals: the metadata of an entity or form, read from metadata/<number>.json on the class path.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.bd.entity.property.ProfitCenterProp;

/**
 * Reads the metadata of an entity or form from metadata/<number>.json on the class path and caches
 * the result per number, including null for a number with no file. The constructor builds a bill,
 * basedata or plain main entity type, depending on "kind". Each type gets an id field, then its
 * fields, then one entry type per key of "entries". Each entry type gets id and seq fields.
 * FormView reads the raw JSON sections ("controls", "ops", plug-in lists) through section and
 * plugins, which return empty values when a section is absent.
 */
public final class Meta {
    private static final Map<String, Meta> CACHE = new HashMap<>();

    public final String number;
    public final JSONObject json;
    public final MainEntityType type;

    private Meta(String number, JSONObject json) {
        this.number = number;
        this.json = json;
        String kind = json.getString("kind");
        this.type = "bill".equals(kind) ? new BillEntityType(number)
                : "basedata".equals(kind) ? new BasedataEntityType(number) : new MainEntityType(number);
        type.setDisplayName(new LocaleString(json.getString("name") == null ? number : json.getString("name")));
        add(type, new FieldProp("id", "text".equals(json.getString("idtype")) ? "text" : "long", "id"));
        addFields(type, json.getJSONObject("fields"));
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject entry = entries.getJSONObject(key);
                EntryType entryType = new EntryType(key);
                entryType.setDisplayName(new LocaleString(entry.getString("name") == null ? key : entry.getString("name")));
                add(entryType, new FieldProp("id", "long", "id"));
                add(entryType, new FieldProp("seq", "integer", "seq"));
                addFields(entryType, entry.getJSONObject("fields"));
                add(type, new EntryProp(key, entryType.getDisplayName().toString(), entryType));
            }
        }
    }

    /** The metadata of a number, or null when no file describes it. */
    public static synchronized Meta find(String number) {
        if (number == null) {
            return null;
        }
        if (!CACHE.containsKey(number)) {
            InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json");
            Meta meta = null;
            if (in != null) {
                try (InputStream s = in) {
                    meta = new Meta(number, JSON.parseObject(new String(readAll(s), StandardCharsets.UTF_8), Feature.OrderedField));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            CACHE.put(number, meta);
        }
        return CACHE.get(number);
    }

    public static Meta get(String number) {
        Meta meta = find(number);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for " + number);
        }
        return meta;
    }

    /** Numbers of every metadata file on the class path. */
    public static List<String> all() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> dirs = Meta.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                File[] files = new File(dirs.nextElement().toURI()).listFiles();
                for (File f : files == null ? new File[0] : files) {
                    if (f.getName().endsWith(".json")) {
                        names.add(f.getName().substring(0, f.getName().length() - 5));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(names);
    }

    public JSONObject section(String key) {
        JSONObject section = json.getJSONObject(key);
        return section == null ? new JSONObject() : section;
    }

    public List<String> plugins(String key) {
        JSONArray list = json.getJSONArray(key);
        return list == null ? new ArrayList<>() : list.toJavaList(String.class);
    }

    private static void add(EntityType owner, FieldProp prop) {
        prop.setParent(owner);
        owner.getProperties().add(prop);
    }

    /** A field is "type[:base entity][ display name]", or an object with type, base, name and items. */
    private static void addFields(EntityType owner, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object spec = fields.get(key);
            String type;
            String name;
            JSONObject items = null;
            Object defaultValue = null;
            if (spec instanceof JSONObject) {
                JSONObject o = (JSONObject) spec;
                type = o.getString("type");
                name = o.getString("name");
                items = o.getJSONObject("items");
                defaultValue = o.get("default");
            } else {
                String s = spec.toString();
                int space = s.indexOf(' ');
                type = space < 0 ? s : s.substring(0, space);
                name = space < 0 ? key : s.substring(space + 1);
            }
            String base = null;
            if (type.contains(":")) {
                base = type.substring(type.indexOf(':') + 1);
                type = type.substring(0, type.indexOf(':'));
            }
            switch (type) {
                case "basedata":
                    add(owner, new BasedataProp(key, name, base));
                    break;
                case "mulbasedata":
                    add(owner, new MulBasedataProp(key, name, base));
                    break;
                case "profitcenter":
                    add(owner, new ProfitCenterProp(key, name));
                    break;
                case "combo":
                case "mulcombo":
                    List<ValueMapItem> list = new ArrayList<>();
                    if (items != null) {
                        for (String value : items.keySet()) {
                            list.add(new ValueMapItem(value, new LocaleString(items.getString(value))));
                        }
                    }
                    ComboProp combo = new ComboProp(key, name, list, "mulcombo".equals(type));
                    combo.setDefaultValue(defaultValue);
                    add(owner, combo);
                    break;
                case "largetext":
                    add(owner, new FieldProp(key, "text", name));
                    add(owner, new FieldProp(key + "_tag", "text", name));
                    break;
                default:
                    add(owner, new FieldProp(key, type, name));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
