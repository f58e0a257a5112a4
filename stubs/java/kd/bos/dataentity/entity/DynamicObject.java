// Stand-in of the host platform's data object: values by property name, base data resolved from the stand-in store.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import standin.Store;
import standin.Values;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object get(String name) {
        IDataEntityProperty prop = type.getProperties().get(name);
        if (prop == null && !values.containsKey(name)) {
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object head = get(name.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
            return null;
        }
        Object value = values.get(name);
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = Values.isEmptyId(value) ? null : Store.resolve(((BasedataProp) prop).getBaseEntityId(), value);
            values.put(name, value);
        }
        return value;
    }

    public Object get(IDataEntityProperty prop) {
        return get(prop.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty prop = type.getProperties().get(name);
        values.put(name, prop == null ? value : Values.convert(prop, value));
    }

    /** The stored value as it is, without resolving base data. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    /**
     * Reads the field named id, whatever the type; the platform's object reads the primary key
     * property that its type declares.
     */
    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Values.convertTo("boolean", get(name)));
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) Values.convertTo("decimal", get(name));
    }

    public Date getDate(String name) {
        return (Date) Values.convertTo("date", get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
