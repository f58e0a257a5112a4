/*
 * Keys for the pca_profitsettleprice entity: balance and opposite org, supprofit_q and
 * demprofit_q, billtypebiz, start and end of a date range, price source, bill number with its tag,
 * and an only-empty-settle-price flag.
 */
package kd.macc.pca.common.consts;

public class PcaSettlePriceTplConst {
	
	public static final String DT = "pca_profitsettleprice";
	public static final String BALANCEORG_Q = "balanceorg_q";
	public static final String OPPOSITEORG_Q = "oppositeorg_q";
	public static final String SUPPROFIT_Q = "supprofit_q";
	public static final String DEMPROFIT_Q = "demprofit_q";
	public static final String BILLTYPEBIZ = "billtypebiz";
	public static final String DATERANGE_STARTDATE = "daterange_startdate";
	public static final String DATERANGE_ENDDATE = "daterange_enddate";
	public static final String PRICESRC_Q = "pricesrc_q";
	public static final String BILLNO = "billno";
	public static final String BILLNO_TAG = "billno_tag";
	public static final String ONLYEMPTYSETTLEPRICE = "onlyemptysettleprice";
}
