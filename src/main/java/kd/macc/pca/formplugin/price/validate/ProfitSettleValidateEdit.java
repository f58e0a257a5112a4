/*
 * Fills the validation-failure form when it opens, using custom parameters from the caller: total
 * and fail counts and two JSON lists of failure maps. The labels show total, fail and success
 * counts, where success is total minus fail. Each list is sorted by source number in descending
 * order, and its distinct source numbers are counted into a label. At most 1000 items of each list
 * are written into the bill-level or entry-level grid.
 */
package kd.macc.pca.formplugin.price.validate;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 利润中心结算-写入失败校验单据
 */
public class ProfitSettleValidateEdit extends AbstractFormPlugin {

    /**
     * Grid of bill-level failures, with fields billsrcno, billfailcause and billopadvice.
     */
    private static final String BILL_ENTRY_KEY = "billdetail";
    /**
     * Grid of entry-level failures, which also carries the row number of each failure.
     */
    private static final String ENTRY_ENTRY_KEY = "entrydetail";
    // 单据写入最大行数
    private static final int MAX_DISPLAY_ROWS = 1000;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取传入的数据
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing parameter counts as 0.
        int totalCount = customParams.get("totalCount") != null ? (int) customParams.get("totalCount") : 0;
        int failCount = customParams.get("failCount") != null ? (int) customParams.get("failCount") : 0;
        // For example, total 10 and fail 3 show 7 as the success count in two labels.
        int successCount = totalCount - failCount;

        IDataModel model = this.getModel();
        // Clears both grids before the batch row creation, so the rows written below start at
        // index 0.
        model.deleteEntryData(BILL_ENTRY_KEY);
        model.deleteEntryData(ENTRY_ENTRY_KEY);
        // 设置顶部 Label 的文本
        ((Label) this.getView().getControl("totallabel")).setText(String.valueOf(totalCount));
        ((Label) this.getView().getControl("successlabel")).setText(String.valueOf(successCount));
        ((Label) this.getView().getControl("faillabel")).setText(String.valueOf(failCount));
        ((Label) this.getView().getControl("billsuccessnum")).setText(String.valueOf(successCount));

        // 4. 单据写入（从前端传入数据）
        String billFailListStr = (String) customParams.get("billFailList");
        // A missing parameter leaves the grid empty and the fail label at "0".
        List<Map<String, String>> billFailList = billFailListStr != null
                ? (List<Map<String, String>>) SerializationUtils.fromJsonString(billFailListStr, List.class)
                : null;
        if (billFailList != null && !billFailList.isEmpty()) {
            // Descending order by source number. A null srcNo compares as an empty string, so it
            // sorts last.
            billFailList.sort((a, b) -> {
                String srcA = a.get("srcNo") != null ? a.get("srcNo") : "";
                String srcB = b.get("srcNo") != null ? b.get("srcNo") : "";
                return srcB.compareTo(srcA);
            });
            // Counts distinct source numbers over the whole list, not only the rows shown. For
            // example, 1500 items across 40 source numbers show 40, while only 1000 rows appear.
            Set<String> billFailSrcNos = new HashSet<>(16);
            for (Map<String, String> item : billFailList) {
                billFailSrcNos.add(item.get("srcNo"));
            }
            ((Label) this.getView().getControl("billfailnum")).setText(String.valueOf(billFailSrcNos.size()));
            // 限制显示行数，避免页面渲染过慢
            int billDisplaySize = Math.min(billFailList.size(), MAX_DISPLAY_ROWS);
            // 批量创建行
            model.batchCreateNewEntryRow(BILL_ENTRY_KEY, billDisplaySize);

            // 批量写入数据
            for (int i = 0; i < billDisplaySize; i++) {
                // Grid row i takes list item i, so the displayed rows keep the sorted order.
                Map<String, String> item = billFailList.get(i);
                model.setValue("billsrcno", item.get("srcNo"), i);
                model.setValue("billfailcause", item.get("failCause"), i);
                // The same text also goes into the tag field.
                model.setValue("billfailcause_tag", item.get("failCause"), i);
                model.setValue("billopadvice", item.get("opAdvice"), i);
            }
        } else {
            ((Label) this.getView().getControl("billfailnum")).setText("0");
        }

        // 6. 单据明细写入
        String entryFailListStr = (String) customParams.get("entryFailList");
        List<Map<String, String>> entryFailList = entryFailListStr != null
                ? (List<Map<String, String>>) SerializationUtils.fromJsonString(entryFailListStr, List.class)
                : null;
        if (entryFailList != null && !entryFailList.isEmpty()) {
            // Same descending order as the bill list, with a null srcNo sorted last.
            entryFailList.sort((a, b) -> {
                String srcA = a.get("srcNo") != null ? a.get("srcNo") : "";
                String srcB = b.get("srcNo") != null ? b.get("srcNo") : "";
                return srcB.compareTo(srcA);
            });
            // Counts distinct source numbers, not failing rows; one source number with five
            // failing rows counts as 1.
            Set<String> entryFailSrcNos = new HashSet<>(16);
            for (Map<String, String> item : entryFailList) {
                entryFailSrcNos.add(item.get("srcNo"));
            }
            ((Label) this.getView().getControl("entryfailnum")).setText(String.valueOf(entryFailSrcNos.size()));
            // 限制显示行数，避免页面渲染过慢
            int entryDisplaySize = Math.min(entryFailList.size(), MAX_DISPLAY_ROWS);
            // 批量创建行
            model.batchCreateNewEntryRow(ENTRY_ENTRY_KEY, entryDisplaySize);

            // 批量写入数据
            for (int i = 0; i < entryDisplaySize; i++) {
                Map<String, String> item = entryFailList.get(i);
                model.setValue("entrysrcno", item.get("srcNo"), i);
                model.setValue("entryrowno", item.get("rowNo"), i);
                // The row number also goes into its tag field, and the cause likewise on the next
                // lines.
                model.setValue("entryrowno_tag", item.get("rowNo"), i);
                model.setValue("entryfailcause", item.get("failCause"), i);
                model.setValue("entryfailcause_tag", item.get("failCause"), i);
                model.setValue("entryopadvice", item.get("opAdvice"), i);
            }
        } else {
            ((Label) this.getView().getControl("entryfailnum")).setText("0");
        }


    }


}
