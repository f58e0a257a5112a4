/*
 * Confirms settlement price rows after repricing them. execute flattens the batched rows,
 * validates them while taking a mutex lock, reprices the rows that pass, then confirms only the
 * rows whose price result succeeded. filterPricingSuccessRows rewrites the shared validation
 * result in place, turning each pricing failure into an entry failure grouped by reason, source
 * number and bill. The lock is released when nothing is left to confirm or when any exception
 * escapes; otherwise it is narrowed to the priced rows and handed to doConfirm.
 */
package kd.macc.pca.common.model.handle.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.pca.common.helper.ProfitBatchPriceExecutor;
import kd.macc.pca.common.helper.ProfitSettlePriceHelper;
import kd.macc.pca.common.model.PcaCoupleInfo;
import kd.macc.pca.common.model.PcaSettlePriceRowInfo;
import kd.macc.pca.common.model.PcaVBillInfo;
import kd.macc.pca.common.model.PcaValidateResult;
import kd.macc.pca.common.model.RePriceResult;
import kd.macc.pca.common.utils.PcaMutexLock;
import kd.macc.pca.formplugin.price.validate.ProfitSettlePriceBatchValidator;
import kd.macc.pca.lang.FormLang;

/**
 * 确认并定价执行器
 * <p>
 * 流程：校验 -> 定价 -> 过滤定价成功行 -> 确认
 */
public class PcaSettlePriceConfirmAndPriceExecutor extends AbstractSettlePriceConfirmExecutor {

    private static final Log logger = LogFactory.getLog(PcaSettlePriceConfirmAndPriceExecutor.class);
    private final Long batchId;

    public PcaSettlePriceConfirmAndPriceExecutor(Long batchId) {
        this.batchId = batchId;
    }

    @Override
    public PcaValidateResult execute(List<List<PcaSettlePriceRowInfo>> elements) {
        PcaMutexLock lock = new PcaMutexLock();
        try {
            List<PcaSettlePriceRowInfo> allRows = new ArrayList<>();
            for (List<PcaSettlePriceRowInfo> element : elements) {
                allRows.addAll(element);
            }
            // The lock is passed into validation, which is why every early return and the catch
            // below release it.
            PcaValidateResult validateResult = ProfitSettlePriceBatchValidator.validate(allRows, lock, true);
            List<PcaCoupleInfo> passedRows = validateResult.getPassedRows();
            if (passedRows.isEmpty()) {
                lock.releaseLock();
                return validateResult;
            }

            // 批量定价
            ProfitBatchPriceExecutor.executeBatchRePrice(passedRows);

            // 从 passedRows 中过滤出定价成功的行，失败的行记入校验结果
            filterPricingSuccessRows(validateResult);

            // Re-read after filtering, because the passed-row list now holds only successfully
            // priced couples; if all pricing failed, the failures are already recorded.
            List<PcaCoupleInfo> excludeFailedPassRows = validateResult.getPassedRows();
            if (excludeFailedPassRows.isEmpty()) {
                lock.releaseLock();
                return validateResult;
            }

            // 按定价成功的行处理锁
            lock.releaseLockBySuccess(excludeFailedPassRows);

            // Confirm with the final flag true, where the confirm-only executor passes false.
            doConfirm(excludeFailedPassRows, lock, batchId, true);
            return validateResult;
        } catch (Exception e) {
            // Any exception, including one from pricing or confirmation, releases the lock before
            // it is rethrown unchanged.
            lock.releaseLock();
            throw e;
        }
    }

    /**
     * 从 validateResult.getPassedRows() 中过滤出定价成功的行
     * <p>
     * 1. 遍历每个 PcaCoupleInfo，检查 priceResult.isSuccess()
     * 2. 成功的行留在 passedRows 中，失败的行作为分录失败信息记入校验结果
     *
     * @param result 校验结果（会被原地修改）
     */
    private static void filterPricingSuccessRows(PcaValidateResult result) {
        List<PcaCoupleInfo> successRows = new ArrayList<>(16);
        // Nested as fail reason, then source number, then bill number, then sorted entry seqs,
        // with linked maps keeping first-seen order. Example: two failures with reason R on source
        // S1, bill B1, seqs 3 then 1, give {R: {S1: {B1: [1, 3]}}}.
        Map<String, Map<String, Map<String, Set<Integer>>>> failByCode = new LinkedHashMap<>();

        for (PcaCoupleInfo couple : result.getPassedRows()) {
            RePriceResult pr = couple.getPriceResult();
            // A missing price result counts as a failure and falls back to the
            // FormLang.pcaGetPriceFail() text.
            if (pr != null && pr.isSuccess()) {
                successRows.add(couple);
                continue;
            }

            DynamicObject row = couple.getRowInfo().getRow();
            String sourceNum = row.getString("sourcenum");
            String failReason = pr != null ? pr.getFailReason() : FormLang.pcaGetPriceFail();
            if (failReason.isEmpty()) {
                failReason = FormLang.pcaGetPriceFail();
            }
            String errorCode = failReason;

            for (PcaVBillInfo bill : couple.getAllBills()) {
                String billNo = bill.billNo != null ? bill.billNo : String.valueOf(bill.billId);
                failByCode.computeIfAbsent(errorCode, k -> new LinkedHashMap<>())
                        .computeIfAbsent(sourceNum, k -> new LinkedHashMap<>())
                        .computeIfAbsent(billNo, k -> new TreeSet<>()).add(bill.seq);
            }

            // With no bills, the row's own entryseq is recorded, using the source number as both
            // the source key and the bill key; if the source number is also null, no failure entry
            // is added.
            if (couple.getAllBills().isEmpty() && sourceNum != null) {
                int seq = row.getInt("entryseq");
                failByCode.computeIfAbsent(errorCode, k -> new LinkedHashMap<>())
                        .computeIfAbsent(sourceNum, k -> new LinkedHashMap<>())
                        .computeIfAbsent(sourceNum, k -> new TreeSet<>()).add(seq);
            }
        }

        // Each reason maps to itself as its message and to an empty suggestion, so entry failures
        // show the raw pricing reason with no advice.
        Map<String, String> errorMessageMap = new HashMap<>(failByCode.size());
        Map<String, String> suggestionMap = new HashMap<>(failByCode.size());
        for (String code : failByCode.keySet()) {
            errorMessageMap.put(code, code);
            suggestionMap.put(code, "");
        }

        for (Map<String, String> item : ProfitSettlePriceHelper.buildEntryFailList(failByCode, errorMessageMap, suggestionMap)) {
            result.addEntryFail(item.get("srcNo"), item.get("rowNo"), item.get("failCause"), item.get("opAdvice"));
        }

        // The passed-row list is cleared and refilled in place rather than replaced, so the result
        // keeps the same list object, now holding only successful couples.
        result.getPassedRows().clear();
        result.getPassedRows().addAll(successRows);
    }
}
