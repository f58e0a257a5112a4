/*
 * Creates, reads and updates ism_tasklog records for settlement tasks, using the task ID as the
 * record's primary key so that loadSingle(taskId) finds it. Long texts are stored twice: once cut
 * short in a summary field and once in full in the matching _tag field. createTaskLog only builds
 * the object in pending state and leaves saving to the caller. completeTask later parses the full
 * price results from taskparam_tag, writes the results whose bills all updated to the price table,
 * and records a final status and JSON result lists through updateTaskLog. It then releases the
 * bills locked by the task.
 */
package kd.macc.pca.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.pca.common.model.RePriceResult;
import kd.macc.pca.common.utils.MutexLockHelper;
import kd.macc.pca.lang.FormLang;

/**
 * 任务日志辅助类
 * 
 * 提供任务日志的创建、更新、查询等功能
 */
public class SettleTaskLogHelper {
    
    private static final Log logger = LogFactory.getLog(SettleTaskLogHelper.class);
    
    /** 任务日志实体名称 */
    public static final String ENTITY_NAME = "ism_tasklog";
    
    /** 任务日志字段名 - ID */
    public static final String F_ID = "id";
    /** 任务日志字段名 - 批次ID */
    public static final String F_BATCH_ID = "batchid";
    /** 任务日志字段名 - 任务ID */
    public static final String F_TASK_ID = "taskid";
    /** 任务日志字段名 - 任务信息 */
    public static final String F_TASK_INFO = "taskinfo";
    /** 任务日志字段名 - 任务状态 */
    public static final String F_TASK_STATUS = "taskstatus";
    /** 任务日志字段名 - 创建人 */
    public static final String F_CREATER = "creater";
    /** 任务日志字段名 - 创建时间 */
    public static final String F_CREATE_DATE = "createdate";
    /** 任务日志字段名 - 任务类型 */
    public static final String F_TASK_TYPE = "tasktype";
    /** 任务日志字段名 - 任务执行信息 */
    public static final String F_TASK_EXECUTE_INFO = "taskexecuteinfo";
    /** 任务日志字段名 - 任务执行信息（完整内容） */
    public static final String F_TASK_EXECUTE_INFO_TAG = "taskexecuteinfo_tag";
    /** 任务日志字段名 - 任务执行参数 */
    public static final String F_TASK_PARAM = "taskparam";
    /** 任务日志字段名 - 任务执行参数（完整内容） */
    public static final String F_TASK_PARAM_TAG = "taskparam_tag";
    /** 任务日志字段名 - 加锁单据 */
    public static final String F_LOCK_BILLS = "lockbills";
    /** 任务日志字段名 - 加锁单据（完整内容） */
    public static final String F_LOCK_BILLS_TAG = "lockbills_tag";
    
    /** 任务状态 - 待处理 */
    public static final String STATUS_PENDING = "A";
    /** 任务状态 - 已完成 */
    public static final String STATUS_COMPLETED = "C";
    /** 任务状态 - 部分成功 */
    public static final String STATUS_PARTIAL = "P";
    /** 任务状态 - 失败 */
    public static final String STATUS_FAILED = "F";
    
    /** 任务类型 - 组织结算 */
    public static final String TYPE_ORG_SETTLE = "0";
    /** 任务类型 - 利润结算 */
    public static final String TYPE_PROFIT_SETTLE = "1";
    
    private SettleTaskLogHelper() {
    }
    
