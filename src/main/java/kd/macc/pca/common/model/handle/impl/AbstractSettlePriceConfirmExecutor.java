/*
 * Confirms settlement prices for rows that passed validation. It turns each row's pricing result
 * into per-entry price data grouped by bill type, then sends it to the profit cost update service
 * in a new transaction, after first saving a task log that records the price results and the bills
 * taken into it. Subclasses call doConfirm with the passed rows, the mutex lock they acquired and
 * a batch id. isRePriceAndConfirm selects whether results come from each couple's in-memory
 * priceResult or from the JSON snapshot in the row's priceinfo_tag field. If the save or the
 * service call throws, rollback is marked, the recorded bills are released and a KDBizException is
 * thrown; otherwise only bills locked but not recorded are released.
 */
package kd.macc.pca.common.model.handle.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.mservice.cal.CostRecordCostUpdateServiceHelper;
import kd.macc.pca.common.helper.SettleTaskLogHelper;
import kd.macc.pca.common.model.PcaCoupleInfo;
import kd.macc.pca.common.model.PcaSettlePriceRowInfo;
import kd.macc.pca.common.model.PcaVBillInfo;
import kd.macc.pca.common.model.PcaValidateResult;
import kd.macc.pca.common.model.RePriceResult;
import kd.macc.pca.common.model.handle.IBizExecutor;
import kd.macc.pca.common.utils.MutexLockHelper;
import kd.macc.pca.common.utils.PcaMutexLock;

/**
 * 利润中心结算取价/取价确认公共执行器模板：
 * 校验通过后，按单据类型分组调用成本更新，失败时回滚并释放锁。
 */
