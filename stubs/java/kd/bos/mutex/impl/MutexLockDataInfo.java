// Stand-in of the host platform's held lock: the data id and its holder.
package kd.bos.mutex.impl;

public class MutexLockDataInfo {
    private final String dataObjId;
    private final String userId;

    public MutexLockDataInfo(String dataObjId, String userId) {
        this.dataObjId = dataObjId;
        this.userId = userId;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getUserId() {
        return userId;
    }
}
