/*
 * Tracks the repricing locks that one caller holds during a run. lockBills gathers the bills
 * behind each price row and asks MutexLockHelper for all their locks. It records which ids were
 * locked and which were refused, along with the refusal message. releaseLockBySuccess later frees
 * held locks outside a given set of rows, and releaseLock frees every held lock; both go through
 * MutexLockHelper.batchRelease. The held-lock map lives on the instance, so lock and release calls
 * must be made on the same object.
 */
package kd.macc.pca.common.utils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.pca.common.model.PcaCoupleInfo;
import kd.macc.pca.common.model.PcaSettlePriceRowInfo;
import kd.macc.pca.common.model.PcaVBillInfo;

/**
 * 描述： 重取单价加锁类
 */
public class PcaMutexLock {

    private static final Log logger = LogFactory.getLog(PcaMutexLock.class);

    /**
     * Ids locked by this instance, mapped to their entity key. lockBills adds entries;
     * releaseLockBySuccess removes them only after a release succeeds.
     */
    private Map<Long, String> lockSuccessInfos;

    /**
     * Refused ids mapped to their error message, accumulated across lockBills calls.
     */
    private Map<Long, String> lockFailInfos;

    public PcaMutexLock() {
        this.lockSuccessInfos = new HashMap<>(16);
        this.lockFailInfos = new HashMap<>(16);
    }

    /**
     * 锁单据
     * @param rowCoupleMap 关联关系
     * @return 是否加锁成功
     */
    public boolean lockBills(List<PcaCoupleInfo> rowCoupleMap){
        Map<String, Set<Long>> lockMaps = new HashMap<>();
        for (PcaCoupleInfo pcaCoupleInfo : rowCoupleMap) {
            List<PcaVBillInfo> allBills = pcaCoupleInfo.getAllBills();
            // A couple with no linked bills falls back to the row's own source bill, using srcid
            // and the number of sourcetype; a zero id or a missing type skips the row.
            if (allBills.isEmpty()) {
                PcaSettlePriceRowInfo rowInfo = pcaCoupleInfo.getRowInfo();
                if (rowInfo != null && rowInfo.getRow() != null) {
                    long srcId = rowInfo.getRow().getLong("srcid");
                    DynamicObject srcTypeObj = rowInfo.getRow().getDynamicObject("sourcetype");
                    String srcType = srcTypeObj != null ? srcTypeObj.getString("number") : null;
                    if (srcId != 0 && srcType != null) {
                        CommonUtils.mapGetSetValue(lockMaps, srcType).add(srcId);
                    }
                }
            } else {
                for (PcaVBillInfo allBill : allBills) {
                    if (allBill.billType != null) {
                        CommonUtils.mapGetSetValue(lockMaps, allBill.billType).add(allBill.billId);
                    }
                }
            }
        }
        // Flattens the groups to a map from id to entity key; an id seen under two entity keys
        // keeps only one of them.
        Map<Long, String> lockIds = new HashMap<>();
        for (Map.Entry<String, Set<Long>> entry : lockMaps.entrySet()) {
            for (Long billId : entry.getValue()) {
                lockIds.put(billId, entry.getKey());
            }
        }
        Map<Long, String> failInfos = MutexLockHelper.requireMutexWithMessage(lockIds);
        // Granted locks are recorded and stay held even when the method returns false, so the
        // caller still has to release them.
        Map<Long, String> successIds = new HashMap<>();
        successIds.putAll(lockIds);
        successIds.keySet().removeAll(failInfos.keySet());
        lockSuccessInfos.putAll(successIds);
        if (failInfos.isEmpty()) {
            return true;
        } else {
            lockFailInfos.putAll(failInfos);
            return false;
        }
    }

    /**
     * 根据是否完成, 释放锁
     * @param rowCoupleMap 改单据所有明细关联单
     */
    public void releaseLockBySuccess(List<PcaCoupleInfo> rowCoupleMap) {
        // Collects bill ids from the given rows the same way as lockBills, but without checking
        // the entity key.
        Set<Long> coupleBillIds = new HashSet<>();
        for (PcaCoupleInfo pcaCoupleInfo : rowCoupleMap) {
            List<PcaVBillInfo> allBills = pcaCoupleInfo.getAllBills();
            if (allBills.isEmpty()) {
                PcaSettlePriceRowInfo rowInfo = pcaCoupleInfo.getRowInfo();
                if (rowInfo != null && rowInfo.getRow() != null) {
                    long srcId = rowInfo.getRow().getLong("srcid");
                    if (srcId != 0) {
                        coupleBillIds.add(srcId);
                    }
                }
            } else {
                for (PcaVBillInfo allBill : allBills) {
                    coupleBillIds.add(allBill.billId);
                }
            }
        }
        // Held locks for bills outside these rows are released and those of the given rows stay
        // held; e.g. holding {1,2,3} with rows covering {2} releases 1 and 3.
        Map<Long, String> lockIds = new HashMap<>();
        for (Map.Entry<Long, String> entry : lockSuccessInfos.entrySet()) {
            if (!coupleBillIds.contains(entry.getKey())) {
                lockIds.put(entry.getKey(), entry.getValue());
            }
        }
        try {
            MutexLockHelper.batchRelease(lockIds);
            // Entries are dropped only after the release call returns, so after an IOException
            // they remain and can be released later.
            lockSuccessInfos.keySet().removeAll(lockIds.keySet());
        } catch (IOException e) {
            logger.error("释放锁失败", e);
        }
    }

    /**
     * 批量释放互斥锁
     */
    public void releaseLock() {
        try {
            // Releases every held lock; the map keeps its entries afterward.
            MutexLockHelper.batchRelease(lockSuccessInfos);
        } catch (IOException e) {
            logger.error("释放锁失败", e);
        }
    }

    /**
     * Returns the live map, so changes made by the caller affect this instance.
     */
    public Map<Long, String> getLockFailInfos() {
        return lockFailInfos;
    }

    public Map<Long, String> getLockSuccessInfos() {
        return Collections.unmodifiableMap(lockSuccessInfos);
    }
}
