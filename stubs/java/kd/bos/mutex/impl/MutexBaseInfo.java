// Stand-in of the host platform's lock key: data id, entity and group.
package kd.bos.mutex.impl;

public class MutexBaseInfo {
    private final String dataObjId;
    private final String entityKey;
    private final String groupId;

    public MutexBaseInfo(String dataObjId, String entityKey, String groupId) {
        this.dataObjId = dataObjId;
        this.entityKey = entityKey;
        this.groupId = groupId;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getGroupId() {
        return groupId;
    }
}
