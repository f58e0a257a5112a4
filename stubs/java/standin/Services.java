// Stand-in internals: the services of other modules reached through the service dispatch, working on the store.
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Answers two named service calls from the store: it maps each org to the profit center ids in its
 * bd_profitcentermapping rows, and it prices each detail from the first enabled pca_settlerule
 * between the detail's supply and demand profit centers. Any other service name throws
 * IllegalArgumentException.
 */
public final class Services {
    private Services() {
    }

    @SuppressWarnings("unchecked")
    public static Object invoke(String service, Object[] params) {
        switch (service) {
            case "ProfitCenterService.getProfitCenterIdsByOrg":
                return profitCentersByOrg((Collection<Long>) params[0]);
            case "ProfitRePricingService.batchRePrice":
                return batchRePrice((List<Map<String, Object>>) params[0]);
            default:
                throw new IllegalArgumentException("no stand-in service " + service);
        }
    }

    /** Org id to the profit centers mapped to it in bd_profitcentermapping. */
    static Map<Long, List<Long>> profitCentersByOrg(Collection<Long> orgIds) {
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        for (Long org : orgIds) {
            List<Long> ids = new ArrayList<>();
            for (DynamicObject m : Store.load("bd_profitcentermapping", new QFilter("bizorg", "=", org).toArray())) {
                ids.add(m.getLong("profitcenter"));
            }
            result.put(org, ids);
        }
        return result;
    }

    /**
     * Prices each detail from the enabled pca_settlerule of its supply and demand profit centers:
     * the first entry whose settle source holds "6" gives the price, its tax rate (tax source "6")
     * the tax, the rule's currency (currency source "6") the currency.
     */
    static Map<Long, Map<String, Object>> batchRePrice(List<Map<String, Object>> params) {
        Map<Long, Map<String, Object>> results = new HashMap<>();
        for (Map<String, Object> param : params) {
            Map<String, Object> r = new HashMap<>();
            long detailId = Values.toLong(param.get("priceDetailId"));
            results.put(detailId, r);
            r.put("success", false);
            List<DynamicObject> rules = Store.load("pca_settlerule", new QFilter[]{new QFilter("profitcenter", "=", param.get("supplyProfit")),
                    new QFilter("cprofitcenter", "=", param.get("demandProfit")), new QFilter("enable", "=", "1")});
            if (rules.isEmpty()) {
                r.put("failReason", "未找到供需双方利润中心适用的结算规则。");
                continue;
            }
            DynamicObject rule = rules.get(0);
            DynamicObject entry = null;
            for (DynamicObject e : rule.getDynamicObjectCollection("entryentity")) {
                if (e.getString("settlesource").contains("6")) {
                    entry = e;
                    break;
                }
            }
            if (entry == null) {
                r.put("failReason", "结算规则未设置指定价格。");
                continue;
            }
            BigDecimal price = entry.getBigDecimal("price");
            DynamicObject taxRate = entry.getString("taxsource").contains("6") ? entry.getDynamicObject("taxrate") : null;
            BigDecimal rate = taxRate == null ? BigDecimal.ZERO : taxRate.getBigDecimal("taxrate");
            BigDecimal taxPrice = price.multiply(BigDecimal.ONE.add(rate.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP)))
                    .setScale(price.scale() + 2, RoundingMode.HALF_UP).stripTrailingZeros();
            Object currency = rule.getString("currencysrc").contains("6") ? Values.idOf(rule.get("currency")) : null;
            r.put("success", true);
            r.put("priceRuleId", rule.getPkValue());
            r.put("priceRuleEntryId", entry.getPkValue());
            r.put("priceSrc", "6");
            r.put("price", price);
            r.put("taxPrice", taxPrice);
            r.put("settlePrice", price);
            r.put("settleTaxPrice", taxPrice);
            r.put("taxRate", taxRate == null ? 0L : taxRate.getPkValue());
            r.put("settleCurrency", currency);
            r.put("priceCurrency", currency);
        }
        return results;
    }
}
