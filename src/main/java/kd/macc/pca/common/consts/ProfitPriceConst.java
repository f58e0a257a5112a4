/*
 * Keys used by profit price code: head, supply and demand profit centers, org and row org, head
 * and row dimension, entryentity, the bd_profitcentermapping entity id, and two upper-case keys.
 */
package kd.macc.pca.common.consts;

public class ProfitPriceConst {
    public static final String HEAD_PROFIT_CENTER = "headprofitcenter";
    public static final String SUPPLY_PROFIT_CENTER = "profitcenter";
    public static final String DEMAND_PROFIT_CENTER = "cprofitcenter";
    public static final String ORG = "org";
    public static final String ROW_ORG = "roworg";
    /**
     * The head dimension key is plain dimension, while the row key is rowdimension.
     */
    public static final String HEADDIMENSION = "dimension";
    public static final String ROWDIMENSION = "rowdimension";
    public static final String ENTRYENTITY = "entryentity";
    public static final String ENTITY_PROFITCENTERMAPPING = "bd_profitcentermapping";
    public static final String BILLFORMID_KEY = "BILLFORMID";
    public static final String ADJUST_PRIMARY_KEY = "ADJUST_PRIMARY_KEY";

}
