/*
 * Collects the results of a profit confirmation batch and shows them on the form as three grids
 * and six count labels. afterCreateNewData merges the result arrays stored on the task log records
 * for the given batch id with any failure arrays passed as JSON strings in the form's custom
 * parameters. showExecuteInfo then clears the grids and orders each list by source number,
 * descending. It fills at most MAX_DISPLAY_ROWS rows per grid and sets the labels from the
 * distinct source numbers across all items, shown or not.
 */
package kd.macc.pca.formplugin.price.validate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProfitConfirmValidateEdit extends AbstractFormPlugin {
  private static final String BILL_ENTRY_KEY = "billdetail";
  private static final String ENTRY_ENTRY_KEY = "entrydetail";
  private static final String SUCCESS_ENTRY_KEY = "successdetail";
  /**
   * Limits only the rows created per grid, not the counts. For example, 2500 success items give
   * 1000 rows, while the labels still reflect the srcNo values of all 2500.
   */
  private static final int MAX_DISPLAY_ROWS = 1000;

  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
    Object batchIdObj = customParams.get("batchid");
    JSONArray allSuccessList = new JSONArray();
    JSONArray allBillFailList = new JSONArray();
    JSONArray allEntryFailList = new JSONArray();
    // With no batchid, only the failure lists from the custom parameters are shown, so the success
    // grid stays empty and the success labels read 0.
    if (batchIdObj != null) {
      // Going through String.valueOf accepts a batchid held either as a number or as text. A
      // non-numeric value throws NumberFormatException, and no grid is filled.
      long batchId = Long.parseLong(String.valueOf(batchIdObj));
      // Only the taskexecuteinfo_tag field is loaded for each log row. Each tag holds one JSON
      // object, and its three arrays are appended in the order the rows are returned.
      DynamicObject[] taskLogs = BusinessDataServiceHelper.load(
          "ism_tasklog", "taskexecuteinfo_tag",
          new QFilter("batchid", "=", batchId).toArray()
      );
      for (DynamicObject taskLog : taskLogs) {
        String executeInfoTag = taskLog.getString("taskexecuteinfo_tag");
        // Empty tags are skipped, and a missing array inside a tag is skipped too, so one
        // incomplete log does not block the arrays of other logs.
        if (!StringUtils.isEmpty(executeInfoTag)) {
          JSONObject resultDetail = JSONObject.parseObject(executeInfoTag);
          if (resultDetail != null) {
            JSONArray successArr = resultDetail.getJSONArray("confirmSuccessList");
            if (successArr != null) {
              allSuccessList.addAll(successArr);
            }
            JSONArray billFailArr = resultDetail.getJSONArray("confirmBillFailList");
            if (billFailArr != null) {
              allBillFailList.addAll(billFailArr);
            }
            JSONArray entryFailArr = resultDetail.getJSONArray("confirmEntryFailList");
            if (entryFailArr != null) {
              allEntryFailList.addAll(entryFailArr);
            }
          }
        }
      }
    }
    // Failures passed directly are appended after the log results without de-duplication. The same
    // item can therefore appear twice in a grid, although its srcNo is counted once.
    String billFailListStr = (String)customParams.get("confirmBillFailList");
    if (StringUtils.isNotEmpty(billFailListStr)) {
      JSONArray paramBillFail = JSONArray.parseArray(billFailListStr);
      if (paramBillFail != null)
        allBillFailList.addAll(paramBillFail);
    }
    String entryFailListStr = (String)customParams.get("confirmEntryFailList");
    if (StringUtils.isNotEmpty(entryFailListStr)) {
      JSONArray paramEntryFail = JSONArray.parseArray(entryFailListStr);
      if (paramEntryFail != null)
        allEntryFailList.addAll(paramEntryFail);
    }
    showExecuteInfo(allSuccessList, allBillFailList, allEntryFailList);
  }

  private void showExecuteInfo(JSONArray allSuccessList, JSONArray allBillFailList, JSONArray allEntryFailList) {
    IDataModel model = getModel();
    // The entries are emptied first so that rows created by batchCreateNewEntryRow start at index
    // 0, which lets setValue use the list index i as the row index.
    model.deleteEntryData(SUCCESS_ENTRY_KEY);
    model.deleteEntryData(BILL_ENTRY_KEY);
    model.deleteEntryData(ENTRY_ENTRY_KEY);
    Set<String> successSrcNos = new HashSet<>(16);
    if (!allSuccessList.isEmpty()) {
      // sort by source bill number, descending
      allSuccessList.sort((
            a, b) -> {
            String srcA = ((JSONObject)a).getString("srcNo");
            String srcB = ((JSONObject)b).getString("srcNo");
            // A null srcNo is compared as an empty string, which places such items last. The
            // comparison is plain String ordering, so "B9" is placed ahead of "B10".
            return (srcB != null ? srcB : "").compareTo(srcA != null ? srcA : "");
          });
      int successDisplaySize = Math.min(allSuccessList.size(), MAX_DISPLAY_ROWS);
      model.batchCreateNewEntryRow(SUCCESS_ENTRY_KEY, successDisplaySize);
      for (int i = 0; i < successDisplaySize; i++) {
        JSONObject item = allSuccessList.getJSONObject(i);
        String srcNo = item.getString("srcNo");
        model.setValue("successno", srcNo, i);
        // Every success row gets the same status value "1".
        model.setValue("status", "1", i);
        // Items without a srcNo are still shown but are left out of every count.
        if (srcNo != null) {
          successSrcNos.add(srcNo);
        }
      }
      // rows beyond the display limit still count towards the totals
      for (int i = successDisplaySize; i < allSuccessList.size(); i++) {
        String srcNo = allSuccessList.getJSONObject(i).getString("srcNo");
        if (srcNo != null)
          successSrcNos.add(srcNo);
      }
    }
    Set<String> billFailSrcNos = new HashSet<>(16);
    if (!allBillFailList.isEmpty()) {
      allBillFailList.sort((
            a, b) -> {
            String srcA = ((JSONObject)a).getString("srcNo");
            String srcB = ((JSONObject)b).getString("srcNo");
            return (srcB != null ? srcB : "").compareTo(srcA != null ? srcA : "");
          });
      int billFailDisplaySize = Math.min(allBillFailList.size(), MAX_DISPLAY_ROWS);
      // The bill-level failures follow the same sort, cap and count steps as the success list,
      // writing the source number and failure cause.
      model.batchCreateNewEntryRow(BILL_ENTRY_KEY, billFailDisplaySize);
      for (int i = 0; i < billFailDisplaySize; i++) {
        JSONObject item = allBillFailList.getJSONObject(i);
        String srcNo = item.getString("srcNo");
        model.setValue("billsrcno", srcNo, i);
        model.setValue("billfailcause", item.getString("failCause"), i);
        // The cause is written both to the field and to its _tag companion.
        model.setValue("billfailcause_tag", item.getString("failCause"), i);
        if (srcNo != null) {
          billFailSrcNos.add(srcNo);
        }
      }
      for (int i = billFailDisplaySize; i < allBillFailList.size(); i++) {
        String srcNo = allBillFailList.getJSONObject(i).getString("srcNo");
        if (srcNo != null)
          billFailSrcNos.add(srcNo);
      }
    }
    Set<String> entryFailSrcNos = new HashSet<>(16);
    if (!allEntryFailList.isEmpty()) {
      allEntryFailList.sort((
            a, b) -> {
            String srcA = ((JSONObject)a).getString("srcNo");
            String srcB = ((JSONObject)b).getString("srcNo");
            return (srcB != null ? srcB : "").compareTo(srcA != null ? srcA : "");
          });
      int entryFailDisplaySize = Math.min(allEntryFailList.size(), MAX_DISPLAY_ROWS);
      // Entry-level failures additionally carry the row number, which is also written to both a
      // field and its _tag companion.
      model.batchCreateNewEntryRow(ENTRY_ENTRY_KEY, entryFailDisplaySize);
      for (int i = 0; i < entryFailDisplaySize; i++) {
        JSONObject item = allEntryFailList.getJSONObject(i);
        String srcNo = item.getString("srcNo");
        model.setValue("entrysrcno", srcNo, i);
        model.setValue("entryrowno", item.getString("rowNo"), i);
        model.setValue("entryrowno_tag", item.getString("rowNo"), i);
        model.setValue("entryfailcause", item.getString("failCause"), i);
        model.setValue("entryfailcause_tag", item.getString("failCause"), i);
        if (srcNo != null) {
          entryFailSrcNos.add(srcNo);
        }
      }
      for (int i = entryFailDisplaySize; i < allEntryFailList.size(); i++) {
        String srcNo = allEntryFailList.getJSONObject(i).getString("srcNo");
        if (srcNo != null)
          entryFailSrcNos.add(srcNo);
      }
    }
    // A bill that failed at both bill and entry level is counted once here but once in each of
    // billfailnum and entryfailnum. For example, bill A in both lists and bill B only in the bill
    // list give billfail 2, entryfail 1 and fail 2.
    Set<String> allFailSrcNos = new HashSet<>(16);
    allFailSrcNos.addAll(billFailSrcNos);
    allFailSrcNos.addAll(entryFailSrcNos);
    // The total is the union of success and failure source numbers. A bill that appears in both
    // the success and a failure list is counted once, so the total can be less than success plus
    // fail.
    Set<String> allSrcNos = new HashSet<>(16);
    allSrcNos.addAll(successSrcNos);
    allSrcNos.addAll(allFailSrcNos);
    ((Label)getView().getControl("totallabel")).setText(String.valueOf(allSrcNos.size()));
    ((Label)getView().getControl("successlabel")).setText(String.valueOf(successSrcNos.size()));
    ((Label)getView().getControl("faillabel")).setText(String.valueOf(allFailSrcNos.size()));
    ((Label)getView().getControl("billsuccessnum")).setText(String.valueOf(successSrcNos.size()));
    ((Label)getView().getControl("billfailnum")).setText(String.valueOf(billFailSrcNos.size()));
    ((Label)getView().getControl("entryfailnum")).setText(String.valueOf(entryFailSrcNos.size()));
  }
}
