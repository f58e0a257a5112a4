/*
 * Checks a batch of selected profit-center settlement rows and splits them into passed and failed
 * rows, with failure lists ready for display. Each row first becomes a couple of supply and demand
 * accounting bills. When only one side has a bill ID, the other side is filled from settle-price
 * details. If a lock is given, the bills are locked first. All bills, grouped by bill type, then
 * go to the inventory accounting check service. Lock failures and service failures collect in one
 * InvCheckResult and are matched back to each row by bill ID or entry ID. In confirm mode, rows
 * with price mode 1 and no settlement currency also fail. The lock's releaseLockBySuccess receives
 * only the passed rows.
 */
package kd.macc.pca.formplugin.price.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.mservice.cal.CostRecordCostUpdateServiceHelper;
import kd.macc.pca.common.helper.ProfitSettlePriceHelper;
import kd.macc.pca.common.model.PcaCoupleInfo;
import kd.macc.pca.common.model.PcaSettlePriceRowInfo;
import kd.macc.pca.common.model.PcaVBillInfo;
import kd.macc.pca.common.model.PcaValidateResult;
import kd.macc.pca.common.utils.PcaMutexLock;
import kd.macc.pca.lang.FormLang;

/**
 * 利润中心结算批量满足性校验器<br/>
 * 负责批量校验选中行的满足性状态<br/>
 * 包括：重复取价锁校验和存货核算满足性校验<br/>
 *
 * 校验失败时，生成失败结果列表，核算单据按供给/需求方单据维度（billId）管理<br/>
 * <p>
 * 存货核算满足性校验接口接收按单据类型分组的单据ID和分录ID信息<br/>
 */
public class ProfitSettlePriceBatchValidator {

    /**
     * Source types that limit the paired-detail query in queryAndFillPairedBills to transfer-out
     * and transfer-in details.
     */
    private static final String IM_TRANSOUTBILL = "im_transoutbill";
    private static final String IM_TRANSINBILL = "im_transinbill";
    private static final Log logger = LogFactory.getLog(ProfitSettlePriceBatchValidator.class);

    /**
     * 分组校验结果：按 errorCode 分组的校验结果
     */
    static class GroupedCheckResult {
        /**
         * Any value other than "SUCCESS", including null, makes parseCheckResults keep this item
         * as a failure.
         */
        String status;
        String errorCode;
        String errorMessage;
        String suggestion;
        /**
         * Null when the service item has no billIds array or the result came from the lock; the
         * matching loop in validate checks for null before calling contains.
         */
        Set<Long> billIds;
        /**
         * A non-empty set sends the item to entryFailList, and rows then match it only by entry
         * ID; a null or empty set sends it to billFailList.
         */
        Set<Long> entryIds;
    }

    /**
     * 存货核算满足性校验分组结果<br/>
     * 按登记明细/单据明细分类存储校验结果
     */
    static class InvCheckResult {
        /**
         * Lock failures and service failures without entry IDs; these are reported per row source
         * number with bill numbers.
         */
        final List<GroupedCheckResult> billFailList = new ArrayList<>();
        /**
         * Service failures that carry entry IDs; these are reported per row source number, bill
         * number and seq.
         */
        final List<GroupedCheckResult> entryFailList = new ArrayList<>();
    }

    /**
     * 批量校验所有选中行的满足性<br/>
     * 按提交模式校验，不加锁<br/>
     *
     * @param selectedRows 用户选中的行列表
     * @return 校验结果（包含通过行列表和失败结果列表）
     */
    public static PcaValidateResult validate(List<PcaSettlePriceRowInfo> selectedRows) {
        // Submit mode without a lock, so batchLock returns at once and the final release step is
        // skipped.
        return validate(selectedRows, null, false);
    }

