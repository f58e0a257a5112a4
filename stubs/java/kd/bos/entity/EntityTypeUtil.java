// Stand-in of the host platform's filter columns: each header field (base data with its base entity id), and for base
// data its base entity's fields (x.y, entries' fields too) and their base data's header fields (x.y.z), with the base
// entity id.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class EntityTypeUtil {
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter para) {
        List<Map<String, Object>> columns = new ArrayList<>();
        MainEntityType type = para.getEntityType();
        for (IDataEntityProperty p : para.isOnlyMainEntityField() ? type.getProperties() : type.getAllFields().values()) {
            if (p instanceof EntryProp || "id".equals(p.getName())) {
                continue;
            }
            columns.add(column(p.getName(), p.getDisplayName().toString(), p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null));
            if (p instanceof BasedataProp) {
                String base = ((BasedataProp) p).getBaseEntityId();
                MainEntityType baseType = EntityMetadataCache.getDataEntityType(base);
                for (IDataEntityProperty q : baseType.getAllFields().values()) {
                    String name = p.getName() + "." + q.getName();
                    columns.add(column(name, p.getDisplayName() + "." + q.getDisplayName(), base));
                    if (q instanceof BasedataProp && q.getParent() == baseType) {
                        MainEntityType third = EntityMetadataCache.getDataEntityType(((BasedataProp) q).getBaseEntityId());
                        for (IDataEntityProperty r : third.getProperties()) {
                            if (!(r instanceof EntryProp) && !"id".equals(r.getName())) {
                                columns.add(column(name + "." + r.getName(), p.getDisplayName() + "." + q.getDisplayName() + "." + r.getDisplayName(), base));
                            }
                        }
                    }
                }
            }
        }
        return columns;
    }

    private static Map<String, Object> column(String fieldName, String caption, String entityId) {
        Map<String, Object> column = new HashMap<>();
        column.put("fieldName", fieldName);
        column.put("caption", caption);
        if (entityId != null) {
            column.put("entityId", entityId);
        }
        return column;
    }
}
