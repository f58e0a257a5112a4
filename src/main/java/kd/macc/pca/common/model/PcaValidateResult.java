/*
 * Collects the outcome of validating settle price rows: passed and failed couples, plus bill-level
 * and entry-level failure records. Failure records are string maps keyed srcNo, failCause and
 * opAdvice, and entry records also carry rowNo. hasErrors checks only the failed couples, while
 * getFailCount counts distinct business numbers across both failure lists. The getters return the
 * lists themselves, so callers fill passedRows and failedRows through them.
 */
package kd.macc.pca.common.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PcaValidateResult {
    private final List<PcaCoupleInfo> passedRows = new ArrayList<>();
    private final List<PcaCoupleInfo> failedRows = new ArrayList<>();
    private final List<Map<String, String>> billFailList = new ArrayList<>();
    private final List<Map<String, String>> entryFailList = new ArrayList<>();
    /**
     * The only list field that can be replaced; the setter stores the caller's list itself.
     */
    private List<PcaCoupleInfo> rowCoupleMap = new ArrayList<>();

    public List<PcaCoupleInfo> getPassedRows() {
        return passedRows;
    }

    public List<PcaCoupleInfo> getFailedRows() {
        return failedRows;
    }

    public boolean hasErrors() {
        // Depends only on failedRows. Records in the two failure lists do not make this true.
        return !failedRows.isEmpty();
    }

    public List<Map<String, String>> getBillFailList() {
        return billFailList;
    }

    public List<Map<String, String>> getEntryFailList() {
        return entryFailList;
    }

    public List<PcaCoupleInfo> getRowCoupleMap() {
        return rowCoupleMap;
    }

    public void setRowCoupleMap(List<PcaCoupleInfo> rowCoupleMap) {
        this.rowCoupleMap = rowCoupleMap;
    }

    // 统计失败数（单据和行失败记录按业务单号去重统计）
    public int getFailCount() {
        // Example: bill failures for A and B plus two entry failures for A give a count of 2.
        Set<String> failSrcNos = new HashSet<>(billFailList.size() + entryFailList.size());
        // 从单据级别失败列表中收集业务单号
        for (Map<String, String> item : billFailList) {
            String srcNo = item.get("srcNo");
            // Records with a null srcNo are left out of the count.
            if (srcNo != null) {
                failSrcNos.add(srcNo);
            }
        }
        // 从行级别失败列表中收集业务单号
        for (Map<String, String> item : entryFailList) {
            String srcNo = item.get("srcNo");
            if (srcNo != null) {
                failSrcNos.add(srcNo);
            }
        }
        return failSrcNos.size();
    }

    // 辅助方法：构建失败记录
    public void addBillFail(String srcNo, String failCause, String opAdvice) {
        // A null srcNo is stored as given but is later ignored by getFailCount.
        Map<String, String> item = new HashMap<>(4);
        item.put("srcNo", srcNo);
        item.put("failCause", failCause);
        item.put("opAdvice", opAdvice);
        this.billFailList.add(item);
    }

    public void addEntryFail(String srcNo, String rowNo, String failCause, String opAdvice) {
        Map<String, String> item = new HashMap<>(4);
        item.put("srcNo", srcNo);
        item.put("rowNo", rowNo);
        item.put("failCause", failCause);
        item.put("opAdvice", opAdvice);
        this.entryFailList.add(item);
    }
}
