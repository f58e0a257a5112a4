// Stand-in of the host platform's operation service: runs an entity operation on stored records.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Operations;
import standin.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operation, String entity, Object[] ids) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject obj = Store.resolve(entity, id);
            if (obj != null) {
                objects.add(obj);
            }
        }
        return Operations.run(entity, operation, objects.toArray(new DynamicObject[0]));
    }
}
