/*
 * Writes recalculated settlement prices back onto internal-trade price detail rows.
 * updatePriceTable loads the detail rows named by each result's detail id. noUpdateDetail decides
 * per row whether prices changed and copies the result fields onto changed rows, which are
 * gathered for one batch save. Changed transfer-out rows that have a supply bill but no demand
 * bill are keyed by group number, group sequence, supply id and demand id. addTransInBillInfo then
 * loads transfer-in rows with the same key and applies the same result to them. The non-zero
 * source ids of all loaded rows receive one shared modification time in t_ism_settleprice through
 * a direct SQL update.
 */
package kd.macc.pca.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.pca.common.model.RePriceResult;

public class UpdatePcaPriceHelper {

    private static final Log logger = LogFactory.getLog(UpdatePcaPriceHelper.class);
    /**
     * Columns loaded by both detail queries; they include every field noUpdateDetail reads or sets
     * and every field used to build the transfer pairing key.
     */
    private static final String selectFields =
            String.join(",", "id", "srcid", "sourcetype", "groupnumber", "groupseq",
                    "supply", "demand", "supplybillid", "demandbillid",
                    "pricerule", "ruleentryid", "settlepricesrc",
                    "currency", "unit", "price", "taxandprice", "settlecurrency",
                    "exratedate", "settleunit", "settleprice", "settletaxprice", "taxrate",
                    "addnratio", "addnfixedprice", "pricemode", "result", "failreason", "failreason_tag",
                    "operator", "operatedate");

    /**
     * Only static methods are offered, so no instance is created.
     */
    private UpdatePcaPriceHelper() {
    }

