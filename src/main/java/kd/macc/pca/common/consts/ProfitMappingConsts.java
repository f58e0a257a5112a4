/*
 * Keys for the pca_profitmapping entity: number, bill, bill filter string with its tag, and supply
 * and demand profit center fields, each with its own key field.
 */
package kd.macc.pca.common.consts;

public class ProfitMappingConsts {

    private ProfitMappingConsts() {
    }

    public static final String DT = "pca_profitmapping";

    public static final String NUMBER = "number";
    public static final String BILL = "bill";
    @Deprecated
    public static final String BILLFILTER_STR = "billfilterstr";
    public static final String BILLFILTER_STR_TAG = "billfilterstr_tag";
    public static final String SUPPLY_PROFIT_CENTER = "profitcenter";
    public static final String SUPPLY_PROFIT_CENTER_KEY = "profitcenterkey";
    /**
     * The demand field here is cpprofitcenter, whereas ProfitPriceConst and ProfitRuleConsts use
     * cprofitcenter.
     */
    public static final String DEMAND_PROFIT_CENTER = "cpprofitcenter";
    public static final String DEMAND_PROFIT_CENTER_KEY = "cpprofitcenterkey";


}
