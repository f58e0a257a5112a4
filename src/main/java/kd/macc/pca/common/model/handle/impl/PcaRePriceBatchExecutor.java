/*
 * Re-prices settlement rows in three steps: the nested input lists are flattened, all rows are
 * validated in one batch, and the rows that passed are priced. Pricing uses the batch pricing
 * helper, or, when the executor was built with isManual true, the manual price on each row. The
 * validation result is returned in every case, and its passed couples are the same objects the
 * pricing step works on. The manual path stores a RePriceResult on each couple, in the form the
 * confirm executor reads in its in-memory mode.
 */
package kd.macc.pca.common.model.handle.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.pca.common.helper.ProfitBatchPriceExecutor;
import kd.macc.pca.common.helper.ProfitManualPriceExecutor;
import kd.macc.pca.common.model.PcaCoupleInfo;
import kd.macc.pca.common.model.PcaSettlePriceRowInfo;
import kd.macc.pca.common.model.PcaVBillInfo;
import kd.macc.pca.common.model.PcaValidateResult;
import kd.macc.pca.common.model.RePriceResult;
import kd.macc.pca.common.model.handle.IBizExecutor;
import kd.macc.pca.formplugin.price.validate.ProfitSettlePriceBatchValidator;

/**
 * 利润中心结算取价 - 重新取价执行器
 * <p>
 * 校验 → 批量取价 或 手工取价。
 * 输入为 PcaSettlePriceRowInfo 行列表，输出为 PcaValidateResult。
 */
public class PcaRePriceBatchExecutor implements IBizExecutor<List<PcaSettlePriceRowInfo>, PcaValidateResult> {

    private static final Log logger = LogFactory.getLog(PcaRePriceBatchExecutor.class);

    /**
     * Fixed at construction, so one instance always uses the same pricing path.
     */
    private final boolean isManual;

    public PcaRePriceBatchExecutor(boolean isManual) {
        this.isManual = isManual;
    }

    @Override
    public PcaValidateResult execute(List<List<PcaSettlePriceRowInfo>> elements) {
        // Element order and duplicates are kept, so the validator sees the rows exactly as they
        // were supplied, list by list.
        List<PcaSettlePriceRowInfo> flattened = new ArrayList<>();
        for (List<PcaSettlePriceRowInfo> element : elements) {
            flattened.addAll(element);
        }

        // 1. 校验
        PcaValidateResult validateResult = ProfitSettlePriceBatchValidator.validate(flattened);

        List<PcaCoupleInfo> passedRows = validateResult.getPassedRows();
        // When nothing passed validation, pricing is skipped and the result is returned as the
        // validator produced it.
        if (passedRows.isEmpty()) {
            return validateResult;
        }

        long priceStart = System.currentTimeMillis();
        // 2. 取价
        if (!isManual) {
            ProfitBatchPriceExecutor.executeBatchRePrice(passedRows);
        } else {
            executeManualPrice(passedRows);
        }
        logger.info("利润中心结算-执行取价耗时: {}ms, 取价行数={}", System.currentTimeMillis() - priceStart, passedRows.size());

        return validateResult;
    }


    /**
     * 手工取价：对通过校验的 row 执行手工价格设置
     */
    private void executeManualPrice(List<PcaCoupleInfo> passedRows) {
        for (PcaCoupleInfo coupleInfo : passedRows) {
            DynamicObject rowData = coupleInfo.getRowInfo().getRow();
            // A missing settleprice is priced as zero rather than skipping the row.
            BigDecimal manualPrice = rowData.getBigDecimal("settleprice");
            if (manualPrice == null) {
                manualPrice = BigDecimal.ZERO;
            }
            RePriceResult pr = ProfitManualPriceExecutor.execute(rowData, manualPrice);
            // Requires an active request context; the operator recorded is the current user.
            pr.setOperatorId(RequestContext.get().getCurrUserId());
            long srcId = rowData.getLong("srcid");
            long srcEntryId = rowData.getLong("srcentryid");
            DynamicObject srcTypeObj = rowData.getDynamicObject("sourcetype");
            String srcBillType = srcTypeObj != null ? srcTypeObj.getString("number") : null;
            // The source bill is set from the row without filtering, so zero ids or a null type
            // are stored as they are.
            pr.setSrcBill(new RePriceResult.BillInfo(srcId, srcEntryId, srcBillType));
            pr.setSourceNum(rowData.getString("sourcenum"));
            for (PcaVBillInfo sup : coupleInfo.supplyBills) {
                // Only entries with nonzero bill and entry ids are copied; billType may still be
                // null.
                if (sup.billId != 0L && sup.entryId != 0L) {
                    pr.getSupBills().add(new RePriceResult.BillInfo(sup.billId, sup.entryId, sup.billType));
                }
            }
            for (PcaVBillInfo dem : coupleInfo.demandBills) {
                if (dem.billId != 0L && dem.entryId != 0L) {
                    pr.getDemBills().add(new RePriceResult.BillInfo(dem.billId, dem.entryId, dem.billType));
                }
            }
            // This stored result is what the confirm executor reads when isRePriceAndConfirm is
            // true.
            coupleInfo.setPriceResult(pr);
        }
    }
}