    /**
     * 批量校验所有选中行的满足性<br/>
     * 提交：重复取价锁校验（传入锁时）、调用接口【存货核算满足性校验】<br/>
     * 确认：在提交校验的基础上，对价格方式为1的行增加币别是否为空校验<br/>
     *
     * @param selectedRows 用户选中的行列表
     * @param isConfirm    false:提交模式,true:确认模式<br/>
     * @param lock         利润中心结算的分布式互斥锁，可为空<br/>
     * @return 校验结果（包含通过行列表和失败结果列表）
     */
    public static PcaValidateResult validate(List<PcaSettlePriceRowInfo> selectedRows, PcaMutexLock lock, boolean isConfirm) {
        long validateStart = System.currentTimeMillis();
        PcaValidateResult result = new PcaValidateResult();
        // 1. 存货核算满足性校验分组结果
        InvCheckResult invCheckResult = new InvCheckResult();
        // 收集所有配对的核算单据信息（一步到位，避免重复计算）
        List<PcaCoupleInfo> rowCoupleMap = collectCoupleVBillIds(selectedRows);
        // 保存到结果对象，供后续校验流程复用
        result.setRowCoupleMap(rowCoupleMap);
        // 2.单据锁-重复取价锁（未传入锁时跳过）
        batchLock(invCheckResult, rowCoupleMap, lock);
        //3.满足性校验-存货模块校验
        batchCheckInventory(rowCoupleMap, invCheckResult);
        // 5.遍历所有行，执行业务校验
        Map<String, Map<String, Set<String>>> invBillFailByCode = new LinkedHashMap<>();
        // Maps error code to source number to bill number to a sorted set of seq values.
        // Bill-level failures above stop at a set of bill numbers. Linked maps keep the order in
        // which codes and rows are first seen.
        Map<String, Map<String, Map<String, Set<Integer>>>> invEntryFailByCode = new LinkedHashMap<>();
        // collectCoupleVBillIds builds one couple per selected row in input order, so each index
        // here matches selectedRows.
        for (int i = 0; i < rowCoupleMap.size(); i++) {
            PcaCoupleInfo couple = rowCoupleMap.get(i);
            DynamicObject row = couple.getRowInfo().getRow();

            String sourceNum = row.getString("sourcenum");
            // One flag covers every check, so each row ends up in exactly one of failedRows or
            // passedRows.
            boolean hasFail = false;
            // 存货核算满足性校验分组填充
            for (PcaVBillInfo bill : couple.getAllBills()) {
                for (GroupedCheckResult failResult : invCheckResult.billFailList) {
                    // A bill ID of 0 never matches, so an empty side of a couple picks up no
                    // failures. A bill listed in several failure groups is recorded under each
                    // error code. For example, bill 1001 in a REPRICING_LOCKFAIL group and in a
                    // service group appears under both codes.
                    if (bill.billId != 0 && failResult.billIds != null && failResult.billIds.contains(bill.billId)) {
                        hasFail = true;
                        // Falls back to the ID as text: billNo null with billId 1001 gives "1001".
                        // The LinkedHashSet drops repeats when rows share a source number and a
                        // bill.
                        invBillFailByCode.computeIfAbsent(failResult.errorCode, k -> new LinkedHashMap<>())
                                .computeIfAbsent(sourceNum, k -> new LinkedHashSet<>())
                                .add(bill.billNo != null ? bill.billNo : String.valueOf(bill.billId));
                    }
                }
                for (GroupedCheckResult failResult : invCheckResult.entryFailList) {
                    // Entry-level groups match by entry ID only, and a zero entry ID is skipped
                    // the same way as a zero bill ID.
                    if (bill.entryId != 0 && failResult.entryIds != null && failResult.entryIds.contains(bill.entryId)) {
                        hasFail = true;
                        // The TreeSet keeps seq values ascending, so seqs 3 and then 1 are stored
                        // as [1, 3].
                        invEntryFailByCode.computeIfAbsent(failResult.errorCode, k -> new LinkedHashMap<>())
                                .computeIfAbsent(sourceNum, k -> new LinkedHashMap<>())
                                .computeIfAbsent(bill.billNo != null ? bill.billNo : String.valueOf(bill.billId), k -> new TreeSet<>())
                                .add(bill.seq);
                    }
                }
            }
            // 价格方式为1时的币别校验（仅Confirm模式）
            if (isConfirm) {
                String priceMode = (String) row.get("pricemode");
                if ("1".equals(priceMode)) {
                    Object currency = row.get("settlecurrency");
                    // The currency counts as empty when the field is null or is a reference whose
                    // id is 0; any other non-null value counts as set.
                    boolean currencyEmpty = currency == null
                            || (currency instanceof DynamicObject
                            && ((DynamicObject) currency).getLong("id") == 0);
                    if (currencyEmpty) {
                        hasFail = true;
                        List<PcaVBillInfo> allBills = couple.getAllBills();
                        // Each bill of the couple gets the currency error on its own seq. With no
                        // bills, the row's entryseq is filed with the source number used both as
                        // the source key and as the bill key.
                        if (allBills != null && !allBills.isEmpty()) {
                            for (PcaVBillInfo bill : allBills) {
                                invEntryFailByCode.computeIfAbsent("CURRENCY_EMPTY", k -> new LinkedHashMap<>())
                                        .computeIfAbsent(sourceNum, k -> new LinkedHashMap<>())
                                        .computeIfAbsent(bill.billNo != null ? bill.billNo : String.valueOf(bill.billId), k -> new TreeSet<>())
                                        .add(bill.seq);
                            }
                        } else {
                            invEntryFailByCode.computeIfAbsent("CURRENCY_EMPTY", k -> new LinkedHashMap<>())
                                    .computeIfAbsent(sourceNum, k -> new LinkedHashMap<>())
                                    .computeIfAbsent(sourceNum, k -> new TreeSet<>())
                                    .add(row.getInt("entryseq"));
                        }
                    }
                }
            }

            // A row fails on any failure from the lock, the inventory check or the currency check.
            if (hasFail) {
                result.getFailedRows().add(couple);
            } else {
                result.getPassedRows().add(couple);
            }
        }
        // 6.构建前端展示用的汇总数据（调用辅助类）
        // 6.1 构建单据登记明细（核算单据维度）
        Map<String, String> billErrorMessageMap = new HashMap<>();
        // Message and suggestion per error code come from the first group with that code;
        // putIfAbsent keeps the first when several groups share a code.
        Map<String, String> billSuggestionMap = new HashMap<>();
        for (GroupedCheckResult fr : invCheckResult.billFailList) {
            billErrorMessageMap.putIfAbsent(fr.errorCode, fr.errorMessage);
            billSuggestionMap.putIfAbsent(fr.errorCode, fr.suggestion);
        }
        // Only codes present in invBillFailByCode produce items; each item is read back by the
        // srcNo, failCause and opAdvice keys.
        List<Map<String, String>> billFailList = ProfitSettlePriceHelper.buildBillFailList(invBillFailByCode, billErrorMessageMap, billSuggestionMap);
        for (Map<String, String> item : billFailList) {
            result.addBillFail(item.get("srcNo"), item.get("failCause"), item.get("opAdvice"));
        }

        // 6.2 构建单据明细（结算单据维度）
        Map<String, String> entryErrorMessageMap = new HashMap<>();
        Map<String, String> entrySuggestionMap = new HashMap<>();
        for (GroupedCheckResult fr : invCheckResult.entryFailList) {
            entryErrorMessageMap.putIfAbsent(fr.errorCode, fr.errorMessage);
            entrySuggestionMap.putIfAbsent(fr.errorCode, fr.suggestion);
        }
        // Confirm mode adds local messages for its own codes, with empty suggestions; putIfAbsent
        // keeps any service text already stored for the same code.
        if (isConfirm) {
            entryErrorMessageMap.putIfAbsent("PRICE_FAIL", FormLang.pcaGetPriceFail());
            entrySuggestionMap.putIfAbsent("PRICE_FAIL", "");
            entryErrorMessageMap.putIfAbsent("CURRENCY_EMPTY", FormLang.pcaCurrencyEmpty());
            entrySuggestionMap.putIfAbsent("CURRENCY_EMPTY", "");
        }
        // Each item is read back by the srcNo, rowNo, failCause and opAdvice keys.
        List<Map<String, String>> entryFailList = ProfitSettlePriceHelper.buildEntryFailList(invEntryFailByCode, entryErrorMessageMap, entrySuggestionMap);
        for (Map<String, String> item : entryFailList) {
            result.addEntryFail(item.get("srcNo"), item.get("rowNo"), item.get("failCause"), item.get("opAdvice"));
        }
        // 7.按校验通过的行处理分布式锁
        if (lock != null) {
            // Runs after every check so that only rows with no failure of any kind reach
            // releaseLockBySuccess.
            lock.releaseLockBySuccess(result.getPassedRows());
        }
        // Logs the total time and the number of selected rows, counting a null list as 0.
        logger.info("利润中心结算-校验耗时: {}ms, 校验行数={}", (System.currentTimeMillis() - validateStart), selectedRows == null ? 0 : selectedRows.size());
        return result;
    }

