/*
 * Keys for the pca_profitpricelog entity: billtypebiz, the bill number field and its tag, and
 * material_q.
 */
package kd.macc.pca.common.consts;

public class PcaSettlePriceLogTplConst {
	
	public static final String DT = "pca_profitpricelog";
	public static final String BILLTYPEBIZ = "billtypebiz";
	public static final String BILLNO = "billno";
	public static final String BILLNO_TAG = "billno_tag";
	public static final String MATERIAL_Q = "material_q";

}
