/*
 * Carries the outcome of pricing one settlement row: the rule and source that produced it, whether
 * it succeeded and why not, the unconverted price in pricing currency and unit, the settlement
 * price with and without tax, markup values, and the bills it applies to. The manual pricing path
 * fills one instance per row in memory. The confirm executor serializes these instances to JSON
 * for the task log, or rebuilds them from a row's priceinfo_tag JSON, and turns the settle fields
 * into the price data sent for cost update.
 */
package kd.macc.pca.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RePriceResult implements Serializable {

    /**
     * Both price-list collectors in the confirm executor drop a result whose id is 0, so such a
     * result never reaches the task log parameters.
     */
    private long priceDetailId;
    /**
     * Forwarded unchanged as "settlepricesrc" in both the supply and the demand price maps built
     * for cost update.
     */
    private String priceSrc;
    private long priceRuleId;
    private long priceRuleEntryId;
    private String priceMode;
    /**
     * Primitive, so it reads false until set, including after JSON parsing of a snapshot that
     * lacks the field.
     */
    private boolean success;
    private String failReason;
    private long taxRate;
    /**
     * Together with settleUnit, settlePrice and settleTaxPrice, sent to cost update under the keys
     * currency, unit, addPrice and addtaxandprice.
     */
    private long settleCurrencyId;
    private Date exrateDate;
    private long settleUnit;

    private BigDecimal settlePrice;
    private BigDecimal settleTaxPrice;

    /** 计价币别 */
    private long priceCurrency;
    /** 计价单位 */
    private long priceUnit;
    /** 未转换的不含税价 */
    private BigDecimal price;
    /** 未转换的含税价 */
    private BigDecimal taxPrice;

    // 上浮比例
    private BigDecimal addnRatio;
    private BigDecimal addnFixedPrice;

    /**
     * The manual pricing path sets this to the current request user's id.
     */
    private long operatorId;
    /**
     * Non-empty values from all results of a batch are deduplicated into the task log description.
     */
    private String sourceNum;

    /** 源单据信息 */
    private BillInfo srcBill;
    /**
     * Initialised empty so the manual pricing path can add to the list returned by the getter
     * without a null check. That path adds only entries whose bill id and entry id are both
     * nonzero.
     */
    private List<BillInfo> supBills = new ArrayList<>();
    private List<BillInfo> demBills = new ArrayList<>();

    /**
     * The public no-arg constructor and the setter pairs are what JSONObject.parseObject uses to
     * rebuild a result from the priceinfo_tag snapshot.
     */
    public RePriceResult() {
    }

    /**
     * 单据信息
     */
    public static class BillInfo implements Serializable {
        /**
         * Identifies one bill entry by bill id, entry id and bill type. The srcBill built by
         * manual pricing may carry zero ids or a null type, because that path copies the row's
         * source fields without filtering.
         */
        private long billId;
        private long entryId;
        private String billType;

        /**
         * Needed so the JSON parser can rebuild nested BillInfo elements of srcBill, supBills and
         * demBills.
         */
        public BillInfo() {
        }

        public BillInfo(long billId, long entryId) {
            this.billId = billId;
            this.entryId = entryId;
        }

        public BillInfo(long billId, long entryId, String billType) {
            this.billId = billId;
            this.entryId = entryId;
            this.billType = billType;
        }

        public long getBillId() { return billId; }
        public void setBillId(long billId) { this.billId = billId; }
        public long getEntryId() { return entryId; }
        public void setEntryId(long entryId) { this.entryId = entryId; }
        public String getBillType() { return billType; }
        public void setBillType(String billType) { this.billType = billType; }
    }

    public RePriceResult(long priceDetailId) {
        this.priceDetailId = priceDetailId;
    }

    public BigDecimal getAddnRatio() {
        return addnRatio;
    }

    public void setAddnRatio(BigDecimal addnRatio) {
        this.addnRatio = addnRatio;
    }

    public BigDecimal getAddnFixedPrice() {
        return addnFixedPrice;
    }

    public void setAddnFixedPrice(BigDecimal addnFixedPrice) {
        this.addnFixedPrice = addnFixedPrice;
    }

    public long getPriceDetailId() {
        return priceDetailId;
    }

    public void setPriceDetailId(long priceDetailId) {
        this.priceDetailId = priceDetailId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public long getSettleCurrencyId() {
        return settleCurrencyId;
    }

    public void setSettleCurrencyId(long settleCurrencyId) {
        this.settleCurrencyId = settleCurrencyId;
    }

    public BigDecimal getSettlePrice() {
        return settlePrice;
    }

    public void setSettlePrice(BigDecimal settlePrice) {
        this.settlePrice = settlePrice;
    }

    public BigDecimal getSettleTaxPrice() {
        return settleTaxPrice;
    }

    public void setSettleTaxPrice(BigDecimal settleTaxPrice) {
        this.settleTaxPrice = settleTaxPrice;
    }

    public String getPriceSrc() {
        return priceSrc;
    }

    public void setPriceSrc(String priceSrc) {
        this.priceSrc = priceSrc;
    }

    public long getPriceRuleId() {
        return priceRuleId;
    }

    public void setPriceRuleId(long priceRuleId) {
        this.priceRuleId = priceRuleId;
    }

    public long getPriceRuleEntryId() {
        return priceRuleEntryId;
    }

    public void setPriceRuleEntryId(long priceRuleEntryId) {
        this.priceRuleEntryId = priceRuleEntryId;
    }

    public String getPriceMode() {
        return priceMode;
    }

    public void setPriceMode(String priceMode) {
        this.priceMode = priceMode;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public Date getExrateDate() {
        return exrateDate;
    }

    public void setExrateDate(Date exrateDate) {
        this.exrateDate = exrateDate;
    }

    public long getPriceCurrency() {
        return priceCurrency;
    }

    public void setPriceCurrency(long priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    public long getPriceUnit() {
        return priceUnit;
    }

    public void setPriceUnit(long priceUnit) {
        this.priceUnit = priceUnit;
    }

    public long getSettleUnit() {
        return settleUnit;
    }

    public void setSettleUnit(long settleUnit) {
        this.settleUnit = settleUnit;
    }

    public long getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(long taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public void setTaxPrice(BigDecimal taxPrice) {
        this.taxPrice = taxPrice;
    }

    public String getSourceNum() {
        return sourceNum;
    }

    public void setSourceNum(String sourceNum) {
        this.sourceNum = sourceNum;
    }

    public BillInfo getSrcBill() {
        return srcBill;
    }

    public void setSrcBill(BillInfo srcBill) {
        this.srcBill = srcBill;
    }

    /**
     * Returns the field itself rather than a copy, so additions made by the caller change this
     * result.
     */
    public List<BillInfo> getSupBills() {
        return supBills;
    }

    public void setSupBills(List<BillInfo> supBills) {
        this.supBills = supBills;
    }

    public List<BillInfo> getDemBills() {
        return demBills;
    }

    public void setDemBills(List<BillInfo> demBills) {
        this.demBills = demBills;
    }

    public long getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(long operatorId) {
        this.operatorId = operatorId;
    }

}
