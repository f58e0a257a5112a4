/*
 * Keys for price rule entry fields, plugin fields and the source code values compared against
 * them.
 */
package kd.macc.pca.common.consts;

public class ProfitRuleConsts {

    public static final String ENTRY_ENTITY = "entryentity";
    public static final String SETTLESOURCE = "settlesource";
    public static final String TAXSOURCE = "taxsource";
    public static final String CUR_SRC = "currencysrc";
    public static final String CUSTOMPRICEPLUGIN = "custompriceplugin";
    public static final String CUSTOM_TAX_PLUGIN = "customtaxplugin";

    public static final String PRICE = "price";
    public static final String TAXRATE = "taxrate";
    public static final String SUPPLY_PROFIT_CENTER = "profitcenter";
    public static final String DEMAND_PROFIT_CENTER = "cprofitcenter";


	public static final String PRICE_PLUGIN_CUSTOM = "5";
	/**
	 * PRICE_SPECIFY, CUR_SPECIFY and TAX_SPECIFY all equal "6", so a stored 6 does not tell which
	 * one it matches. The check has to be made against the field the value was read from.
	 */
	public static final String PRICE_SPECIFY = "6";
	public static final String CUR_SPECIFY = "6";
	public static final String TAX_SPECIFY = "6";
}