    /**
     * 单据锁校验<br/>
     * 重复取价锁-锁单据，加锁失败的单据记入单据失败列表
     */
    private static void batchLock(InvCheckResult invCheckResult, List<PcaCoupleInfo> rowCoupleMap, PcaMutexLock lock) {
        // Without a lock, the repricing lock check is skipped and adds no failures.
        if (lock == null) {
            return;
        }
        // 锁定重复取价锁
        boolean isAllLocked = lock.lockBills(rowCoupleMap);
        // When lockBills reports a partial failure, every bill ID from getLockFailInfos goes into
        // one REPRICING_LOCKFAIL group with no suggestion. validate then fails each row that holds
        // one of those bills.
        if (!isAllLocked) {
            Map<Long, String> lockFailInfos = lock.getLockFailInfos();
            GroupedCheckResult checkResult = new GroupedCheckResult();
            checkResult.errorCode = "REPRICING_LOCKFAIL";
            checkResult.errorMessage = FormLang.pcaMutexLockFail();
            checkResult.billIds = new HashSet<>(lockFailInfos.keySet());
            invCheckResult.billFailList.add(checkResult);
        }


    }

    /**
     * 批量收集所有行的供给/需求方核算单据信息（ID、类型等）<br/>
     * 在供给或需求其中一侧单据ID为0时，自动查询配对方的单据列表<br/>
     *
     */
    private static List<PcaCoupleInfo> collectCoupleVBillIds(List<PcaSettlePriceRowInfo> selectedRows) {
        // Couples are added in the same order as selectedRows, and validate depends on this order.
        List<PcaCoupleInfo> rowCoupleMap= new ArrayList<>(selectedRows.size());
        // 需要查询配对的行：key=分录组编号+组内序号+供应方+需求方ID，value=行信息（用于后续填充）
        Map<String, PcaCoupleInfo> needQueryRows = new HashMap<>();
        for (int i = 0; i < selectedRows.size(); i++) {
            PcaSettlePriceRowInfo priceRowInfo = selectedRows.get(i);
            DynamicObject row = priceRowInfo.getRow();
            // 创建配对信息对象并保存
            PcaCoupleInfo couple = new PcaCoupleInfo(priceRowInfo);
            // 获取原始字段值
            long supplyBillId = row.getLong("supplybillid");
            long demandBillId = row.getLong("demandbillid");
            long supplyEntryId = row.getLong("supplierentryid");
            long demandEntryId = row.getLong("demandentryid");
            String supplyType = getBillTypeNumber(row, "supplytype");
            String demandType = getBillTypeNumber(row, "demandtype");
            String supplyNum = row.getString("supplynum");
            String demandNum = row.getString("demandnum");
            // 添加到配对信息对象
            couple.addSupply(supplyBillId, supplyEntryId, supplyType, supplyNum);
            couple.addDemand(demandBillId, demandEntryId, demandType, demandNum);
            rowCoupleMap.add(couple);

            // 检查供给/需求是否只有一侧存在（异或逻辑）
            if ((supplyBillId == 0) != (demandBillId == 0)) {
                String groupNumber = row.getString("groupnumber");
                String groupSeq = row.getString("groupseq");
                DynamicObject supplyObj = row.getDynamicObject("supply");
                DynamicObject demandObj = row.getDynamicObject("demand");
                // An unset reference gives 0 here, so the key format is the same as the one built
                // from the detail query.
                long supplyId = supplyObj != null ? supplyObj.getLong("id") : 0;
                long demandId = demandObj != null ? demandObj.getLong("id") : 0;

                // 仅当组内序号有值时才构建唯一键并查询配对
                if (groupSeq != null && !groupSeq.isEmpty()) {
                    // For group G01, seq 2, supply 11 and demand 22, the key is "G01_2_11_22".
                    // queryAndFillPairedBills rebuilds keys in the same format, so both must stay
                    // identical. Rows with the same key overwrite each other, and the last couple
                    // is kept.
                    String compositeKey = (groupNumber != null ? groupNumber : "") + "_" + groupSeq + "_" + supplyId + "_" + demandId;
                    needQueryRows.put(compositeKey, couple);
                }
            }
        }
        // 如果没有需要查询的行，直接返回
        if (needQueryRows.isEmpty()) {
            // No one-sided rows means no database query.
            return rowCoupleMap;
        }
        // 批量查询配对单据信息
        queryAndFillPairedBills(needQueryRows);
        return rowCoupleMap;
    }

