// Stand-in of the host platform's metadata service.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Meta;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return Meta.get(entity).type;
    }
}