    /**
     * 创建任务日志
     * 
     * @param batchId 批次ID
     * @param taskId 任务ID（任务日志的主键ID）
     * @param tasktype 任务类型
     * @param taskInfo 任务信息
     * @param taskParam 任务参数JSON（摘要字段截断为255个字符）
     * @param lockBills 加锁单据JSON（摘要字段截断为30个字符）
     * @return 创建的任务日志对象
     */
    public static DynamicObject createTaskLog(Long batchId, Long taskId,String tasktype,
                                               String taskInfo, String taskParam,String lockBills) {
        // The new object is not saved here; the caller must persist it.
        DynamicObject taskLog = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        long userId = RequestContext.get().getCurrUserId();
        
        // The ID and the taskid field hold the same value, which is what lets updateTaskLog and
        // getTaskLog load the log by task ID.
        taskLog.set(F_ID, taskId); // 任务ID作为任务日志的主键ID
        taskLog.set(F_BATCH_ID, batchId);
        taskLog.set(F_TASK_ID, taskId);
        taskLog.set(F_TASK_INFO, taskInfo);
        // Every log starts as pending; completeTask or a direct updateTaskLog call sets the final
        // status later.
        taskLog.set(F_TASK_STATUS, STATUS_PENDING);
        taskLog.set(F_TASK_TYPE, tasktype);
        taskLog.set(F_CREATER, userId);
        taskLog.set(F_CREATE_DATE, new Date());
        
  
        // The summary field keeps the first 255 characters, and the tag field keeps the full JSON
        // that completeTask later parses.
        taskLog.set(F_TASK_PARAM, truncate(taskParam, 255));
        taskLog.set(F_TASK_PARAM_TAG, taskParam);
        
        // The lock summary keeps only 30 characters; the full lock list stays in the tag field.
        taskLog.set(F_LOCK_BILLS, truncate(lockBills, 30));
        taskLog.set(F_LOCK_BILLS_TAG,lockBills);
       
        
        return taskLog;
    }
    
    /**
     * 更新任务日志状态和执行信息
     * 
     * @param taskId 任务ID
     * @param status 任务状态
     * @param executeInfo 执行信息
     * @param executeInfoTag 执行信息（完整内容）
     */
    public static void updateTaskLog(long taskId, String status, String executeInfo, String executeInfoTag) {
        DynamicObject taskLog = BusinessDataServiceHelper.loadSingle(taskId, ENTITY_NAME);
        if (taskLog == null) {
            logger.info("任务日志不存在, taskLogId={}", taskId);
            return;
        }
        taskLog.set(F_TASK_STATUS, status);
        // A 300-character message keeps its first 255 characters in the summary field and the full
        // text in the tag field.
        taskLog.set(F_TASK_EXECUTE_INFO, truncate(executeInfo, 255));
        taskLog.set(F_TASK_EXECUTE_INFO_TAG, executeInfoTag);
        SaveServiceHelper.save(new DynamicObject[]{taskLog});
        logger.info("更新任务日志状态, taskLogId={}, status={}，executeInfo={}", taskId, status, executeInfo);
    }
    
    /**
     * 根据任务ID获取任务日志对象
     * 
     * @param taskId 任务ID
     * @return 任务日志对象，如果不存在返回null
     */
    public static DynamicObject getTaskLog(long taskId) {
        return BusinessDataServiceHelper.loadSingle(taskId, ENTITY_NAME);
    }

