// Stand-in internals: the data model of an open form; setValue tells the plug-ins at once, except between beginInit and endInit.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

public class FormModel extends AbstractFormDataModel {
    private final FormView view;
    private final MainEntityType type;
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int init;
    private boolean changed;

    FormModel(FormView view, MainEntityType type, DynamicObject data) {
        this.view = view;
        this.type = type;
        this.data = data;
    }

    /** The entry holding a field, or null for a header field. */
    String entryOf(String key) {
        if (type.getProperties().containsKey(key)) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType().getProperties().containsKey(key)) {
                return p.getName();
            }
        }
        throw new IllegalArgumentException("no field " + key + " on " + type.getName());
    }

    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = entry == null ? data : getEntryRowEntity(entry, row);
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (norm(old).equals(norm(now))) {
            return;
        }
        if (init == 0) {
            changed = true;
            IDataEntityProperty prop = target.getDataEntityType().getProperties().get(key);
            view.firePropertyChanged(new PropertyChangedArgs(prop, new ChangeData[]{new ChangeData(target, entry == null ? 0 : row, old, now)}));
        }
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObjectCollection || v instanceof DynamicObject) {
            return String.valueOf(Values.asList(v instanceof DynamicObject ? Values.idOf(v) : idsOf((DynamicObjectCollection) v)));
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return v == null ? "" : v;
    }

    private static List<Object> idsOf(DynamicObjectCollection rows) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getDataEntityType().getProperties().containsKey("fbasedataid_id") ? row.get("fbasedataid_id") : row);
        }
        return ids;
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        changed = true;
    }

    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        TableValueSetter vs = new TableValueSetter();
        for (int i = 0; i < count; i++) {
            vs.getRows().add(new HashMap<>());
        }
        return batchCreateNewEntryRow(entryKey, vs);
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[values.getRows().size()];
        RowDataEntity[] added = new RowDataEntity[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = Store.blank(rows.getDynamicObjectType());
            row.set("seq", rows.size() + 1);
            for (Map.Entry<String, Object> field : values.getRows().get(i).entrySet()) {
                row.set(field.getKey(), field.getValue());
            }
            rows.add(row);
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], row);
        }
        if (indexes.length > 0) {
            currentRows.put(entryKey, indexes[indexes.length - 1]);
            changed = true;
            view.fireAfterAddRow(new AfterAddRowEventArgs((EntryProp) type.getProperties().get(entryKey), added));
        }
        return indexes;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    public void beginInit() {
        init++;
    }

    public void endInit() {
        init--;
    }

    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean getDataChanged() {
        return changed;
    }
}