public abstract class AbstractSettlePriceConfirmExecutor
        implements IBizExecutor<List<PcaSettlePriceRowInfo>, PcaValidateResult> {

    private static final Log logger = LogFactory.getLog(AbstractSettlePriceConfirmExecutor.class);

    /**
     * 公共后续流程：构建数据、调用成本更新、释放锁
     */
    protected void doConfirm(List<PcaCoupleInfo> passedRows, PcaMutexLock lock, long batchId, boolean isRePriceAndConfirm) {
        // These bills are recorded in the task log. On failure they are released and the failure
        // is thrown. On success they stay locked after this method returns.
        Map<Long, String> lockBillsInfo = collectBillMap(passedRows);
        // priceInfoList only feeds the task log's description and parameter JSON, while the cost
        // update data is built separately from the rows. Both use the same mode switch, so they
        // read prices from the same source.
        List<RePriceResult> priceInfoList;
        if (isRePriceAndConfirm) {
            priceInfoList = collectPriceInfoListFromMemory(passedRows);
        } else {
            priceInfoList = collectPriceInfoList(passedRows);
        }
        Map<String, List<Map<String, Object>>> executeData = buildCostUpdateData(passedRows, isRePriceAndConfirm);

        // An empty map means no row produced a usable bill entry. In that case no task log is
        // saved, the service is not called, and every bill the caller locked is released below.
        if (!executeData.isEmpty()) {
            // The task log save and the service call share this transaction handle, so marking
            // rollback in the catch also discards the saved task log.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    String taskInfo = buildTaskInfo(priceInfoList);
                    String taskParamJson = JSONObject.toJSONString(priceInfoList);
                    // The generated id is written into the task log and also passed to the update
                    // call, which links the two.
                    long taskLogId = DB.genLongId("ism_tasklog");
                    String lockBillsJson = JSONObject.toJSONString(lockBillsInfo);
                    DynamicObject taskLog = SettleTaskLogHelper.createTaskLog(batchId, taskLogId, SettleTaskLogHelper.TYPE_PROFIT_SETTLE, taskInfo, taskParamJson, lockBillsJson);
                    SaveServiceHelper.save(new DynamicObject[]{taskLog});

                    // The same timestamp goes to the log line and to the service call, so the
                    // logged executeData can be matched to that call.
                    long timestamp = System.currentTimeMillis();
                    logger.info("调用利润中心成本更新接口，batchId={}, taskLogId={}, timestamp={}, executeData={}",
                            batchId, taskLogId, timestamp, executeData);
                    CostRecordCostUpdateServiceHelper service = new CostRecordCostUpdateServiceHelper();
                    service.updateProfitCostReCostByIsm(taskLogId, timestamp, executeData);
                } catch (Exception e) {
                    // Rollback is marked before the recorded bills are released. A failure to
                    // release is only logged, so the error that is rethrown is the original one.
                    // Only its message is carried into KDBizException; the stack trace is kept in
                    // the error log.
                    tx.markRollback();
                    try {
                        MutexLockHelper.batchRelease(lockBillsInfo);
                    } catch (IOException ex) {
                        logger.error("释放锁失败", ex);
                    }
                    logger.error("调用利润中心成本更新接口失败", e);
                    throw new KDBizException(e.getMessage());
                }
            }
        }

        // 释放未被 taskLog 分配的锁；没有构建出成本更新数据时不记录 taskLog，全部释放
        releaseUnassignedLocks(lock, executeData.isEmpty() ? new HashMap<>(4) : lockBillsInfo);
    }

    /**
     * 从 PcaCoupleInfo 列表收集所有 bills 的 (billId→billType) 映射，去重供锁使用。
     */
    private static Map<Long, String> collectBillMap(List<PcaCoupleInfo> rows) {
        // The first type seen for a bill id is kept. If two couples list bill 100 with different
        // types, the type from the earlier couple stays in the map.
        Map<Long, String> billMap = new HashMap<>(16);
        for (PcaCoupleInfo couple : rows) {
            List<PcaVBillInfo> allBills = couple.getAllBills();
            // When the couple lists no bills, the row's own source bill is used instead. A zero
            // srcid, or a missing sourcetype or its number, adds nothing.
            if (allBills.isEmpty()) {
                // 无供需数据，从 row 直接获取 srcid + sourcetype
                PcaSettlePriceRowInfo rowInfo = couple.getRowInfo();
                if (rowInfo != null && rowInfo.getRow() != null) {
                    long srcId = rowInfo.getRow().getLong("srcid");
                    DynamicObject srcTypeObj = rowInfo.getRow().getDynamicObject("sourcetype");
                    String srcType = srcTypeObj != null ? srcTypeObj.getString("number") : null;
                    if (srcId != 0L && srcType != null && !billMap.containsKey(srcId)) {
                        billMap.put(srcId, srcType);
                    }
                }
            } else {
                for (PcaVBillInfo bill : allBills) {
                    // Only a null type excludes a bill here. Zero bill or entry ids are not
                    // filtered, unlike in buildCostUpdateData.
                    if (bill.billType != null && !billMap.containsKey(bill.billId)) {
                        billMap.put(bill.billId, bill.billType);
                    }
                }
            }
        }
        return billMap;
    }

    /**
     * 构建 taskInfo 描述
     */
    private static String buildTaskInfo(List<RePriceResult> priceInfoList) {
        // Null or empty source numbers are skipped, and duplicates across rows collapse into one
        // element, so ten rows from the same source bill contribute one number.
        Set<String> sourceNums = new HashSet<>(8);
        for (RePriceResult pr : priceInfoList) {
            if (StringUtils.isNotEmpty(pr.getSourceNum())) {
                sourceNums.add(pr.getSourceNum());
            }
        }
        return SettleTaskLogHelper.buildPcaTaskInfo(sourceNums);
    }

    /**
     * 按 (billEntity → billId → entryId → priceInfo) 三级映射构建成本更新数据
     */
    private static Map<String, List<Map<String, Object>>> buildCostUpdateData(List<PcaCoupleInfo> passedRows, boolean isRePriceAndConfirm) {
        // 第一层：billEntity -> 第二层：billId -> 第三层：entryId -> priceInfo
        Map<String, Map<Long, Map<Long, Object>>> entityBillMap = new HashMap<>(4);

        for (PcaCoupleInfo couple : passedRows) {
            DynamicObject row = couple.getRowInfo().getRow();
            RePriceResult pr;

            if (isRePriceAndConfirm) {
                // [取价并确认]：使用内存中刚算出的 priceResult
                pr = couple.getPriceResult();
            } else {
                // [直接确认]：从 priceinfo_tag 字段读取 JSON 快照
                String priceInfoTag = (String) row.get("priceinfo_tag");
                // A row without a snapshot is skipped entirely, so its bills get no price data
                // even though collectBillMap may still record them for the task log.
                if (StringUtils.isEmpty(priceInfoTag)) {
                    continue;
                }
                pr = JSONObject.parseObject(priceInfoTag, RePriceResult.class);
            }

            // Also reached in the in-memory mode when no pricing result was stored on the couple.
            if (pr == null) {
                continue;
            }

            //  每对 couple（供给+需求）只构建一次 priceInfoSup / priceInfoDem，
            //  同一批次的所有上下游 Bills 共享价格数据，避免重复构建
            Map<String, Object> priceInfoSup = new HashMap<>(8);
            // The supply and demand maps differ only in isdemand, and pricetype is the fixed
            // string "1". Every entry of a couple receives a reference to the same map object, not
            // a copy.
            priceInfoSup.put("currency", pr.getSettleCurrencyId());
            priceInfoSup.put("unit", pr.getSettleUnit());
            priceInfoSup.put("addPrice", pr.getSettlePrice());
            priceInfoSup.put("addtaxandprice", pr.getSettleTaxPrice());
            priceInfoSup.put("pricetype", "1");
            priceInfoSup.put("settlepricesrc", pr.getPriceSrc());
            priceInfoSup.put("isdemand", false);
            Map<String, Object> priceInfoDem = new HashMap<>(8);
            priceInfoDem.put("currency", pr.getSettleCurrencyId());
            priceInfoDem.put("unit", pr.getSettleUnit());
            priceInfoDem.put("addPrice", pr.getSettlePrice());
            priceInfoDem.put("addtaxandprice", pr.getSettleTaxPrice());
            priceInfoDem.put("pricetype", "1");
            priceInfoDem.put("settlepricesrc", pr.getPriceSrc());
            priceInfoDem.put("isdemand", true);

            // 将同一个 couple（供给+需求）的价格数据，下发给该 couple 供给单据清单（supplyBills）中的每一条记录。同一个价格可能会被多次下发
            for (PcaVBillInfo bill : couple.supplyBills) {
                // An entry needs a nonzero bill id, a nonzero entry id and a type, or it is
                // dropped. put overwrites, so when several couples name the same entry, the couple
                // processed last wins. An entry listed as both supply and demand in one couple
                // ends up with the demand map.
                if (bill.billId != 0L && bill.entryId != 0L && bill.billType != null) {
                    Map<Long, Map<Long, Object>> billMap = entityBillMap.computeIfAbsent(bill.billType, k -> new HashMap<>());
                    Map<Long, Object> entryAmounts = billMap.computeIfAbsent(bill.billId, k -> new HashMap<>());
                    entryAmounts.put(bill.entryId, priceInfoSup);
                }
            }
            // 将同一个 couple（供给+需求）的价格数据，下发给该 couple 需求单据清单（demandBills）中的每一条记录。同一个价格可能会被多次下发
            for (PcaVBillInfo bill : couple.demandBills) {
                if (bill.billId != 0L && bill.entryId != 0L && bill.billType != null) {
                    Map<Long, Map<Long, Object>> billMap = entityBillMap.computeIfAbsent(bill.billType, k -> new HashMap<>());
                    Map<Long, Object> entryAmounts = billMap.computeIfAbsent(bill.billId, k -> new HashMap<>());
                    entryAmounts.put(bill.entryId, priceInfoDem);
                }
            }
            // 供给清单和需求清单都为空时，从 row 直接获取 srcid + sourcetype + srcentryid 兜底
            if (couple.supplyBills.isEmpty() && couple.demandBills.isEmpty()) {
                // This fallback gives the row's source entry the supply-side map, so isdemand is
                // false. It needs the type, srcid and srcentryid all present and nonzero.
                DynamicObject srcTypeObj = row.getDynamicObject("sourcetype");
                String srcBillType = srcTypeObj != null ? srcTypeObj.getString("number") : null;
                long srcBillId = row.getLong("srcid");
                long srcEntryId = row.getLong("srcentryid");
                if (srcBillType != null && srcBillId != 0L && srcEntryId != 0L) {
                    Map<Long, Map<Long, Object>> billMap = entityBillMap.computeIfAbsent(srcBillType, k -> new HashMap<>());
                    Map<Long, Object> entryAmounts = billMap.computeIfAbsent(srcBillId, k -> new HashMap<>());
                    entryAmounts.put(srcEntryId, priceInfoSup);
                }
            }
        }

        // 将三级 Map 转换为接口所需的嵌套 List 结构
        Map<String, List<Map<String, Object>>> executeData = new HashMap<>(4);
        // Flattens the three levels for the service. For example, {T: {100: {1: p, 2: q}}} becomes
        // {T: [{billId: 100, settlePrice: {1: p, 2: q}}]}, with one list element per bill id and
        // settlePrice keyed by entry id.
        for (Map.Entry<String, Map<Long, Map<Long, Object>>> entityEntry : entityBillMap.entrySet()) {
            String billType = entityEntry.getKey();
            List<Map<String, Object>> billDataList = new ArrayList<>(entityEntry.getValue().size());
            for (Map.Entry<Long, Map<Long, Object>> billEntry : entityEntry.getValue().entrySet()) {
                Map<String, Object> billData = new HashMap<>(4);
                billData.put("billId", billEntry.getKey());
                billData.put("settlePrice", billEntry.getValue());
                billDataList.add(billData);
            }
            executeData.put(billType, billDataList);
        }
        return executeData;
    }

    /**
     * 从 priceinfo_tag 收集 RePriceResult（用于直接确认模式）
     */
    static List<RePriceResult> collectPriceInfoList(List<PcaCoupleInfo> rows) {
        // Used in direct-confirm mode. It parses each row's priceinfo_tag and skips rows with no
        // tag, a null parse result or a zero priceDetailId, so the list can be shorter than rows.
        List<RePriceResult> list = new ArrayList<>(rows.size());
        for (PcaCoupleInfo couple : rows) {
            String priceInfoTag = (String) couple.getRowInfo().getRow().get("priceinfo_tag");
            if (StringUtils.isEmpty(priceInfoTag)) {
                continue;
            }
            RePriceResult info = JSONObject.parseObject(priceInfoTag, RePriceResult.class);
            if (info != null && info.getPriceDetailId() != 0L) {
                list.add(info);
            }
        }
        return list;
    }

    /**
     * 从 PcaCoupleInfo 收集内存中的 RePriceResult（用于取价并确认模式）
     */
    static List<RePriceResult> collectPriceInfoListFromMemory(List<PcaCoupleInfo> rows) {
        // Used in re-price-and-confirm mode. It applies the same null and zero-priceDetailId
        // filter as the tag-based collector, but to each couple's stored priceResult.
        List<RePriceResult> list = new ArrayList<>(rows.size());
        for (PcaCoupleInfo couple : rows) {
            RePriceResult info = couple.getPriceResult();
            if (info != null && info.getPriceDetailId() != 0L) {
                list.add(info);
            }
        }
        return list;
    }

    /**
     * 释放未被 taskLog 分配的锁
     */
    private static void releaseUnassignedLocks(PcaMutexLock lock, Map<Long, String> lockBillsInfo) {
        // lockSuccessInfos holds the bills the caller locked, and only those absent from
        // lockBillsInfo are released. For example, if bills 1, 2 and 3 are locked and the task log
        // records 1 and 2, only 3 is released here.
        Map<Long, String> lockSuccessInfos = lock.getLockSuccessInfos();
        if (lockSuccessInfos.isEmpty()) {
            return;
        }

        // 获取 taskLog 已分配的 key
        Set<Long> allAssignedKeys = new HashSet<>(lockBillsInfo.size());
        allAssignedKeys.addAll(lockBillsInfo.keySet());

        // 找出 lockSuccessInfos 中未被 taskLog 分配的 key
        Map<Long, String> unassignedLocks = new HashMap<>(4);
        for (Map.Entry<Long, String> entry : lockSuccessInfos.entrySet()) {
            if (!allAssignedKeys.contains(entry.getKey())) {
                unassignedLocks.put(entry.getKey(), entry.getValue());
            }
        }

        if (!unassignedLocks.isEmpty()) {
            logger.info("释放未分配到taskLog的锁，count={}", unassignedLocks.size());
            // A release failure is logged and not thrown, so the confirm still completes normally.
            try {
                MutexLockHelper.batchRelease(unassignedLocks);
            } catch (IOException e) {
                logger.error("释放未分配锁失败", e);
            }
        }
    }
}