    /**
     * 完成确认任务：成本更新回报后，成本已更新的取价结果回写内部交易价格表，
     * 按结果更新任务状态（全部成功C、部分成功P、全部失败F）及执行信息，并释放任务加锁的单据
     *
     * @param taskId 任务ID
     * @param failBills 成本更新失败的单据（单据ID -> 失败原因）
     */
    public static void completeTask(long taskId, Map<Long, String> failBills) {
        DynamicObject taskLog = getTaskLog(taskId);
        if (taskLog == null) {
            logger.info("任务日志不存在, taskLogId={}", taskId);
            return;
        }
        // The full parameter text must be a JSON array of RePriceResult; a null parse result is
        // treated as an empty list in the loop below.
        List<RePriceResult> priceResults = JSONObject.parseArray(taskLog.getString(F_TASK_PARAM_TAG), RePriceResult.class);
        List<RePriceResult> updateList = new ArrayList<>();
        // 源单编号 -> 失败原因（同一源单只记第一条）
        Map<String, String> failSrcNos = new LinkedHashMap<>();
        for (RePriceResult pr : priceResults == null ? new ArrayList<RePriceResult>() : priceResults) {
            String failCause = getFailCause(pr, failBills);
            if (failCause == null) {
                updateList.add(pr);
            } else {
                // Only the first failure cause per source number is kept; later failing results
                // for the same source do not change it.
                failSrcNos.putIfAbsent(pr.getSourceNum(), failCause);
            }
        }
        // Results with no failed bill are written even when other results of the same source
        // failed.
        UpdatePcaPriceHelper.updatePriceTable(updateList);
        Set<String> successSrcNos = new LinkedHashSet<>();
        for (RePriceResult pr : updateList) {
            // A source counts as a success only if none of its results failed. A source with mixed
            // results is listed only among failures, although its good results were written above.
            if (!failSrcNos.containsKey(pr.getSourceNum())) {
                successSrcNos.add(pr.getSourceNum());
            }
        }
        JSONArray successList = new JSONArray();
        for (String srcNo : successSrcNos) {
            JSONObject item = new JSONObject();
            item.put("srcNo", srcNo);
            successList.add(item);
        }
        JSONArray billFailList = new JSONArray();
        for (Map.Entry<String, String> fail : failSrcNos.entrySet()) {
            JSONObject item = new JSONObject();
            item.put("srcNo", fail.getKey());
            item.put("failCause", fail.getValue());
            billFailList.add(item);
        }
        JSONObject executeInfo = new JSONObject();
        executeInfo.put("confirmSuccessList", successList);
        executeInfo.put("confirmBillFailList", billFailList);
        executeInfo.put("confirmEntryFailList", new JSONArray());
        // No failures gives C; failures with nothing written gives F; otherwise P. For example,
        // three results with one failing gives P, and zero results gives C.
        String status = failSrcNos.isEmpty() ? STATUS_COMPLETED : updateList.isEmpty() ? STATUS_FAILED : STATUS_PARTIAL;
        // The summary counts source numbers, not individual price results.
        updateTaskLog(taskId, status, FormLang.pcaConfirmResultSummary(successSrcNos.size(), failSrcNos.size()),
                executeInfo.toJSONString());
        // Locks are released only after the final status has been saved.
        MutexLockHelper.releaseLockBills(taskLog);
    }

    /**
     * 取价结果涉及的单据（源单、供给、需求）中第一张成本更新失败单据的失败原因，全部成功时返回null
     */
    private static String getFailCause(RePriceResult pr, Map<Long, String> failBills) {
        // Bills are checked in order: supply bills, demand bills, then the source bill. The first
        // one found in failBills supplies the cause.
        List<RePriceResult.BillInfo> bills = new ArrayList<>(pr.getSupBills());
        bills.addAll(pr.getDemBills());
        if (pr.getSrcBill() != null) {
            bills.add(pr.getSrcBill());
        }
        for (RePriceResult.BillInfo bill : bills) {
            String failCause = failBills.get(bill.getBillId());
            if (failCause != null) {
                return failCause;
            }
        }
        return null;
    }
    

    
    /**
     * 构建任务信息（根据勾选单据数动态生成）
     * @param selectedSourceBillNos 选中的源单编号集合
     * @return 任务信息字符串
     */
    public static String buildPcaTaskInfo(Set<String> selectedSourceBillNos) {
        // The set must not be empty, because next() on an empty iterator throws. Which number is
        // shown depends on the set's iteration order.
        String sourceBillNo = selectedSourceBillNos.iterator().next();
        return FormLang.pcaProfitConfirmPriceSourceDoc(sourceBillNo, selectedSourceBillNos.size());
    }
   
    /**
     * 截断字符串到指定长度
     * @param str 原字符串
     * @param maxLength 最大长度
     * @return 截断后的字符串
     */
    private static String truncate(String str, int maxLength) {
        if (str == null) {
            return null;
        }
        // Length counts UTF-16 chars, so the cut keeps at most maxLength of them.
        return str.length() > maxLength ? str.substring(0, maxLength) : str;
    }
}
