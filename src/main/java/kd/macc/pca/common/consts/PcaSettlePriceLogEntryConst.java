/*
 * Field keys for entryentity rows of the settle price log. Most values repeat those in
 * PcaSettlePriceDetailConst under unjoined constant names. The entry adds material, materialname,
 * auxpty and settlepricelist. It has no key for group number, group sequence, price type or rule
 * entry id.
 */
package kd.macc.pca.common.consts;

public class PcaSettlePriceLogEntryConst {

	/**
	 * entryentity is also the entry key in the template-entry, profit price and price rule
	 * constant classes, so this string alone does not tell which entity's rows are meant.
	 */
	public static final String DT = "entryentity";
	public static final String SOURCETYPE = "sourcetype";
	public static final String SOURCENUM = "sourcenum";
	public static final String BOOKDATE = "bookdate";
	public static final String PRICEMODE = "pricemode";

	public static final String RESULT = "result";
	public static final String FAILREASON = "failreason";
	public static final String FAILREASON_TAG = "failreason_tag";
	public static final String SUPPLY = "supply";
	public static final String DEMAND = "demand";
	public static final String SUPPLYTYPE = "supplytype";
	public static final String SUPPLYNUM = "supplynum";
	public static final String DEMANDTYPE = "demandtype";
	public static final String DEMANDNUM = "demandnum";
	
	public static final String MATERIAL = "material";
	public static final String MATERIALNAME = "materialname";
	public static final String AUXPTY = "auxpty";
	public static final String PRICERULE = "pricerule";
	public static final String SETTLEPRICESRC = "settlepricesrc";
    public static final String ADDNRATIO = "addnratio";
    public static final String ADDNFIXEDPRICE = "addnfixedprice";
	/**
	 * No constant in PcaSettlePriceDetailConst has this value, so a detail record offers no field
	 * under this key.
	 */
	public static final String SETTLEPRICELIST = "settlepricelist";
	public static final String CURRENCY = "currency";
	public static final String UNIT = "unit";
	public static final String PRICE = "price";
	public static final String TAXANDPRICE = "taxandprice";
	public static final String COSTAMOUNT = "costamount";
	public static final String SETTLECURRENCY = "settlecurrency";
	public static final String EXRATEDATE = "exratedate";
	public static final String SETTLEUNIT = "settleunit";
	public static final String SETTLEPRICE = "settleprice";
	public static final String SETTLETAXPRICE = "settletaxprice";
	public static final String TAXRATE = "taxrate";
	public static final String SRCID = "srcid";
	public static final String SRCENTRYID = "srcentryid";
	public static final String SUPPLYBILLID = "supplybillid";
	public static final String SUPPLIERENTRYID = "supplierentryid";
	public static final String DEMANDBILLID = "demandbillid";
	public static final String DEMANDENTRYID = "demandentryid";
	public static final String OPERATOR = "operator";
	public static final String OPERATEDATE = "operatedate";
}
