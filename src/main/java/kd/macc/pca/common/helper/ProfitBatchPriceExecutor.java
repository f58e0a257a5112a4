/*
 * Reprices a list of validated supply/demand couples in one remote call and stores a RePriceResult
 * on each couple. executeBatchRePrice builds one parameter map per couple from its price-detail
 * row and sends the whole list to the batchRePrice method of ProfitRePricingService. It then looks
 * up each couple's result by the row's id. If the service returns null, or the call or the parsing
 * throws, markAllFailed gives every couple a failed result with a fixed reason. Both paths call
 * fillBillInfo, so every result carries the source bill and the couple's supply and demand bills.
 */
package kd.macc.pca.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.pca.common.model.PcaCoupleInfo;
import kd.macc.pca.common.model.PcaVBillInfo;
import kd.macc.pca.common.model.RePriceResult;

/**
 * 利润中心结算定价批量重取价执行器
 * 收集参数 -> 批量调用服务 -> 逐条解析结果
 *
 */
public class ProfitBatchPriceExecutor {

    private static final Log logger = LogFactory.getLog(ProfitBatchPriceExecutor.class);

    private ProfitBatchPriceExecutor() {
    }

    /**
     * 批量重取价
     *
     * @param passCouples 通过校验的单据配对列表
     */
    public static void executeBatchRePrice(List<PcaCoupleInfo> passCouples) {
        // 步骤1: 收集所有重取价参数
        List<Map<String, Object>> params = new ArrayList<>(passCouples.size());
        for (PcaCoupleInfo coupleInfo : passCouples) {
            DynamicObject row = coupleInfo.getRowInfo().getRow();
            Map<String, Object> param = new HashMap<>(10);

            // The row id is also the key the parse loop below uses to read this row's entry back
            // from the result map.
            long priceDetailId = row.getLong("id");
            param.put("priceDetailId", priceDetailId);
            param.put("srcId", row.getLong("srcid"));
            param.put("srcEntryId", row.getLong("srcentryid"));

            // 源头单据类型
            DynamicObject srcEntity = row.getDynamicObject("sourcetype");
            param.put("entityNumber", srcEntity == null ? null : srcEntity.getString("number"));

            // 供货利润中心
            DynamicObject supplyEntity = row.getDynamicObject("supply");
            // A missing profit center is sent as 0, while a missing bill type is sent as null.
            param.put("supplyProfit", supplyEntity == null ? 0L : supplyEntity.getLong("id"));

            // 需求利润中心
            DynamicObject demandEntity = row.getDynamicObject("demand");
            param.put("demandProfit", demandEntity == null ? 0L : demandEntity.getLong("id"));

            param.put("supplyEntryId", row.getLong("supplierentryid"));
            param.put("supplyBillId", row.getLong("supplybillid"));
            param.put("demandEntryId", row.getLong("demandentryid"));

            // 供货单据类型
            DynamicObject supplyTypeEntity = row.getDynamicObject("supplytype");
            param.put("supplyBillEntity", supplyTypeEntity == null ? null : supplyTypeEntity.getString("number"));

            // One map per couple, in list order. An empty list still makes the service call, with
            // an empty parameter list.
            params.add(param);
        }

        // 步骤2: 一次性调用批量重取价服务
        try {
            logger.info("调用利润中心重取价服务，参数：{}", params);
            //调用批量重取价服务
            Map<Long, Map<String, Object>> priceResults = (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                    "scmc", "ism",
                    "ProfitRePricingService", "batchRePrice",
                    new Object[]{params});
            logger.info("调用利润中心重取价服务，结果：{}", priceResults);

            // 步骤3: 逐条解析结果
            if (priceResults == null) {
                markAllFailed(passCouples, ResManager.loadKDString("取价结果为空。", "ProfitBatchPriceExecutor_0", "macc-pca-mservice-api", new Object[0]));
                return;
            }
            for (PcaCoupleInfo coupleInfo : passCouples) {
                DynamicObject row = coupleInfo.getRowInfo().getRow();
                long priceDetailId = row.getLong("id");
                // Results are matched by id rather than by position, so their order in the
                // returned map does not matter.
                Map<String, Object> item = priceResults.get(priceDetailId);

                RePriceResult pr = new RePriceResult(priceDetailId);
                pr.setPriceRuleId(toLong(item.get("priceRuleId")));
                pr.setPriceRuleEntryId(toLong(item.get("priceRuleEntryId")));
                pr.setPriceSrc(item.get("priceSrc") == null ? "" : (String) item.get("priceSrc"));
                // Batch results carry price mode "0", while ProfitManualPriceExecutor sets "1".
                pr.setPriceMode("0");

                // 结算币、结算单位和价格
                pr.setSettleCurrencyId(toLong(item.get("settleCurrency")));
                pr.setExrateDate((Date) item.get("exrateDate"));
                pr.setSettleUnit(toLong(item.get("settleUnit")));
                pr.setSettlePrice(toBigDecimal(item.get("settlePrice")));
                pr.setSettleTaxPrice(toBigDecimal(item.get("settleTaxPrice")));
                pr.setTaxRate(toLong(item.get("taxRate")));

                // 价格信息
                pr.setPriceCurrency(toLong(item.get("priceCurrency")));
                pr.setPriceUnit(toLong(item.get("priceUnit")));
                pr.setPrice(toBigDecimal(item.get("price")));
                pr.setTaxPrice(toBigDecimal(item.get("taxPrice")));

                // 加价值
                pr.setAddnRatio(toBigDecimal(item.get("addnRatio")));
                pr.setAddnFixedPrice(toBigDecimal(item.get("addnFixedPrice")));

                // 成功标识和失败原因
                pr.setFailReason(item.get("failReason") == null ? "" : (String) item.get("failReason"));
                // Only a Boolean TRUE counts as success. A missing flag or the string "true"
                // leaves it false.
                pr.setSuccess(Boolean.TRUE.equals(item.get("success")));
                // The operator comes from the current request context, not from the service
                // result.
                pr.setOperatorId(RequestContext.get().getCurrUserId());

                // 补充单据信息
                fillBillInfo(pr, coupleInfo);
                coupleInfo.setPriceResult(pr);
            }
        } catch (Exception e) {
            // This catch also covers the parse loop, so an exception while parsing any one result
            // replaces results already set on earlier couples with this failure reason.
            logger.error("调用利润中心重取价服务失败", e);
            markAllFailed(passCouples, ResManager.loadKDString("调用利润中心重取价服务失败。", "ProfitBatchPriceExecutor_1", "macc-pca-mservice-api", new Object[0]));
        }
    }

