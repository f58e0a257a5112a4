// Stand-in of the host platform's object type: a name, a display name and its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {
    private final String name;
    private LocaleString displayName;
    private final Properties properties = new Properties();

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public Properties getProperties() {
        return properties;
    }

    public IDataEntityProperty findProperty(String name) {
        return properties.get(name);
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    /** Properties in their declared order, found by name. */
    public static class Properties extends ArrayList<IDataEntityProperty> {
        public boolean containsKey(String name) {
            return get(name) != null;
        }

        public IDataEntityProperty get(String name) {
            for (IDataEntityProperty p : this) {
                if (p.getName().equals(name)) {
                    return p;
                }
            }
            return null;
        }
    }
}