    /**
     * 批量查询配对单据信息并填充到对应的配对信息对象中<br/>
     *
     * @param needQueryRows 需要查询配对的行映射表（key=分录组编号+组内序号+供应方+需求方ID，value=行对应的配对信息对象）
     */
    private static void queryAndFillPairedBills(Map<String, PcaCoupleInfo> needQueryRows) {
        // 按组编号+组内序号查询，再按完整键（含供应方+需求方ID）匹配
        Set<String> groupSeqs = new HashSet<>();
        Set<String> groupNumbers = new HashSet<>();
        // Only the first two key parts feed the query filters; supply and demand IDs are checked
        // later against the full key.
        for (String compositeKey : needQueryRows.keySet()) {
            // A null group number was stored as an empty string, so parts[0] can be "" here.
            String[] parts = compositeKey.split("_");
            if (parts.length >= 2) {
                groupNumbers.add(parts[0]);
                groupSeqs.add(parts[1]);
            }
        }

        // The key parts and both sides' bill, entry, type and number fields are read for each
        // detail.
        String selectFields = String.join(",",
                "groupnumber", "groupseq", "srcid",
                "supply", "demand",
                "supplybillid", "demandbillid", "supplierentryid", "demandentryid",
                "supplytype", "demandtype", "supplynum", "demandnum");

        // Group numbers and sequences are filtered as independent IN lists, so cross combinations
        // from other groups can come back. The exact-key lookup below drops them. Only transfer
        // out/in details with price type "1" are read.
        DynamicObjectCollection details = QueryServiceHelper.query(
                "ism_settlepricedetail",
                selectFields,
                new QFilter[]{
                        new QFilter("groupseq", "in", groupSeqs),
                        new QFilter("groupnumber", "in", groupNumbers),
                        new QFilter("sourcetype", "in", Arrays.asList(IM_TRANSOUTBILL, IM_TRANSINBILL)),
                        new QFilter("pricetype", "=", "1")
                });

        // Keys are rebuilt from each detail and looked up; only couples waiting for a pair are
        // filled.
        if (details != null) {
            for (DynamicObject detail : details) {
                String gNumber = detail.getString("groupnumber");
                String gSeq = detail.getString("groupseq");
                long supId = detail.getLong("supply");
                long demId = detail.getLong("demand");
                // Same format as in collectCoupleVBillIds, with a null group number turned into an
                // empty string.
                String compositeKey = (gNumber != null ? gNumber : "") + "_" + gSeq + "_" + supId + "_" + demId;
                PcaCoupleInfo info = needQueryRows.get(compositeKey);
                // Skips cross combinations of group number and seq, and details for other supply
                // or demand IDs.
                if (info == null) continue;
                long supBillId = detail.getLong("supplybillid");
                long demBillId = detail.getLong("demandbillid");
                long supEntryId = detail.getLong("supplierentryid");
                long demEntryId = detail.getLong("demandentryid");
                String supType = detail.getString("supplytype");
                String demType = detail.getString("demandtype");
                String supNum = detail.getString("supplynum");
                String demNum = detail.getString("demandnum");
                // Each matching detail adds both of its sides, so a key matched by several details
                // gives the couple several supply and demand bills. Zero-ID sides added here are
                // skipped later.
                info.addSupply(supBillId, supEntryId, supType, supNum);
                info.addDemand(demBillId, demEntryId, demType, demNum);
            }
        }

    }

