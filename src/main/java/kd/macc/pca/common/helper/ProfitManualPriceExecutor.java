/*
 * Builds a repricing result for one row from a hand-entered price, using the row's settlement
 * currency and unit and putting the same price into both settle price and settle tax price.
 */
package kd.macc.pca.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.pca.common.model.RePriceResult;
import kd.macc.pca.lang.FormLang;

/**
 * 利润中心结算定价手工取价执行器
 */
public class ProfitManualPriceExecutor {

    private static final Log logger = LogFactory.getLog(ProfitManualPriceExecutor.class);

    private ProfitManualPriceExecutor() {
    }

    /**
     * 手工取价处理
     *
     * @param rowData     单据分录行
     * @param manualPrice 手工录入的价格
     */
    public static RePriceResult execute(DynamicObject rowData, BigDecimal manualPrice) {
        long priceDetailId = rowData.getLong("id");
        RePriceResult result = new RePriceResult(priceDetailId);
        // A null price still returns a result, marked failed with the manual source and mode "1",
        // but with no currency, unit or price set.
        if (manualPrice == null) {
            result.setSuccess(false);
            result.setFailReason(FormLang.pcaHandInputPriceEmpty());
            result.setPriceSrc("manual");
            result.setPriceMode("1");
            return result;
        }

        // 结算币ID
        DynamicObject currencyObj = rowData.getDynamicObject("settlecurrency");
        // A missing currency or unit on the row is recorded as 0 instead of failing the result.
        long settleCurrencyId = currencyObj != null ? currencyObj.getLong("id") : 0L;
        // 结算单位ID
        DynamicObject unitObj = rowData.getDynamicObject("unit");
        long unitId = unitObj != null ? unitObj.getLong("id") : 0L;

        result.setSuccess(true);
        result.setPriceSrc("manual");
        result.setPriceMode("1");
        result.setSettleCurrencyId(settleCurrencyId);
        result.setSettleUnit(unitId);
        result.setSettlePrice(manualPrice);
        // The tax-inclusive price gets the same value as the price, with no tax rate applied here.
        result.setSettleTaxPrice(manualPrice);
        result.setFailReason("");

        logger.info("利润中心手工取价完成, priceDetailId={}, manualPrice={}", priceDetailId, manualPrice);
        return result;
    }
}
