/*
 * Static helpers shared by the profit settle price forms: a modal multi-line bill number dialog
 * and its close callback, parsing and cleanup of comma- or newline-separated bill number lists,
 * compaction of row numbers into ranges for failure lists, filling bill-type multi-select combos
 * from pca_profitmapping, and replacing sales or purchase order references in settlement detail
 * rows with downstream outbound or inbound bills. Downstream replacement is a two-step protocol.
 * queryDownstreamBills collects order entries and resolves them through queryDownstreamByBotp into
 * a map keyed by source entry ID. replaceOrderWithDownstream then applies that map, so both calls
 * must get the same idSet and fieldName. No mutable state is kept between calls.
 */
package kd.macc.pca.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.macc.pca.lang.FormLang;

/**
 * 利润计算价格表单公共工具类
 * 
 * 提供利润计算价格表单和设置表单共用的工具方法：
 * - 单据编号录入弹窗打开和回调处理
 * - 单据编号格式化（按换行拆分并去除空白）
 * - 行号序列格式化
 * - 下游单据查询和替换
 */
public class ProfitSettlePriceHelper {
    
    /** 单据编号录入页面标识 */
    public static final String CALLBACK_BILLNO_INPUT = "bos_multitext";
    
    /** 利润计算价格映射关系*/
    private static final String PROFIT_MAPPING_ENTITY = "pca_profitmapping";
    
    // 支持的源单和目标单实体
    /** 销售订单实体 */
    public static final String ENTITY_SAL_ORDER = "sm_salorder";
    /** 采购订单实体 */
    public static final String ENTITY_PUR_ORDER = "pm_purorderbill";
    /** 销售出库单实体 */
    public static final String ENTITY_SAL_OUTBILL = "im_saloutbill";
    /** 采购入库单实体 */
    public static final String ENTITY_PUR_INBILL = "im_purinbill";
    
    /**
     * All members are static, so the private constructor only blocks instantiation.
     */
    private ProfitSettlePriceHelper() {
    }
    