    /**
     * 将所有通过校验的配对标记为失败
     */
    private static void markAllFailed(List<PcaCoupleInfo> passCouples, String reason) {
        for (PcaCoupleInfo coupleInfo : passCouples) {
            DynamicObject row = coupleInfo.getRowInfo().getRow();
            long priceDetailId = row.getLong("id");

            // Failed results hold only the id, the reason and the bill info. Prices and rule ids
            // keep the defaults that RePriceResult starts with.
            RePriceResult pr = new RePriceResult(priceDetailId);
            pr.setSuccess(false);
            pr.setFailReason(reason);

            fillBillInfo(pr, coupleInfo);
            coupleInfo.setPriceResult(pr);
        }
    }

    /**
     * 补充单据信息到取价结果
     */
    private static void fillBillInfo(RePriceResult pr, PcaCoupleInfo coupleInfo) {
        DynamicObject row = coupleInfo.getRowInfo().getRow();
        // 源单据
        pr.setSourceNum(row.getString("sourcenum"));
        long srcId = row.getLong("srcid");
        long srcEntryId = row.getLong("srcentryid");
        DynamicObject srcTypeObj = row.getDynamicObject("sourcetype");
        String srcBillType = srcTypeObj != null ? srcTypeObj.getString("number") : null;
        // Source bill info is added in every case, even when its ids are 0 or its type is null.
        pr.setSrcBill(new RePriceResult.BillInfo(srcId, srcEntryId, srcBillType));

        // 供货单据
        for (PcaVBillInfo sup : coupleInfo.supplyBills) {
            // Supply and demand bills with a zero bill id or entry id are left out, so the result
            // lists can be shorter than the couple's own lists.
            if (sup.billId != 0L && sup.entryId != 0L) {
                pr.getSupBills().add(new RePriceResult.BillInfo(sup.billId, sup.entryId, sup.billType));
            }
        }

        // 需求单据
        for (PcaVBillInfo dem : coupleInfo.demandBills) {
            if (dem.billId != 0L && dem.entryId != 0L) {
                pr.getDemBills().add(new RePriceResult.BillInfo(dem.billId, dem.entryId, dem.billType));
            }
        }
    }

    /**
     * Converts loosely typed service values. Null or unparsable text gives 0, other numbers are
     * truncated (7.9 becomes 7), and text such as "12" parses to 12.
     */
    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Numbers that are not BigDecimal pass through double, so an Integer 3 becomes 3.0. Null or
     * unparsable text gives zero.
     */
    private static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        try {
            return new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
