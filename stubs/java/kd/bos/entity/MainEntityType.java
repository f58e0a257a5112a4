// Stand-in of the host platform's main entity type: header fields and entries, read from a metadata file.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    /** Header fields first, then the fields of each entry. */
    @Override
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = super.findProperty(name);
        if (p != null) {
            return p;
        }
        for (EntityType entry : getAllEntities().values()) {
            if (entry != this && (p = entry.findProperty(name)) != null) {
                return p;
            }
        }
        return null;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entity : getAllEntities().values()) {
            for (IDataEntityProperty p : entity.getProperties()) {
                if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                    fields.put(p.getName(), p);
                }
            }
        }
        return fields;
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        entities.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                entities.put(p.getName(), ((EntryProp) p).getItemType());
            }
        }
        return entities;
    }
}
