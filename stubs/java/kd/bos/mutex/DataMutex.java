// Stand-in of the host platform's data lock: the stand-in lock table, held per entity, id and group by a user.
package kd.bos.mutex;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.mutex.impl.MutexBaseInfo;
import kd.bos.mutex.impl.MutexLockDataInfo;
import standin.Locks;

public class DataMutex implements Closeable {
    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(Map<String, Object> request) {
        return Locks.key(request.get("entityKey"), request.get("dataObjId"), request.get("groupId"));
    }

    /** Data id to whether the current user now holds its lock. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        long user = RequestContext.get().getCurrUserId();
        for (Map<String, Object> r : requests) {
            result.put(String.valueOf(r.get("dataObjId")), Locks.require(key(r), user, Boolean.TRUE.equals(r.get("isStrict"))));
        }
        return result;
    }

    public void batchRelease(List<Map<String, Object>> requests) {
        for (Map<String, Object> r : requests) {
            Locks.release(key(r));
        }
    }

    public List<MutexLockDataInfo> getLockInfo(List<MutexBaseInfo> keys) {
        List<MutexLockDataInfo> held = new ArrayList<>();
        for (MutexBaseInfo k : keys) {
            Long holder = Locks.holder(Locks.key(k.getEntityKey(), k.getDataObjId(), k.getGroupId()));
            if (holder != null) {
                held.add(new MutexLockDataInfo(k.getDataObjId(), String.valueOf(holder)));
            }
        }
        return held;
    }

    @Override
    public void close() {
    }
}
