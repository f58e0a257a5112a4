// Stand-in of another module's cost update service: checks bills against the store and writes prices to
// cal_costrecord rows in background work, then reports the bills it could not update to the task's completion.
package kd.fi.mservice.cal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.macc.pca.common.helper.SettleTaskLogHelper;
import standin.Screen;
import standin.Store;
import standin.Values;

public class CostRecordCostUpdateServiceHelper {
    /**
     * Bills missing or not audited (status other than "C") fail at bill level; entry ids that no
     * requested bill of their type holds fail at entry level.
     */
    public String checkProfitCostReUpdateValidate(Map<String, Map<String, Set<Long>>> checkData) {
        Map<String, JSONObject> failures = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Set<Long>>> type : checkData.entrySet()) {
            Set<Long> held = new HashSet<>();
            for (Long billId : type.getValue().getOrDefault("billid", new HashSet<>())) {
                DynamicObject bill = Store.resolve(type.getKey(), billId);
                if (bill == null) {
                    fail(failures, "BILL_NOT_EXIST", "单据不存在", "请检查单据是否已删除。", "billIds", billId);
                    continue;
                }
                if (!"C".equals(bill.getString("billstatus"))) {
                    fail(failures, "BILL_NOT_AUDIT", "单据未审核", "请审核单据后再操作。", "billIds", billId);
                }
                for (IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
                    if (p instanceof EntryProp) {
                        for (DynamicObject row : (DynamicObjectCollection) bill.get(p.getName())) {
                            held.add(row.getLong("id"));
                        }
                    }
                }
            }
            for (Long entryId : type.getValue().getOrDefault("entryids", new HashSet<>())) {
                if (!held.contains(entryId)) {
                    fail(failures, "ENTRY_NOT_EXIST", "单据行不存在", "请检查单据行是否已删除。", "entryIds", entryId);
                }
            }
        }
        JSONObject data = new JSONObject();
        data.put("checkResults", new ArrayList<>(failures.values()));
        JSONObject response = new JSONObject();
        response.put("code", 200);
        response.put("data", data);
        return response.toJSONString();
    }

    private static void fail(Map<String, JSONObject> failures, String code, String message, String suggestion, String idsKey, Long id) {
        JSONObject item = failures.computeIfAbsent(code, k -> {
            JSONObject o = new JSONObject();
            o.put("status", "FAIL");
            o.put("errorCode", code);
            o.put("errorMessage", message);
            o.put("suggestion", suggestion);
            o.put(idsKey, new ArrayList<Long>());
            return o;
        });
        @SuppressWarnings("unchecked")
        List<Long> ids = (List<Long>) item.get(idsKey);
        ids.add(id);
    }

    /**
     * Queues background work that writes each entry's price to a cal_costrecord row; a bill the
     * store no longer holds fails.
     */
    public void updateProfitCostReCostByIsm(long taskLogId, long timestamp, Map<String, List<Map<String, Object>>> data) {
        Screen.background(() -> {
            Map<Long, String> failedBills = new LinkedHashMap<>();
            for (Map.Entry<String, List<Map<String, Object>>> type : data.entrySet()) {
                for (Map<String, Object> bill : type.getValue()) {
                    Long billId = Values.toLong(bill.get("billId"));
                    if (Store.resolve(type.getKey(), billId) == null) {
                        failedBills.put(billId, "单据不存在");
                        continue;
                    }
                    @SuppressWarnings("unchecked")
                    Map<Long, Map<String, Object>> prices = (Map<Long, Map<String, Object>>) bill.get("settlePrice");
                    for (Map.Entry<Long, Map<String, Object>> price : prices.entrySet()) {
                        DynamicObject record = Store.newObject("cal_costrecord");
                        record.set("taskid", taskLogId);
                        record.set("billtype", type.getKey());
                        record.set("billid", billId);
                        record.set("entryid", price.getKey());
                        record.set("currency", price.getValue().get("currency"));
                        record.set("unit", price.getValue().get("unit"));
                        record.set("addprice", price.getValue().get("addPrice"));
                        record.set("addtaxandprice", price.getValue().get("addtaxandprice"));
                        record.set("settlepricesrc", price.getValue().get("settlepricesrc"));
                        record.set("isdemand", price.getValue().get("isdemand"));
                        Store.save(record);
                    }
                }
            }
            Screen.print("cost update of task " + taskLogId + " done" + (failedBills.isEmpty() ? "" : ", failed bills " + JSON.toJSONString(failedBills)));
            SettleTaskLogHelper.completeTask(taskLogId, failedBills);
        });
    }
}
