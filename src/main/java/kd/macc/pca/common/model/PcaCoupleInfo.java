/*
 * Pairs one settle price row with the supply and demand bill entries it links and with its
 * repricing result. addSupply and addDemand skip bill id 0 and any entry id already present on
 * that side. When the row object is present, they stamp each new entry with the row's entryseq.
 * getAllBills returns a new list with supply entries first, then demand entries.
 */
package kd.macc.pca.common.model;

import java.util.ArrayList;
import java.util.List;

// 单据或行 结算业务单据信息
public class PcaCoupleInfo {

    private RePriceResult rePriceResult;

    private PcaSettlePriceRowInfo rowInfo;

    /**
     * Both lists are public, so callers can read and change them directly; the duplicate check
     * applies only inside addSupply and addDemand.
     */
    public final List<PcaVBillInfo> supplyBills;
    public final List<PcaVBillInfo> demandBills;

    public PcaCoupleInfo(PcaSettlePriceRowInfo rowInfo) {
        this.supplyBills = new ArrayList<>(2);
        this.demandBills = new ArrayList<>(2);
        this.rowInfo = rowInfo;
    }

    public PcaSettlePriceRowInfo getRowInfo() {
        return rowInfo;
    }

    public void addSupply(long billId, long entryId, String billType, String billNo) {
        // Duplicates are judged by entry id within one side only, so the same entry can appear
        // once as supply and once as demand.
        if (billId != 0L && !containsEntryId(supplyBills, entryId)) {
            PcaVBillInfo info = new PcaVBillInfo(billId, entryId, billType, billNo);
            if (this.rowInfo != null && this.rowInfo.getRow() != null) {
                // Without a row, seq keeps the value 0 set by the constructor.
                info.seq = this.rowInfo.getRow().getInt("entryseq");
            }
            this.supplyBills.add(info);
        }
    }

    public void addDemand(long billId, long entryId, String billType, String billNo) {
        if (billId != 0L && !containsEntryId(demandBills, entryId)) {
            PcaVBillInfo info = new PcaVBillInfo(billId, entryId, billType, billNo);
            if (this.rowInfo != null && this.rowInfo.getRow() != null) {
                info.seq = this.rowInfo.getRow().getInt("entryseq");
            }
            this.demandBills.add(info);
        }
    }

    public RePriceResult getPriceResult() {
        return rePriceResult;
    }

    public void setPriceResult(RePriceResult rePriceResult) {
        this.rePriceResult = rePriceResult;
    }

    private boolean containsEntryId(List<PcaVBillInfo> list, long entryId) {
        for (PcaVBillInfo info : list) {
            if (info.entryId == entryId) return true;
        }
        return false;
    }

    /**
     * 获取所有单据信息（包含供货单和需求单）
     *
     * @return 所有单据信息列表
     */
    public List<PcaVBillInfo> getAllBills() {
        List<PcaVBillInfo> all = new ArrayList<>(supplyBills.size() + demandBills.size());
        all.addAll(supplyBills);
        all.addAll(demandBills);
        return all;
    }

}
