/*
 * Confirms settlement price rows without repricing: batched row lists are flattened, validated
 * under a new mutex lock, and the rows that pass are confirmed, with the lock handed to doConfirm.
 * The lock is released when no row passes or when any exception escapes, and the validation result
 * with its entry failures is returned either way.
 */
package kd.macc.pca.common.model.handle.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.pca.common.model.PcaCoupleInfo;
import kd.macc.pca.common.model.PcaSettlePriceRowInfo;
import kd.macc.pca.common.model.PcaValidateResult;
import kd.macc.pca.common.utils.PcaMutexLock;
import kd.macc.pca.formplugin.price.validate.ProfitSettlePriceBatchValidator;

/**
 * 确认执行器
 * <p>
 * 流程：校验 -> 确认（不进行定价）
 */
public class PcaSettlePriceConfirmExecutor extends AbstractSettlePriceConfirmExecutor {

    private static final Log logger = LogFactory.getLog(PcaSettlePriceConfirmExecutor.class);
    private final Long batchId;


    public PcaSettlePriceConfirmExecutor(Long batchId) {
        this.batchId = batchId;

    }

    @Override
    public PcaValidateResult execute(List<List<PcaSettlePriceRowInfo>> elements) {
        PcaMutexLock lock = new PcaMutexLock();
        try {
            List<PcaSettlePriceRowInfo> flattenedElements = new ArrayList<>();
            for (List<PcaSettlePriceRowInfo> element : elements) {
                flattenedElements.addAll(element);
            }
            PcaValidateResult validateResult = ProfitSettlePriceBatchValidator.validate(flattenedElements, lock, true);
            List<PcaCoupleInfo> passedRows = validateResult.getPassedRows();
            if (passedRows.isEmpty()) {
                lock.releaseLock();
                return validateResult;
            }

            // Unlike the pricing executor, every passed row is confirmed and the final flag is
            // false.
            doConfirm(passedRows, lock, batchId, false);
            return validateResult;
        } catch (Exception e) {
            lock.releaseLock();
            throw e;
        }
    }
}