    /**
     * Returns the number of the referenced bill type, or null when it is unset; a bill with no
     * type is left out of the inventory check request.
     */
    private static String getBillTypeNumber(DynamicObject row, String fieldKey) {
        DynamicObject typeObj = row.getDynamicObject(fieldKey);
        if (typeObj != null) {
            return typeObj.getString("number");
        }
        return null;
    }

    /**
     * 批量存货模块校验-存货核算满足性校验接口<br/>
     * 接口类：CostRecordCostUpdateServiceHelper.checkProfitCostReUpdateValidate<br/>
     */
    private static void batchCheckInventory(List<PcaCoupleInfo> rowCoupleMap, InvCheckResult invResult) {
        // The request shape is bill type to {"billid": bill IDs, "entryids": entry IDs}. For
        // example, type im_transoutbill with bills 1001 and 1002 and entries 5 and 6 gives
        // {im_transoutbill={billid=[1001,1002], entryids=[5,6]}}.
        Map<String, Map<String, Set<Long>>> checkData = new HashMap<>(4);
        for (PcaCoupleInfo couple : rowCoupleMap) {
            for (PcaVBillInfo bill : couple.getAllBills()) {
                // Bills with no type or a zero ID are left out. A zero entry ID still sends the
                // bill ID but no entry ID.
                if (bill.billType != null && !bill.billType.isEmpty() && bill.billId != 0L) {
                    Map<String, Set<Long>> typeData = checkData.computeIfAbsent(bill.billType, k -> new HashMap<>(2));
                    typeData.computeIfAbsent("billid", k -> new HashSet<>()).add(bill.billId);
                    if (bill.entryId != 0L) {
                        typeData.computeIfAbsent("entryids", k -> new HashSet<>()).add(bill.entryId);
                    }
                }
            }
        }
        // With nothing to check, the service is not called and no inventory failures are added.
        if (checkData.isEmpty()) {
            return;
        }
        logger.info("利润中心结算-存货核算满足性校验入参: " + checkData);
        try {
            long invCheckStart = System.currentTimeMillis();
            String responseJson = new CostRecordCostUpdateServiceHelper().checkProfitCostReUpdateValidate(checkData);
            logger.info("利润中心结算-存货核算满足性校验接口调用耗时: {}ms", (System.currentTimeMillis() - invCheckStart));
            // A null response, null parsed JSON or null data all count as no failures, and every
            // row passes this check.
            if (responseJson == null) {
                logger.info("利润中心结算-存货核算满足性校验接口返回null");
                return;
            }
            logger.info("利润中心结算-存货核算满足性校验接口返回: " + responseJson);
            JSONObject response = JSONObject.parseObject(responseJson);
            if (response == null) {
                logger.info("利润中心结算-存货核算满足性校验接口返回JSON解析为null");
                return;
            }
            Integer code = response.getInteger("code");
            // Only code 200 continues; a missing or other code ends validation with
            // KDBizException.
            if (code == null || code != 200) {
                logger.info("利润中心结算-存货核算满足性校验接口返回非200, code=" + code + ", message=" + response.getString("message"));
                throw new KDBizException(FormLang.pcaCallInventoryCheckFail());
            }
            JSONObject data = response.getJSONObject("data");
            if (data == null) {
                return;
            }
            // The failure groups are added to the shared InvCheckResult that validate later
            // matches against each couple.
            parseCheckResults(data, invResult);
        } catch (Exception e) {
            logger.error("利润中心结算-批量取价调用存货核算满足性校验接口失败", e);
            throw new KDBizException(FormLang.pcaCallInventoryCheckFail());
        }
    }