    /**
     * 打开单据编号录入弹窗
     * 
     * 公共方法，用于打开多行文本输入弹窗，供表单插件使用
     * 
     * @param view 当前视图
     * @param model 数据模型
     * @param plugin 表单插件（用于回调）
     * @param billNoKey 单据编号字段名
     */
    public static void openBillNoInputDialog(IFormView view, IDataModel model, 
            AbstractFormPlugin plugin, String billNoKey) {
        // The field holds comma-separated numbers, which is the form handleClosedCallBack writes
        // back. Splitting on commas rebuilds one list item per number, e.g. "A, ,B" becomes [A,
        // B].
        String srcValue = (String) model.getValue(billNoKey);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("单据编号", "ProfitSettlePriceHelper_0", "macc-pca-mservice-api"));
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        List<String> paramList = new ArrayList<>();
        if (StringUtils.isNotEmpty(srcValue)) {
            for (String item : srcValue.split(",")) {
                item = item.trim();
                if (StringUtils.isNotEmpty(item)) {
                    paramList.add(item);
                }
            }
        }
        // The cleaned list goes to the bos_multitext form under the custom parameter key "params".
        parameter.setCustomParam("params", paramList);
        parameter.setFormId(CALLBACK_BILLNO_INPUT);
        // The callback's action ID is the same form ID that handleClosedCallBack compares against
        // to recognise this dialog's close.
        parameter.setCloseCallBack(new CloseCallBack(plugin, CALLBACK_BILLNO_INPUT));
        view.showForm(parameter);
    }
    
    /**
     * 处理单据编号录入弹窗关闭回调
     * 
     * 公共方法，用于处理单据编号录入弹窗的关闭事件，供表单插件使用
     * 
     * @param event 弹窗关闭事件
     * @param model 数据模型
     * @param billNoKey 单据编号字段名
     * @param view 当前视图
     * @return 是否成功处理了回调
     */
    public static boolean handleClosedCallBack(ClosedCallBackEvent event, 
            IDataModel model, String billNoKey, IFormView view) {
        // Any other action ID, or a close with no return data, yields false, so the calling plugin
        // can pass the event to its own handling.
        if (CALLBACK_BILLNO_INPUT.equals(event.getActionId()) && event.getReturnData() != null) {
            Object returnDataObj = event.getReturnData();
            // Return data that is not a String changes nothing but still counts as handled, so
            // true is returned.
            if (returnDataObj instanceof String) {
                String formatted = formatBillNos((String) returnDataObj, view);
                if (formatted != null) {
                    // The cleaned text is newline-joined and is stored with commas instead, e.g.
                    // "A\n\n B \n" becomes "A\nB" and then "A,B".
                    model.setValue(billNoKey, formatted.replace("\n", ","));
                } else {
                    // Over-limit input leaves the field unchanged; formatBillNos has already shown
                    // the tip when a view was given.
                    return false; // 超过长度限制
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * 格式化单据编号：按换行拆分，去除空白和空行
     * @param billNoText 输入的文本
     * @param view 视图对象（用于显示提示，可为null）
     * @return 格式化后的单据编号文本，如果超过长度限制则返回null
     */
    public static String formatBillNos(String billNoText, IFormView view) {
        // Empty or null input gives "" rather than null, so a null result means only that the
        // length limit was exceeded.
        if (StringUtils.isEmpty(billNoText)) {
            return "";
        }
        
        // 检查长度限制
        if (billNoText.length() > 1000000) {
            if (view != null) {
                view.showTipNotification(ResManager.loadKDString(
                    "单据编号输入超过1000000字符限制，请减少输入内容。",
                    "ProfitSettlePriceHelper_1", "macc-pca-mservice-api"));
            }
            return null;
        }
        // 按换行符拆分，去除空白
        String[] lines = billNoText.split("\n");
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            line = line.trim();
            if (StringUtils.isNotEmpty(line)) {
                // The separator goes in only between kept lines, so the result never starts or
                // ends with a newline.
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(line);
            }
        }
        return sb.toString();
    }
    
    /**
     * 解析单据编号字符串（支持逗号或换行符分隔）
     * @param billNo 单据编号字符串
     * @return 单据编号数组
     */
    public static String[] parseBillNos(String billNo) {
        // Null is returned both for empty input and for input made only of separators or blanks,
        // e.g. ", \n ,"; callers must check for null, not for an empty array.
        if (StringUtils.isEmpty(billNo)) {
            return null;
        }
        List<String> result = new ArrayList<>();
        // The character class splits on each comma or newline on its own, so "A,,B" yields an
        // empty middle item that is dropped below. Duplicate numbers are kept.
        String[] items = billNo.split("[,\n]"); // 支持逗号或换行符分隔
        for (String item : items) {
            item = item.trim();
            if (StringUtils.isNotEmpty(item)) {
                result.add(item);
            }
        }
        return result.isEmpty() ? null : result.toArray(new String[0]);
    }
    
    /**
     * 格式化行号为范围格式（如1-3，5，7-9）
     * @param seqs 行号集合
     * @return 格式化后的字符串
     */
    public static String formatSeqRange(Set<Integer> seqs) {
        if (seqs == null || seqs.isEmpty()) {
            return "";
        }
        // The set is copied and sorted ascending so that consecutive numbers sit next to each
        // other.
        List<Integer> sorted = new ArrayList<>(seqs);
        Collections.sort(sorted);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sorted.size(); i++) {
            int start = sorted.get(i);
            int end = start;
            // The inner loop moves the shared index i across a run of consecutive values, and the
            // outer i++ then steps past it. For example {9,1,2,3,5,7,8} sorts to 1,2,3,5,7,8,9 and
            // gives "1-3，5，7-9".
            while (i + 1 < sorted.size() && sorted.get(i + 1) - sorted.get(i) == 1) {
                end = sorted.get(i + 1);
                i++;
            }
            if (sb.length() > 0) {
                // Ranges are joined with a full-width comma.
                sb.append("，");
            }
            if (end > start) {
                sb.append(start).append("-").append(end);
            } else {
                sb.append(start);
            }
        }
        return sb.toString();
    }
    
    /**
     * 构建单据级失败清单
     * 
     * 将单据级失败信息转换为用户可读的格式
     * 
     * @param invBillFailByCode 失败单据信息（按错误码分组，再按源单编号分组，包含失败的单据编号）
     * @param errorMessageMap 错误码到错误信息的映射
     * @param suggestionMap 错误码到建议信息的映射
     * @return 失败清单（每个错误码下每个源单一条记录）
     */
    public static List<Map<String, String>> buildBillFailList(
            Map<String, Map<String, Set<String>>> invBillFailByCode,
            Map<String, String> errorMessageMap,
            Map<String, String> suggestionMap) {
        List<Map<String, String>> billFailList = new ArrayList<>(16);
        
        // Both invBillFailByCode and errorMessageMap are dereferenced without a check, so neither
        // may be null.
        for (Map.Entry<String, Map<String, Set<String>>> codeEntry : invBillFailByCode.entrySet()) {
            String errorCode = codeEntry.getKey();
            String errorMessage = errorMessageMap.get(errorCode);
            // Error codes with no message are dropped from the list without notice.
            if (errorMessage == null) {
                continue;
            }
            // The suggestion is null when the map lacks the code; the put below turns that into
            // "".
            String suggestion = suggestionMap != null ? suggestionMap.get(errorCode) : "";
            
            for (Map.Entry<String, Set<String>> srcEntry : codeEntry.getValue().entrySet()) {
                // Bill numbers are joined with "、" in set iteration order, e.g. message "X" with
                // {B1, B2} gives the cause "X：B1、B2".
                String failBillNos = String.join("、", srcEntry.getValue());
                
                Map<String, String> item = new HashMap<>(4);
                item.put("srcNo", srcEntry.getKey());
                item.put("failCause", errorMessage + "：" + failBillNos);
                item.put("opAdvice", suggestion != null ? suggestion : "");
                billFailList.add(item);
            }
        }
        return billFailList;
    }
    
    /**
     * 构建单据行级失败清单
     * 
     * 将单据行级失败信息转换为用户可读的格式
     * 
     * @param invEntryFailByCode 失败单据行信息（按错误码分组，再按源单编号分组，再按单据编号分组，包含失败的行号集合）
     * @param errorMessageMap 错误码到错误信息的映射
     * @param suggestionMap 错误码到建议信息的映射
     * @return 失败清单（每个错误码下每个源单一条汇总记录）
     */
    public static List<Map<String, String>> buildEntryFailList(
            Map<String, Map<String, Map<String, Set<Integer>>>> invEntryFailByCode,
            Map<String, String> errorMessageMap,
            Map<String, String> suggestionMap) {
        List<Map<String, String>> entryFailList = new ArrayList<>(16);
        
        for (Map.Entry<String, Map<String, Map<String, Set<Integer>>>> codeEntry : invEntryFailByCode.entrySet()) {
            String errorCode = codeEntry.getKey();
            String errorMessage = errorMessageMap.get(errorCode);
            if (errorMessage == null) {
                continue;
            }
            String suggestion = suggestionMap != null ? suggestionMap.get(errorCode) : "";
            
            for (Map.Entry<String, Map<String, Set<Integer>>> srcEntry : codeEntry.getValue().entrySet()) {
                StringBuilder rowInfo = new StringBuilder();
                // Each failing bill gets its own line: the bill number, the row label from
                // FormLang, then its compacted row ranges.
                for (Map.Entry<String, Set<Integer>> billEntry : srcEntry.getValue().entrySet()) {
                    if (rowInfo.length() > 0) {
                        rowInfo.append("\n");
                    }
                    rowInfo.append(billEntry.getKey())
                           .append(FormLang.pcaRowNoField())
                           .append(formatSeqRange(billEntry.getValue()));
                }
                
                // A source number whose inner map is empty adds no item.
                if (rowInfo.length() > 0) {
                    Map<String, String> item = new HashMap<>(4);
                    item.put("srcNo", srcEntry.getKey());
                    item.put("rowNo", rowInfo.toString());
                    // The cause here is the bare message, because the affected rows are carried
                    // separately under rowNo.
                    item.put("failCause", errorMessage);
                    item.put("opAdvice", suggestion != null ? suggestion : "");
                    entryFailList.add(item);
                }
            }
        }
        return entryFailList;
    }
    
    /**
     * 填充单据类型下来框（从利润计算价格映射关系查询）
     * 
     * 从利润计算价格映射关系(pca_profitmapping)查询所有启用的单据类型
     * 
     * @param mulCombo MulComboEdit控件
     */
    public static void fillBillTypeCombo(MulComboEdit mulCombo) {
        // Mapping records are loaded through the cache with only the bill field, filtered to
        // enable = "1".
        Map<Object, DynamicObject> mappings = BusinessDataServiceHelper.loadFromCache(PROFIT_MAPPING_ENTITY,
                "bill",
                new QFilter("enable", "=", "1").toArray(),
                "bill");
        // With no mappings the combo is left untouched, so items set earlier are not cleared.
        if (mappings == null || mappings.isEmpty()) {
            return;
        }
        buildComboItems(mulCombo, mappings);
    }

    /**
     * 构建并设置下拉框选项
     * 
     * @param mulCombo MulComboEdit控件
     * @param mappings 映射关系数据
     */
    private static void buildComboItems(MulComboEdit mulCombo, Map<Object, DynamicObject> mappings) {
        // 使用Set去重，key为单据类型编码
        Set<String> itemSet = new HashSet<>(mappings.size());
        List<ComboItem> itemList = new ArrayList<>(mappings.size());
        // Iteration order of the map values decides which mapping's name is shown when several
        // share a bill number, because only the first one seen is kept.
        for (DynamicObject mapping : mappings.values()) {
            DynamicObject bill = mapping.getDynamicObject("bill");
            if (bill == null) {
                continue;
            }
            String billNum = bill.getString("number");
            String billName = bill.getString("name");
            // Bills without a number are skipped because the number serves as the item value.
            if (StringUtils.isBlank(billNum)) {
                continue;
            }
            // 去重：如果已经添加过，跳过
            if (itemSet.contains(billNum)) {
                continue;
            }
            itemSet.add(billNum);
            ComboItem item = new ComboItem();
            // 显示单据类型名称，value使用编码
            item.setCaption(new LocaleString(billName));
            // ID and value are both the bill number, so the control's value is made of numbers
            // that parseMultiSelect can split.
            item.setId(billNum);
            item.setValue(billNum);
            itemList.add(item);
        }
        // The built list replaces all existing items of the control.
        mulCombo.setComboItems(itemList);
    }
    
    /**
     * 填充配置单据类型下来框（从利润计算价格映射关系配置查询，包含不启用的）
     * 
     * 从利润计算价格映射关系(pca_profitmapping)查询所有单据类型（包括不启用的）
     * 
     * @param mulCombo MulComboEdit控件
     */
    public static void fillConfigBillTypeCombo(MulComboEdit mulCombo) {
        // 查询所有单据类型（不区分是否启用）
        Map<Object, DynamicObject> mappings = BusinessDataServiceHelper.loadFromCache(
                PROFIT_MAPPING_ENTITY,
                "bill",
                new QFilter("1","=",1).toArray(),
                "bill");
        // The filter "1" = 1 always matches, so disabled mappings are loaded as well.
        if (mappings == null || mappings.isEmpty()) {
            return;
        }
        
        // 构建下拉选项
        buildComboItems(mulCombo, mappings);
    }
    
    /**
     * 解析用户选择的多选下拉框值
     * @param multiSelectValue MulComboEdit控件的值（逗号分隔）
     * @return 用户选择的单据类型编码集合，如果为空则返回null
     */
    public static Set<String> parseMultiSelect(String multiSelectValue) {
        // Null means nothing was selected. It is returned for empty input and for input that is
        // only commas or blanks, e.g. ",A,,B,A," gives {A, B} and ", ," gives null.
        if (StringUtils.isEmpty(multiSelectValue)) {
            return null;
        }
        Set<String> result = new HashSet<>();
        String[] arr = multiSelectValue.split(",");
        for (String value : arr) {
            value = value.trim();
            if (StringUtils.isNotEmpty(value)) {
                result.add(value);
            }
        }
        return result.isEmpty() ? null : result;
    }
    
    /**
     * 从多选基础资料字段获取基础数据ID集合
     * @param multiTextCol 多选基础资料字段的行集合
     * @return 基础数据ID集合，如果为空则返回空Set
     */
    public static Set<Long> getMultiBaseIds(DynamicObjectCollection multiTextCol) {
        // Unlike parseMultiSelect, an empty result here is an empty mutable set, never null.
        if (multiTextCol == null || multiTextCol.isEmpty()) {
            return new HashSet<>(0);
        }
        // 遍历多选基础资料列表获取非零ID
        Set<Long> ids = new HashSet<>(multiTextCol.size());
        for (DynamicObject row : multiTextCol) {
            // Each row refers to its base record through fbasedataid; rows with no reference or
            // with ID 0 add nothing.
            DynamicObject base = row.getDynamicObject("fbasedataid");
            if (base != null) {
                long id = base.getLong("id");
                if (id != 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }
    
    /**
     * 安全获取动态对象属性值，如果字段不存在或值为null则返回默认值
     * @param dynamicObject 动态对象
     * @param propertyName 属性名称
     * @param defaultValue 默认值
     * @return 属性值，如果字段不存在或为null则返回默认值
     */
    public static Object safeGetValue(DynamicObject dynamicObject, String propertyName, Object defaultValue) {
        if (dynamicObject == null) {
            return defaultValue;
        }
        // The entity type's properties are checked before reading, so a name this entity lacks
        // returns the default instead of being read.
        DynamicObjectType dataEntityType = dynamicObject.getDataEntityType();
        if (dataEntityType.getProperties().containsKey(propertyName)) {
            Object value = dynamicObject.get(propertyName);
            // A stored null also maps to the default, so a non-null default never gives back null.
            return value == null ? defaultValue : value;
        }
        return defaultValue;
    }
    
    // ========== 下游单据替换相关工具方法 ==========
    
    /**
     * 查询下游单据（销售出库单/采购入库单）信息
     * 
     * @param settleDetails 结算价格明细行集合
     * @param idSet 需要处理的明细行ID集合（按fieldName取值匹配）
     * @param fieldName 用于匹配idSet的ID字段名
     * @return Map<源单分录ID, Map<字段名, 字段值>>
     *         字段包括：billno、id、entryid、entityType
     */
    public static Map<Long, Map<String, Object>> queryDownstreamBills(
            DynamicObjectCollection settleDetails, Set<Long> idSet, String fieldName) {

        // 收集需要查询下游的单据ID和分录ID信息
        // Map<sourcetype, Map<billid, Set<entryid>>>
        Map<String, Map<Long, Set<Long>>> orderInfoMap = new HashMap<>(4);
        
        // The value of fieldName is read as a long and must be in idSet for the row to be
        // considered.
        for (DynamicObject row : settleDetails) {
            // A row counts only if the long value of fieldName is in idSet;
            // replaceOrderWithDownstream applies the same test.
            long id = row.getLong(fieldName);
            if (!idSet.contains(id)) {
                continue;
            }
            
            String sourcetype = row.getString("supplytype"); // 来源单据
            String targettype = row.getString("demandtype"); // 目标单据
            
            // 如果供应方是销售单据，需要查找下游
            long supplybillid = row.getLong("supplybillid");
            // Sales order entries are collected only from the supply side, and only when both bill
            // and entry IDs are non-zero. They are grouped by bill ID for the tracker call.
            Long supplyentryid = row.getLong("supplierentryid");
            if (ENTITY_SAL_ORDER.equals(sourcetype) && supplyentryid != 0L && supplybillid != 0L) {
                orderInfoMap.computeIfAbsent(ENTITY_SAL_ORDER, k -> new HashMap<>(16))
                        .computeIfAbsent(supplybillid, k -> new HashSet<>(4))
                        .add(supplyentryid);
            }
            
            // 如果需求方是采购单据，需要查找下游
            long demandbillid = row.getLong("demandbillid");
            Long demandentryid = row.getLong("demandentryid");
            // Purchase order entries are collected only from the demand side, with the same
            // non-zero rule.
            if (ENTITY_PUR_ORDER.equals(targettype) && demandentryid != 0L && demandbillid != 0L) {
                orderInfoMap.computeIfAbsent(ENTITY_PUR_ORDER, k -> new HashMap<>(16))
                        .computeIfAbsent(demandbillid, k -> new HashSet<>(4))
                        .add(demandentryid);
            }
        }
        
        // Both lookups write into this one map, keyed by source entry ID.
        Map<Long, Map<String, Object>> downstreamBillMap = new HashMap<>(16);
        // 分别查找下游
        if (orderInfoMap.containsKey(ENTITY_SAL_ORDER)) {
            // Both order entities pass "billentry" as the entry identifier to the tracker.
            queryDownstreamByBotp(ENTITY_SAL_ORDER, "billentry", ENTITY_SAL_OUTBILL,
                    orderInfoMap.get(ENTITY_SAL_ORDER),
                    downstreamBillMap);
        }
        if (orderInfoMap.containsKey(ENTITY_PUR_ORDER)) {
            queryDownstreamByBotp(ENTITY_PUR_ORDER, "billentry", ENTITY_PUR_INBILL,
                    orderInfoMap.get(ENTITY_PUR_ORDER),
                    downstreamBillMap);
        }
        
        return downstreamBillMap;
    }
    
    /**
     * 批量替换结算价格明细行中的下游单据信息
     * 
     * @param settleDetails 结算价格明细行集合
     * @param idSet 需要处理的明细行ID集合（按fieldName取值匹配）
     * @param downstreamBillMap 已查询的下游单据信息映射（源单分录ID -> 下游单据信息）
     * @param fieldName 用于匹配idSet的ID字段名
     */
    public static void replaceOrderWithDownstream(
            DynamicObjectCollection settleDetails,
            Set<Long> idSet,
            Map<Long, Map<String, Object>> downstreamBillMap,
            String fieldName) {
        
        // The idSet and fieldName filter must match the one used for queryDownstreamBills, or the
        // map will have no entries for the rows being changed.
        for (DynamicObject row : settleDetails) {
            long id = row.getLong(fieldName);
            if (!idSet.contains(id)) {
                continue;
            }
            
            String sourcetype = row.getString("supplytype");

            Long supplyentryid = row.getLong("supplierentryid");
            // 如果供应方是销售单据，且有下游单据信息，替换为下游单据
            if (ENTITY_SAL_ORDER.equals(sourcetype) && supplyentryid != 0L) {
                // The lookup uses only the entry ID; a row with no downstream result keeps its
                // order references.
                Map<String, Object> downstreamBillInfo = downstreamBillMap.get(supplyentryid);
                if (downstreamBillInfo != null) {
                    // All four supply fields are overwritten together, so type, number, bill ID
                    // and entry ID always point at the same downstream row.
                    row.set("supplytype", downstreamBillInfo.get("entityType"));
                    row.set("supplynum", downstreamBillInfo.get("billno"));
                    row.set("supplybillid", downstreamBillInfo.get("id"));
                    row.set("supplierentryid", downstreamBillInfo.get("entryid"));
                }
            }
            
            // The demand side is checked on its own, so one row can have both sides replaced.
            String targettype = row.getString("demandtype");
            Long demandentryid = row.getLong("demandentryid");
            // 如果需求方是采购单据，且有下游单据信息，替换为下游单据
            if (ENTITY_PUR_ORDER.equals(targettype) && demandentryid != 0L) {
                Map<String, Object> downstreamBillInfo = downstreamBillMap.get(demandentryid);
                if (downstreamBillInfo != null) {
                    row.set("demandtype", downstreamBillInfo.get("entityType"));
                    row.set("demandnum", downstreamBillInfo.get("billno"));
                    row.set("demandbillid", downstreamBillInfo.get("id"));
                    row.set("demandentryid", downstreamBillInfo.get("entryid"));
                }
            }
        }
    }
    
    /**
     * 判断明细行是否需要查询下游单据
     * 
     * @param row 结算价格明细行
     * @return true-需要查询下游单据，false-不需要
     */
    public static boolean needDownstreamReplace(DynamicObject row) {
        String sourcetype = row.getString("supplytype");
        String targettype = row.getString("demandtype");
        
        // The entry and bill IDs are not checked here, so a row reported true may still get no
        // replacement from queryDownstreamBills.
        return ENTITY_SAL_ORDER.equals(sourcetype) || ENTITY_PUR_ORDER.equals(targettype);
    }
    
    /**
     * 通过botp引擎查询下游单据信息
     * @param sourceEntity 源单实体，如：sm_salorder（销售订单）、pm_purorderbill（采购订单）
     * @param entryentity 源单分录的标识
     * @param targetEntity 目标实体，如：im_saloutbill（销售出库单）、im_purinbill（采购入库单）
     * @param billEntryIdsMap 源单单据ID -> 分录ID集合的映射
     * @param result 结果映射（输出参数）
     */
    public static void queryDownstreamByBotp(String sourceEntity, String entryentity, String targetEntity,
            Map<Long, Set<Long>> billEntryIdsMap,
            Map<Long, Map<String, Object>> result) {
        // 收集所有单据ID和分录ID
        Set<Long> allBillIds = billEntryIdsMap.keySet();
        // All bill IDs and the union of all entry IDs go to the tracker in one call, not one call
        // per bill.
        Set<Long> allEntryIds = new HashSet<>(16);
        for (Set<Long> entryIds : billEntryIdsMap.values()) {
            allEntryIds.addAll(entryIds);
        }

        // The variable set below is handed to the tracker through this option.
        OperateOption option = OperateOption.create();
        // 查询下游单据，使用botp引擎，获取下游单据id和分录id
        option.setVariableValue("botp_track_only_dirt_link", "true");
        List<BFRowLinkDownNode> downNodes = BFTrackerServiceHelper.loadLinkDownNodes(sourceEntity, entryentity,
                allBillIds.toArray(new Long[0]),
                allEntryIds.toArray(new Long[0]), option);

        if (downNodes==null||downNodes.isEmpty()) {
            return;
        }
        // 同一源分录可能跟踪到多个目标分录，取第一个通过下方过滤的即可。
        TableDefine targetTableDefine = EntityMetadataCache.loadTableDefine(targetEntity, targetEntity);
        
        // 遍历结果，按源分录ID记录匹配目标实体的全部下游单据ID和分录ID
        Map<Long, List<long[]>> srcEntryToDownInfo = new HashMap<>(16);
        
        for (BFRowLinkDownNode node : downNodes) {
            Long srcEntryId = node.getRowId().getEntryId();
            
            // 遍历所有下游节点，获取对应的下游节点分录行。
            Map<BFRowId, BFRowLinkDownNode> tNodes = node.getTNodes();
            // Only the child nodes of each returned node are examined; deeper levels are not
            // visited.
            if (tNodes == null || tNodes.isEmpty()) {
                continue;
            }
            // 从下游节点中找到所有匹配目标实体主表的分录
            for (Map.Entry<BFRowId, BFRowLinkDownNode> tEntry : tNodes.entrySet()) {
                BFRowId tRowId = tEntry.getValue().getRowId();
                if (!targetTableDefine.getTableId().equals(tRowId.getMainTableId())) {
                    continue;
                }
                // Every matching downstream row is kept as a pair of bill ID and entry ID, in the
                // order the tracker gave them.
                srcEntryToDownInfo.computeIfAbsent(srcEntryId, k -> new ArrayList<>()).add(new long[]{tRowId.getBillId(), tRowId.getEntryId()});
            }
        }
        
        if (srcEntryToDownInfo.isEmpty()) {
            return;
        }
        
        // 查询单据编号（仅已审核的虚拟单据）
        Set<Long> downBillIds = new HashSet<>(srcEntryToDownInfo.size());
        for (List<long[]> infos : srcEntryToDownInfo.values()) {
            for (long[] info : infos) {
                downBillIds.add(info[0]);
            }
        }
        
        // 预填充容量：最多等于downBillIds的大小
        Map<Long, String> billNoMap = new HashMap<>(downBillIds.size());
        // A downstream bill excluded by these filters gets no bill number, and is passed over below.
        DynamicObjectCollection bills = QueryServiceHelper.query(targetEntity,
                "id,billno",
                new QFilter[] { new QFilter("id", "in", downBillIds),new QFilter("isvirtualbill", "=", true),new QFilter("billstatus", "=", "C") });
        // Only bills that passed all three filters get an entry, so membership in billNoMap marks
        // a usable downstream bill.
        if (bills != null) {
            for (DynamicObject bill : bills) {
                billNoMap.put(bill.getLong("id"), bill.getString("billno"));
            }
        }
       
        // 填充结果：源分录ID -> 下游单据信息
        for (Map.Entry<Long, List<long[]>> entry : srcEntryToDownInfo.entrySet()) {
            Long srcEntryId = entry.getKey();
            // The first pair whose bill passed the filter is used. For example, if entry 10 links
            // to (100,1) and (200,2) and only bill 200 passed, (200,2) is chosen.
            long[] downInfo = entry.getValue().stream().filter(i -> billNoMap.containsKey(i[0])).findFirst().orElse(null);
            // A source entry whose linked target bills all fail the filter above gets no result.
            if (downInfo == null) {
                continue;
            }
            long downBillId = downInfo[0];
            long downEntryId = downInfo[1];
            String billNo = billNoMap.get(downBillId);
            Map<String, Object> info = new HashMap<>(4);
            // These four keys are the ones replaceOrderWithDownstream reads.
            info.put("id", downBillId);
            info.put("entryid", downEntryId);
            info.put("billno", billNo);
            info.put("entityType", targetEntity);
            // A source entry already in result is overwritten by this later lookup.
            result.put(srcEntryId, info);
        }
    }




}