    /**
     * 批量更新内部交易价格表
     *
     * @param priceInfoList 结果列表
     * @return 返回实际修改的结果
     */
    public static List<RePriceResult> updatePriceTable(List<RePriceResult> priceInfoList) {
        if (priceInfoList == null || priceInfoList.isEmpty()) return new ArrayList<>();
        logger.info("开始批量更新内部交易价格表", priceInfoList);
        // Zero detail ids are dropped. If no id remains, nothing is loaded and an empty list is
        // returned.
        Set<Object> priceDetailIds = new HashSet<>(priceInfoList.size());
        for (RePriceResult pr : priceInfoList) {
            long detailId = pr.getPriceDetailId();
            if (detailId != 0) {
                priceDetailIds.add(detailId);
            }
        }
        if (priceDetailIds.isEmpty()) return new ArrayList<>();

        // 加载明细表
        Map<Long, DynamicObject> detailMap = new HashMap<>(priceDetailIds.size());
        // One query loads all referenced detail rows. An id with no matching row gets no map
        // entry, and its result is skipped in the loop below.
        DynamicObject[] details = BusinessDataServiceHelper.load(
                "ism_settlepricedetail",
                selectFields,
                new QFilter[]{new QFilter("id", "in", priceDetailIds)});
        for (DynamicObject detail : details) {
            detailMap.put(detail.getLong("id"), detail);
        }
        List<DynamicObject> detailsToSave = new ArrayList<>(priceInfoList.size());
        List<RePriceResult> realUpdated = new ArrayList<>(priceInfoList.size());
        // Holds the source ids of every found row, changed or not, so the header modification time
        // is refreshed for all of them.
        Set<Long> allSrcIds = new HashSet<>(priceInfoList.size());
        // Maps the pairing key to its result. A later result with the same key replaces the
        // earlier one, so each key pairs with a single result.
        Map<String, RePriceResult> transOutSupOnlyMap = new HashMap<>(16);
        // A single timestamp serves as operatedate on saved rows and as fmodifydate in the header
        // table, so both carry the same value.
        Date priceTableModifyTime = new Date();
        // 遍历更新结果，修改内部交易价格表
        for (RePriceResult pr : priceInfoList) {
            DynamicObject detail = detailMap.get(pr.getPriceDetailId());
            if (detail == null) continue;
            long srcId = detail.getLong("srcid");
            if (srcId != 0L) allSrcIds.add(srcId);
            // 1. 检查价格是否变化
            if (noUpdateDetail(pr, detail, priceTableModifyTime)) {
                continue; // 无变化，跳过
            }
            // 2. 需要更新的行，加入待保存集合和实际更新结果
            detailsToSave.add(detail);
            realUpdated.add(pr);
            // 3. 转出单：只有供应单，无需求单，记录下来用于查找对应的转入单
            DynamicObject sourceType = detail.getDynamicObject("sourcetype");
            String sourceTypeStr = sourceType == null ? null : (String) sourceType.get("number");
            long supBillId = detail.getLong("supplybillid");
            long demBillId = detail.getLong("demandbillid");
            // Example: supplybillid 501 with demandbillid 0 marks a transfer-out row whose
            // transfer-in counterpart is looked up later. Rows with both ids set, or with neither,
            // are not paired.
            boolean hasSupOnly = supBillId != 0 && demBillId == 0;
            if ("im_transoutbill".equals(sourceTypeStr) && hasSupOnly) {
                String groupNumber = detail.getString("groupnumber");
                String groupSeq = detail.getString("groupseq");
                DynamicObject supplyObj = detail.getDynamicObject("supply");
                DynamicObject demandObj = detail.getDynamicObject("demand");
                // Missing supply or demand references count as id 0 in the key, and the
                // transfer-in side builds its key the same way.
                long supplyId = supplyObj != null ? supplyObj.getLong("id") : 0L;
                long demandId = demandObj != null ? demandObj.getLong("id") : 0L;
                // For group number G1, sequence 2, supply 10 and demand 20 the key is G1|2|10|20.
                // A null group number or sequence appears as the text null.
                String key = groupNumber + "|" + groupSeq + "|" + supplyId + "|" + demandId;
                transOutSupOnlyMap.put(key, pr);
            }
        }
        // 4. 查找对应的转入单结果并更新（如果存在）
        addTransInBillInfo(transOutSupOnlyMap, allSrcIds, priceTableModifyTime, detailsToSave);
        // 执行批量更新
        if (!detailsToSave.isEmpty()) {
            // One save call writes both changed transfer-out rows and paired transfer-in rows.
            SaveServiceHelper.save(detailsToSave.toArray(new DynamicObject[0]));
        }
        // 更新t_ism_settleprice 修改时间
        if (!allSrcIds.isEmpty()) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("update t_ism_settleprice set fmodifydate = ? ", new Object[]{priceTableModifyTime});
            sqlBuilder.append(" where ", new Object[0]);
            // The IN list holds every collected source id, and the modification time is bound as a
            // parameter rather than written into the SQL text.
            sqlBuilder.appendIn(" fsourceid ", new ArrayList<>(allSrcIds));
            DB.execute(DBRoute.of("scm"), sqlBuilder);
        }
        logger.info("内部交易价格表更新完成, 价格变化行数={}, 总行数={}",
                detailsToSave.size(), priceInfoList.size());
        // Only results whose own rows changed are returned. Paired transfer-in rows are saved but
        // add no entry here.
        return realUpdated;
    }

    /**
     * 查找对应的转入单结果并加入待更新集合
     *
     * @param transOutSupOnlyMap   只有供应单的转出单结果
     * @param allSrcIds            来源ID集合（用于后续更新）
     * @param priceTableModifyTime 修改时间
     * @param detailsToSave        待更新的明细集合
     */
    private static void addTransInBillInfo(Map<String, RePriceResult> transOutSupOnlyMap,
                                           Set<Long> allSrcIds,
                                           Date priceTableModifyTime,
                                           List<DynamicObject> detailsToSave) {
        if (transOutSupOnlyMap.isEmpty()) return;
        // 构建查询条件
        Set<String> groupNumbers = new HashSet<>(transOutSupOnlyMap.size());
        Set<String> groupSeqs = new HashSet<>(transOutSupOnlyMap.size());
        for (String key : transOutSupOnlyMap.keySet()) {
            // Splits the key back into its parts; part 0 is the group number and part 1 the group
            // sequence.
            String[] parts = key.split("\\|");
            groupNumbers.add(parts[0]);
            groupSeqs.add(parts[1]);
        }
        // Loads transfer-in detail rows with pricetype 1 inside the requested groups.
        DynamicObject[] pairedDetails = BusinessDataServiceHelper.load(
                "ism_settlepricedetail",
                selectFields,
                new QFilter[]{
                        new QFilter("groupseq", "in", groupSeqs),
                        new QFilter("groupnumber", "in", groupNumbers),
                        new QFilter("sourcetype", "=", "im_transinbill"),
                        new QFilter("pricetype", "=", "1")
                });
        // A null array means there is nothing to pair, so the method returns without adding
        // anything.
        if (pairedDetails == null) return;
        // 更新配对的转入单
        for (DynamicObject paired : pairedDetails) {
            String gn = paired.getString("groupnumber");
            String gs = paired.getString("groupseq");
            DynamicObject pSupObj = paired.getDynamicObject("supply");
            DynamicObject pDemObj = paired.getDynamicObject("demand");
            long sid = pSupObj != null ? pSupObj.getLong("id") : 0L;
            long did = pDemObj != null ? pDemObj.getLong("id") : 0L;
            // Built exactly like the transfer-out key. A transfer-in row matches only when group
            // number, sequence, supply id and demand id all agree.
            String key = gn + "|" + gs + "|" + sid + "|" + did;
            RePriceResult srcInfo = transOutSupOnlyMap.get(key);
            if (srcInfo == null) continue;
            long pairedSrcId = paired.getLong("srcid");
            // The source id is recorded for the header update even when the paired row's prices
            // turn out unchanged.
            if (pairedSrcId != 0L) allSrcIds.add(pairedSrcId);
            // The transfer-out result goes through the same change test and field copy on the
            // paired row. Only a changed pair is added for saving.
            if (!noUpdateDetail(srcInfo, paired, priceTableModifyTime)) {
                detailsToSave.add(paired);
            }
        }
    }

    /**
     * Returns true when the row can be skipped. Otherwise it overwrites the detail's price, rule,
     * currency, unit, result and operator fields from pr and returns false, leaving detail
     * modified and ready to save.
     */
    private static boolean noUpdateDetail(RePriceResult pr, DynamicObject detail, Date priceTableModifyTime) {
        // 1. 用BigDecimal比较结算价和结算含税价
        BigDecimal settlePrice = pr.getSettlePrice() != null ? pr.getSettlePrice() : BigDecimal.ZERO;
        BigDecimal settleTaxPrice = pr.getSettleTaxPrice() != null ? pr.getSettleTaxPrice() : BigDecimal.ZERO;
        BigDecimal oldSettlePrice = detail.getBigDecimal("settleprice");
        BigDecimal oldSettleTaxPrice = detail.getBigDecimal("settletaxprice");
        if (oldSettlePrice == null) oldSettlePrice = BigDecimal.ZERO;
        if (oldSettleTaxPrice == null) oldSettleTaxPrice = BigDecimal.ZERO;
        // 价格没有变化，跳过（用compareTo比较）
        boolean priceUnchanged = settlePrice.compareTo(oldSettlePrice) == 0
                && settleTaxPrice.compareTo(oldSettleTaxPrice) == 0;
        // 特殊处理：新老值都为0时不跳过，仍然更新
        boolean bothZero = settlePrice.compareTo(BigDecimal.ZERO) == 0
                && settleTaxPrice.compareTo(BigDecimal.ZERO) == 0
                && oldSettlePrice.compareTo(BigDecimal.ZERO) == 0
                && oldSettleTaxPrice.compareTo(BigDecimal.ZERO) == 0;
        // Example: new 12.50 and 14.13 against stored 12.5 and 14.13 returns true. New 0 and 0
        // against stored 0 and 0 falls through and rewrites the row.
        if (priceUnchanged && !bothZero) {
            return true;
        }
        // 2. 价格有变化，更新DynamicObject字段
        detail.set("settlepricesrc", pr.getPriceSrc());
        // A zero id is stored as an empty reference rather than id 0. Currency, unit, settle
        // currency and settle unit follow the same rule.
        detail.set("pricerule", pr.getPriceRuleId() != 0L ? pr.getPriceRuleId() : null);
        detail.set("ruleentryid", pr.getPriceRuleEntryId() != 0L ? pr.getPriceRuleEntryId() : null);
        detail.set("pricemode", pr.getPriceMode());
        detail.set("result", pr.isSuccess());
        detail.set("failreason", pr.getFailReason());
        detail.set("failreason_tag", pr.getFailReason());
        detail.set("currency", pr.getPriceCurrency() != 0L ? pr.getPriceCurrency() : null);
        detail.set("unit", pr.getPriceUnit() != 0L ? pr.getPriceUnit() : null);
        detail.set("price", pr.getPrice());
        detail.set("taxandprice", pr.getTaxPrice());
        detail.set("settlecurrency", pr.getSettleCurrencyId() != 0L ? pr.getSettleCurrencyId() : null);
        detail.set("exratedate", pr.getExrateDate());
        detail.set("settleunit", pr.getSettleUnit() != 0L ? pr.getSettleUnit() : null);
        // Writes the prices after null was turned into zero, so a missing result price is stored
        // as zero.
        detail.set("settleprice", settlePrice);
        detail.set("settletaxprice", settleTaxPrice);
        detail.set("addnratio", pr.getAddnRatio());
        detail.set("addnfixedprice", pr.getAddnFixedPrice());
        detail.set("operator", pr.getOperatorId());
        // Uses the caller's shared timestamp, so every row saved in one batch carries the same
        // operate date.
        detail.set("operatedate", priceTableModifyTime);
        return false;
    }
}
