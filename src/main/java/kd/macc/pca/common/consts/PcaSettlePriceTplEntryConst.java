/*
 * Field keys for entryentity rows holding settle price data. They reuse the source, supply,
 * demand, currency, unit and price strings of the detail and log classes. They add biztime, qty,
 * istax, price info with its tag, the group number and sequence, pricelog and entryseq. They also
 * add _old partners for several price fields.
 */
package kd.macc.pca.common.consts;

public class PcaSettlePriceTplEntryConst {
	
	/**
	 * Same string as StringConst.ID.
	 */
	public static final String ID = "id";
	public static final String DT = "entryentity";
	public static final String SOURCENUM = "sourcenum";
	public static final String SOURCETYPE = "sourcetype";
	public static final String SRCID = "srcid";
	public static final String SRCENTRYID = "srcentryid";	
	public static final String BIZTIME = "biztime";
	public static final String SUPPLY = "supply";
	public static final String DEMAND = "demand";
	public static final String SUPPLYTYPE = "supplytype";
	public static final String DEMANDTYPE = "demandtype";
	public static final String SUPPLYNUM = "supplynum";
	public static final String DEMANDNUM = "demandnum";
	public static final String SUPPLYBILLID = "supplybillid";
	public static final String SUPPLIERENTRYID = "supplierentryid";
	public static final String DEMANDBILLID = "demandbillid";
	public static final String DEMANDENTRYID = "demandentryid";
	public static final String EXRATEDATE = "exratedate";
	public static final String ISTAX = "istax";
	public static final String AUXPTY = "auxpty";
	public static final String UNIT = "unit";
	public static final String QTY = "qty";
	public static final String TAXRATE = "taxrate";
	/**
	 * Each _old key is a distinct field from its unsuffixed partner (settleprice, settletaxprice,
	 * settlepricesrc, pricerule), so writing one leaves the other unchanged.
	 */
	public static final String SETTLEPRICE_OLD = "settleprice_old";
	public static final String SETTLECURRENCY = "settlecurrency";
	public static final String MATERIAL = "material";
	public static final String SETTLEPRICE  = "settleprice"; 
	public static final String SETTLETAXPRICE_OLD = "settletaxprice_old";
	public static final String SETTLETAXPRICE  = "settletaxprice"; 
	public static final String PRICEMODE = "pricemode";
	public static final String SETTLEPRICESRC = "settlepricesrc";
	public static final String SETTLEPRICESRC_OLD = "settlepricesrc_old";
	public static final String RESULT = "result";
	public static final String PRICEINFO = "priceinfo";
	public static final String PRICEINFO_TAG = "priceinfo_tag";
	public static final String PRICERULE = "pricerule";
	public static final String PRICERULE_OLD = "pricerule_old";
	/**
	 * groupnumber and groupseq equal GROUP_NUMBER and GROUP_SEQUENCE in PcaSettlePriceDetailConst.
	 * The log entry constants have neither.
	 */
	public static final String GROUPNUMBER = "groupnumber";
	public static final String GROUPSEQ = "groupseq";
	public static final String PRICELOG = "pricelog";
	public static final String ENTRYSEQ = "entryseq";
	
	
	
}
