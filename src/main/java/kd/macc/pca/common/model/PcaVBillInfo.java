/*
 * Mutable public-field record of one bill entry. seq starts at 0 until PcaCoupleInfo copies the
 * row's entryseq into it.
 */
package kd.macc.pca.common.model;

// 单据
public class PcaVBillInfo {

    public long billId;
    public long entryId;
    public String billType;
    public String billNo;
    public int seq;

    public PcaVBillInfo(long billId, long entryId, String billType, String billNo) {
        this.billId = billId;
        this.entryId = entryId;
        this.billType = billType;
        this.billNo = billNo;
        this.seq = 0;
    }
}
