// Stand-in of the host platform's field metadata: a key, a display name and a value type.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String valueType;
    private final LocaleString displayName;
    private DynamicObjectType parent;
    private Object defaultValue;

    /** valueType is one of text, integer, long, decimal, date, boolean, combo, basedata, mulbasedata, entry, any. */
    public FieldProp(String name, String valueType, String displayName) {
        this.name = name;
        this.valueType = valueType;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The value a new record starts with, from the metadata; null for the type's own default. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getValueType() {
        return valueType;
    }
}