    private static void parseCheckResults(JSONObject data, InvCheckResult invResult) {
        JSONArray checkResultsArray = data.getJSONArray("checkResults");
        // A missing or empty checkResults array means the service reported no failures.
        if (checkResultsArray == null || checkResultsArray.isEmpty()) {
            return;
        }
        for (int i = 0; i < checkResultsArray.size(); i++) {
            JSONObject item = checkResultsArray.getJSONObject(i);
            if (item == null) {
                continue;
            }
            GroupedCheckResult cr = new GroupedCheckResult();
            cr.status = item.getString("status");
            cr.errorCode = item.getString("errorCode");
            cr.errorMessage = item.getString("errorMessage");
            cr.suggestion = item.getString("suggestion");
            JSONArray billIdsArr = item.getJSONArray("billIds");
            if (billIdsArr != null) {
                cr.billIds = new HashSet<>(billIdsArr.size());
                for (int j = 0; j < billIdsArr.size(); j++) {
                    // The IDs are kept as Long so they compare with the long bill IDs that
                    // validate autoboxes when calling contains.
                    cr.billIds.add(billIdsArr.getLong(j));
                }
            }
            JSONArray entryIdsArr = item.getJSONArray("entryIds");
            if (entryIdsArr != null) {
                cr.entryIds = new HashSet<>(entryIdsArr.size());
                for (int j = 0; j < entryIdsArr.size(); j++) {
                    cr.entryIds.add(entryIdsArr.getLong(j));
                }
            }
            // Items with status SUCCESS are dropped. A failing item that has entry IDs goes to the
            // entry list only, so its bill IDs are never matched.
            if (!"SUCCESS".equals(cr.status)) {
                if (cr.entryIds != null && !cr.entryIds.isEmpty()) {
                    invResult.entryFailList.add(cr);
                } else {
                    invResult.billFailList.add(cr);
                }
            }
        }

    }

}
