/*
 * Acquires and releases data-mutex locks on bills for the repricing operation, using maps from
 * bill id to the bill's entity key. requireMutexWithMessage asks for all locks in one strict batch
 * through requireMutex. It turns each refusal into a user-facing message, using buildErrorMessage
 * to read the current holder and then look up user names and bill numbers. batchRelease drops
 * locks described the same way. releaseLockBills recovers such a map from a task log's JSON tag
 * and releases it. Every request and release carries the same group id and operation key.
 */
package kd.macc.pca.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;
import kd.bos.mutex.impl.MutexBaseInfo;
import kd.bos.mutex.impl.MutexLockDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 描述： 加锁工具
 */
public class MutexLockHelper {

    private static final Log logger = LogFactory.getLog(MutexLockHelper.class);

    /**
     * Parameter map keys read by DataMutex.batchrequire and batchRelease; each lock is described
     * by object id, group, entity key and operation.
     */
    private static final String DATA_OBJ_ID = "dataObjId";

    private static final String GROUP_ID = "groupId";

    private static final String ENTITY_KEY = "entityKey";

    private static final String OPERATION_KEY = "operationKey";

    private static final String IS_STRICT = "isStrict";

    /**
     * Group and operation values shared by requireMutex and batchRelease; both sides must send the
     * same values so a release describes the lock that was requested.
     */
    private static final String GROUP_ID_DEFAULT = "default_netctrl";

    private static final String REPRICING_OPERATION = "pca_repricing";

    /**
     * 批量申请互斥锁
     * @param billInfos 单据ID, 标识
     * @return 未申请成功的单据信息
     */
    private static Set<Long> requireMutex(Map<Long, String> billInfos) throws Exception {
        // One parameter map per bill. The id is sent as a string, and isStrict is set to true for
        // every request.
        List<Map<String,Object>> mutexRequireList = new ArrayList<>(billInfos.size());
        for (Map.Entry<Long, String> billInfo : billInfos.entrySet()) {
            Map<String, Object> requireParam = new HashMap<>(8);
            requireParam.put(DATA_OBJ_ID, billInfo.getKey().toString());
            requireParam.put(GROUP_ID, GROUP_ID_DEFAULT);
            requireParam.put(ENTITY_KEY, billInfo.getValue());
            requireParam.put(OPERATION_KEY, REPRICING_OPERATION);
            requireParam.put(IS_STRICT, true);
            mutexRequireList.add(requireParam);
        }
        Set<Long> failIds = new HashSet<>(billInfos.size());

        // The DataMutex is closed by try-with-resources. An exception from creating it or from
        // batchrequire propagates to the caller instead of being reported per bill.
        try (DataMutex dataMutex = DataMutex.create()) {
            // The result is keyed by the same string id that was sent, so it is parsed back to
            // Long, and only entries mapped to false are collected; e.g. {"101": true, "102":
            // false} yields {102}.
            Map<String, Boolean> mutexResult = dataMutex.batchrequire(mutexRequireList);
            for (Map.Entry<String, Boolean> mutexItem : mutexResult.entrySet()) {
                String objId = mutexItem.getKey();
                Boolean required = mutexItem.getValue();
                if (!required) {
                    failIds.add(Long.parseLong(objId));
                }
            }
        }
        return failIds;
    }

    /**
     * 申请互斥锁，并返回提示
     * @param billInfos 单据必要信息
     * @return 错误信息
     */
    public static Map<Long, String> requireMutexWithMessage(Map<Long, String> billInfos) {
        // Only failures are returned, so an empty map means every bill was locked.
        Map<Long, String> failMessages = new HashMap<>(billInfos.size());
        Set<Long> failIds;
        try {
            failIds = requireMutex(billInfos);
        } catch (Exception exception) {
            String errorMsg = ResManager.loadKDString("申请互斥锁出错:{0}", "MutexLockHelper_4", "macc-pca-mservice-api", exception.getMessage());
            for (Long id : billInfos.keySet()) {
                failMessages.put(id, errorMsg);
            }
            return failMessages;
        }
        // Refused ids that getLockInfo reports a holder for name the holder; the others get a
        // plain message, so every refused id stays a failure.
        if (!failIds.isEmpty()) {
            // Narrows the input to the refused ids, so the holder lookup and bill number queries
            // cover only those bills.
            Map<Long, String> failBillInfos = new HashMap<>(failIds.size());
            for (Long failId : failIds) {
                failBillInfos.put(failId, billInfos.get(failId));
            }
            failMessages.putAll(buildErrorMessage(failBillInfos));
            for (Long failId : failIds) {
                failMessages.putIfAbsent(failId, ResManager.loadKDString("单据已被锁定，请稍后再试。", "MutexLockHelper_5", "macc-pca-mservice-api"));
            }
        }
        return failMessages;
    }

    /**
     * 批量释放互斥锁
     * @param billInfos 单据信息
     */
    public static void batchRelease(Map<Long, String> billInfos) throws IOException {
        // Builds the same parameter maps as requireMutex, but without isStrict.
        List<Map<String,Object>> mutexRequireList = new ArrayList<>(billInfos.size());
        for (Map.Entry<Long, String> billInfo : billInfos.entrySet()) {
            Map<String, Object> requireParam = new HashMap<>(8);
            requireParam.put(DATA_OBJ_ID, billInfo.getKey().toString());
            requireParam.put(GROUP_ID, GROUP_ID_DEFAULT);
            requireParam.put(ENTITY_KEY, billInfo.getValue());
            requireParam.put(OPERATION_KEY, REPRICING_OPERATION);
            mutexRequireList.add(requireParam);
        }
        // A failure is logged and then rethrown, so callers still see it.
        try (DataMutex dataMutex = DataMutex.create()){
            dataMutex.batchRelease(mutexRequireList);
        } catch (Exception exception) {
            logger.error(exception);
            throw exception;
        }
    }

