// Stand-in of the host platform's metadata cache: entity types from the metadata files.
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;
import standin.Meta;

public class EntityMetadataCache {
    @SuppressWarnings("unchecked")
    public static <T extends MainEntityType> T getDataEntityType(String entity) {
        return (T) Meta.get(entity).type;
    }

    /** Every entity has one table; its id is derived from the entity number. */
    public static TableDefine loadTableDefine(String entity, String tableName) {
        return new TableDefine((long) Meta.get(entity).number.hashCode());
    }
}
