/*
 * String keys for the ism_settlepricedetail entity, naming the fields of one settle price detail
 * record: the source bill and its type, supply and demand sides with their bill and entry ids,
 * group number and sequence, the price rule and rule entry, the source price and cost amount, and
 * the settle currency, unit, prices and tax rate. Code that reads or writes these records passes
 * the keys to the entity's field accessors, so each value must equal the field name defined on the
 * entity.
 */
package kd.macc.pca.common.consts;

public class PcaSettlePriceDetailConst {

    public static final String DT = "ism_settlepricedetail";

    /**
     * SOURCE_ID and SOURCE_ENTRY_ID carry the same strings as SRCID and SRCENTRYID in the
     * log-entry and template-entry constant classes, so one field name serves all three.
     */
    public static final String SOURCE_ID = "srcid";

    public static final String SOURCE_ENTRY_ID = "srcentryid";

    public static final String SOURCE_NUM = "sourcenum";

    public static final String SOURCE_TYPE = "sourcetype";

    public static final String BOOK_DATE = "bookdate";

    public static final String GROUP_NUMBER = "groupnumber";

    public static final String GROUP_SEQUENCE = "groupseq";

    public static final String PRICE_TYPE = "pricetype";

    public static final String RESULT = "result";

    public static final String FAIL_REASON = "failreason";

    /**
     * A separate field from FAIL_REASON, paired with it only by the _tag suffix, so writing one
     * leaves the other unchanged.
     */
    public static final String FAIL_REASON_TAG = "failreason_tag";

    public static final String SUPPLY = "supply";
    public static final String DEMAND = "demand";


    public static final String SUPPLY_TYPE = "supplytype";

    public static final String SUPPLY_NUM = "supplynum";

    public static final String DEMAND_TYPE = "demandtype";

    public static final String DEMAND_NUM = "demandnum";

    public static final String SUPPLY_BILL_ID = "supplybillid";

    /**
     * The value is spelled supplierentryid, not supplyentryid, and the log-entry and
     * template-entry classes use the same spelling.
     */
    public static final String SUPPLIER_ENTRY_ID = "supplierentryid";

    public static final String DEMAND_BILL_ID = "demandbillid";

    public static final String DEMAND_ENTRY_ID = "demandentryid";

    public static final String PRICE_RULE = "pricerule";

    public static final String RULE_ENTRY_ID = "ruleentryid";

    public static final String SETTLE_PRICE_SOURCE = "settlepricesrc";


    public static final String ADDITIONAL_RATIO = "addnratio";

    public static final String ADDITIONAL_FIXED_PRICE = "addnfixedprice";



    public static final String CURRENCY = "currency";

    public static final String UNIT = "unit";

    public static final String PRICE = "price";

    public static final String TAX_AND_PRICE = "taxandprice";


    public static final String COST_AMOUNT = "costamount";

    public static final String PRICE_MODE = "pricemode";

    public static final String SETTLE_CURRENCY = "settlecurrency";

    public static final String EXCHANGE_RATE_DATE = "exratedate";

    public static final String SETTLE_UNIT = "settleunit";


    public static final String SETTLE_PRICE = "settleprice";

    public static final String SETTLE_TAX_PRICE = "settletaxprice";

    public static final String TAX_RATE = "taxrate";

    public static final String OPERATOR = "operator";

    public static final String OPERATE_DATE = "operatedate";

}