    /**
     * 构造错误提示信息
     * @param billInfos 单据
     * @return 提示
     */
    private static Map<Long, String> buildErrorMessage(Map<Long, String> billInfos) {
        // Lock info is looked up by id string, entity key and the shared group id.
        List<MutexBaseInfo> lockInfoList = new ArrayList<>(billInfos.size());
        for (Map.Entry<Long, String> entry : billInfos.entrySet()) {
            lockInfoList.add(new MutexBaseInfo(String.valueOf(entry.getKey()), entry.getValue(), GROUP_ID_DEFAULT));
        }
        List<MutexLockDataInfo> lockDataList;
        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            lockDataList = dataMutex.getLockInfo(lockInfoList);
        }
        // With no lock info returned, the result is empty and requireMutexWithMessage falls back
        // to its generic message for every refused id.
        if (lockDataList != null && !lockDataList.isEmpty()) {
            // Holder user ids arrive as strings and null ones are skipped, so all names can be
            // fetched in one query.
            Set<Long> userIds = new HashSet<>(16);
            for (MutexLockDataInfo lockData : lockDataList) {
                String userId = lockData.getUserId();
                if (userId != null) {
                    userIds.add(Long.parseLong(userId));
                }
            }
            Map<Long, String> userMaps = getUsers(userIds);
            // Bill numbers are queried per entity, so ids are first grouped by entity key; e.g.
            // {1->"a", 2->"a", 3->"b"} becomes {"a":[1,2], "b":[3]} and runs two queries.
            Map<String, Set<Long>> idsByType = new HashMap<>(16);
            for (Map.Entry<Long, String> entry : billInfos.entrySet()) {
                idsByType.computeIfAbsent(entry.getValue(), k -> new HashSet<>(16)).add(entry.getKey());
            }
            Map<Long, String> billNos = new HashMap<>(16);
            for (Map.Entry<String, Set<Long>> typeEntry : idsByType.entrySet()) {
                billNos.putAll(getBillNoMap(typeEntry.getKey(), typeEntry.getValue()));
            }
            Map<Long, String> errorMessages = new HashMap<>(billInfos.size());
            // Builds one message per lock record, keyed by the locked bill id, naming that bill's
            // number and its holder's name.
            for (MutexLockDataInfo lockData : lockDataList) {
                Long id = Long.parseLong(lockData.getDataObjId());
                Long userId = lockData.getUserId() == null ? null : Long.parseLong(lockData.getUserId());
                String name = userMaps.get(userId);
                String billNo = billNos.get(id);
                String message = String.format(ResManager.loadKDString("%1$s:%2$s正在PC端编辑该记录，请稍后再试或联系管理员。",
                        "MutexLockUtils_0", "macc-pca-mservice-api"), billNo, name);
                errorMessages.put(id, message);
            }
            return errorMessages;
        }
        return new HashMap<>(4);
    }

    /**
     * 获取用户
     * @param userList 用户id
     * @return 用户
     */
    private static Map<Long, String> getUsers(Set<Long> userList) {
        // Loads id and name from bos_user for all given ids in a single query.
        Map<Long, String> userMaps = new HashMap<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query("bos_user", "id,name",
                new QFilter[]{
                        new QFilter("id", "in", userList)
                });
        for (DynamicObject ob : query) {
            userMaps.put((Long) ob.get("id"), (String) ob.get("name"));
        }
        return userMaps;
    }

    /**
     * 查询单据编码
     * @param billType 实体标识
     * @param ids 单据ID
     * @return 单据对应关系
     */
    private static Map<Long, String> getBillNoMap(String billType, Set<Long> ids) {
        // Same pattern against the given entity, reading its billno field; ids not found in that
        // entity stay out of the map.
        Map<Long, String> billNos = new HashMap<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query(billType, "id, billno",
                new QFilter[]{
                        new QFilter("id", "in", ids)
                });
        for (DynamicObject ob : query) {
            billNos.put((Long) ob.get("id"), (String) ob.get("billno"));
        }
        return billNos;
    }

    /**
     * Releases the locks recorded on a task log as JSON in lockbills_tag, which maps each bill id
     * string to its entity key; e.g. {"101":"bill_a"} releases bill 101 of bill_a. A null or empty
     * tag does nothing.
     */
    public static void releaseLockBills(DynamicObject taskLog) {
        String lockBillsTag = taskLog.getString("lockbills_tag");
        if (lockBillsTag == null || lockBillsTag.isEmpty()) {
            return;
        }
        try {
            Map<Long, String> billInfos = new HashMap<>(16);
            JSONObject lockObj = JSONObject.parseObject(lockBillsTag);
            if (lockObj != null) {
                for (Map.Entry<String, Object> entry : lockObj.entrySet()) {
                    billInfos.put(Long.parseLong(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
            if (!billInfos.isEmpty()){
                MutexLockHelper.batchRelease(billInfos);
            }
        } catch (Exception e){
            logger.error("释放锁失败, taskLogId={}", taskLog.getLong("id"), e);
        }
    }
}
