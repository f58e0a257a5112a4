/*
 * Backs a form that lists settlement price-fetch detail rows and shows the quote log behind a
 * chosen row. In normal use the query or refresh operation calls doQuery, which reads
 * ism_settlepricedetail by bill type and number, passes the rows through the helper's downstream
 * replacement, and keeps only rows whose source bill entry still exists and passes the optional
 * material filter. It then loads the survivors into the entryentity grid in one batch. Clicking a
 * row calls showLogDetails, which maps the supply profit center to an organization and renders the
 * matching plat_quotelog JSON in a Markdown control. When the form is opened with fromLink, it
 * shows one row supplied by the caller and hides the query inputs.
 */
package kd.macc.pca.formplugin.price;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.pca.common.helper.PcaSettlePriceFieldMapCfg;
import kd.macc.pca.common.helper.ProfitSettlePriceHelper;

/**
 * 损益结算取价日志表单插件.
 * <p>
 * 该插件同时供两个场景复用：
 * <ul>
 *   <li><b>直接打开</b>：含查询面板和刷新按钮，按单据名称、单据编号、物料查询取价明细。</li>
 *   <li><b>“查看详情”入口</b>：通过 customParams.fromLink + rowData
 *       进入，面板与刷新按钮隐藏，仅展示传入的一行数据。</li>
 * </ul>
 */
public class ProfitSettlePriceLogFormPlugin extends AbstractFormPlugin implements EntryGridBindDataListener, RowClickEventListener {

    /**
     * Written to only in doQuery's two catch blocks, before the exception is rethrown as a
     * KDBizException.
     */
    private static final Log logger = LogFactory.getLog(ProfitSettlePriceLogFormPlugin.class);

    private static final String FILTER_PANEL = "filterpanel";
    /**
     * Quote log entity read by showLogDetails. A record is matched on both the quoteorg and logkey
     * fields, and only its logjson_tag text is selected.
     */
    private static final String QUOTE_LOG_ENTITY = "plat_quotelog";
    private static final String QUOTE_LOG_QUOTEORG = "quoteorg";
    private static final String QUOTE_LOG_LOGKEY = "logkey";
    private static final String QUOTE_LOG_LOGJSON = "logjson_tag";
    /** Markdown控件：显示日志详情 */
    private static final String LOGDETAILS = "logdetails";
    /** 日志详情面板 */
    private static final String LOGDETAILS_FLEX = "logdetails_flex";

    /** 取价明细查询字段。 */
    private static final String PRICE_LOG_SELECT_FIELDS = String.join(",",
            "sourcetype", "sourcenum", "bookdate", "result", "failreason", "failreason_tag",
            "supply", "demand", "supplytype", "supplynum", "demandtype", "demandnum",
            "pricerule", "settlepricesrc", "addnratio", "addnfixedprice",
            "pricemode", "currency", "unit", "price", "taxandprice", "costamount",
            "settlecurrency", "exratedate", "settleunit", "settleprice",
            "settletaxprice", "taxrate",
            "srcid", "supplybillid", "demandbillid",
            "srcentryid", "supplierentryid", "demandentryid",
            "operator", "operatedate");
    /** 价格来源：价格目录。 */
    private static final String PRICE_SRC_PRICELIST = "pl";

    /**
     * The click listener on billno pairs with click and closedCallBack below. Grid listeners are
     * attached only if the form has an entryentity control, so row clicks do nothing on a layout
     * without that grid.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("billno");
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
            entryGrid.addRowClickListener(this);
        }
    }

    /**
     * Opens the helper's bill number dialog with this plugin as the callback target, so its close
     * event comes back to closedCallBack with the same "billno" key.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        if ("billno".equals(c.getKey())) {
            ProfitSettlePriceHelper.openBillNoInputDialog(this.getView(), this.getModel(), this, "billno");
        }
    }

    /**
     * Passes every close event to the helper along with the model and the "billno" key. Any
     * filtering by callback id happens inside the helper.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        ProfitSettlePriceHelper.handleClosedCallBack(e, this.getModel(), "billno", this.getView());
    }

    /**
     * 界面初始化时填充单据类型下拉选项。
     */
    @Override
    public void beforeBindData(EventObject e) {
        // The bill type choices must be filled before binding so the saved or default billtypebiz
        // value can match an option.
        super.beforeBindData(e);
        MulComboEdit billType = this.getView().getControl("billtypebiz");
        ProfitSettlePriceHelper.fillConfigBillTypeCombo(billType);
    }

    /**
     * 绑定数据后判断是否为“查看详情”入口：若 customParams 中 {@code fromLink} 为 true，
     * 则隐藏过滤面板和刷新按钮，并把 {@code rowData} 填充到分录。
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParam = this.getView().getFormShowParameter();
        // A missing key yields null, and Boolean.TRUE.equals(null) is false, so only an explicit
        // true switches to link mode.
        Boolean fromLink = (Boolean) formShowParam.getCustomParams().get("fromLink");
        if (Boolean.TRUE.equals(fromLink)) {
            // 隐藏过滤面板和刷新按钮
            this.getView().setVisible(false, FILTER_PANEL, "dorefresh");
            // Runs after hiding the panels, so link mode shows only the passed row even if rowData
            // is empty or unparsable.
            fillFromLinkData(formShowParam);
        }
    }

    /**
     * 将 customParams.rowData（JSON 形式的字段Map）填充到新建的分录行。
     */
    @SuppressWarnings("unchecked")
    private void fillFromLinkData(FormShowParameter formShowParam) {
        String rowDataJson = (String) formShowParam.getCustomParams().get("rowData");
        if (StringUtils.isEmpty(rowDataJson)) {
            return;
        }
        // Parsed into a plain map whose keys are used directly as entry field keys. Each key must
        // therefore match a field of entryentity.
        Map<String, Object> params = (Map<String, Object>) SerializationUtils.fromJsonString(rowDataJson, Map.class);
        if (params == null || params.isEmpty()) {
            return;
        }
        IDataModel model = this.getModel();
        // Clearing first and then creating exactly one row means the grid holds only the linked
        // record.
        model.deleteEntryData("entryentity");
        int rowIndex = model.createNewEntryRow("entryentity");
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // failreason 的值同时填充到对应的“_tag”字段
            if ("failreason".equals(entry.getKey())) {
                model.setValue(entry.getKey() + "_tag", entry.getValue(), rowIndex);
            }
            // For failreason this second call writes the plain field after the _tag field, so both
            // hold the same value.
            model.setValue(entry.getKey(), entry.getValue(), rowIndex);
        }
        // The model changes are not pushed to the client until this refresh.
        this.getView().updateView("entryentity");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String opKey = event.getOperateKey();
        // Both the panel query button and the refresh button run the same full query. Any other
        // operation key is ignored here.
        switch (opKey) {
            case "queryap":
            case "dorefresh":
                doQuery();
                break;
            default:
                break;
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A negative index is skipped. showLogDetails itself reads the model's current entry row,
        // not this event's row.
        int row = evt.getRow();
        if (row >= 0) {
            showLogDetails();
        }
    }

    /**
     * The Markdown text is blanked on each early exit, so a row without a usable log never keeps
     * the previous row's details. The details panel is made visible only once a log record is
     * found.
     */
    private void showLogDetails() {
        IDataModel model = this.getModel();
        Markdown md = this.getView().getControl(LOGDETAILS);
        int row = model.getEntryCurrentRowIndex("entryentity");
        // 获取分录的结算价格来源类型
        Object priceSrcObj = model.getValue("settlepricesrc", row);
        String priceSrc = priceSrcObj != null ? priceSrcObj.toString() : "";
        // 价格来源不为价格目录，则不显示日志详情
        if (!PRICE_SRC_PRICELIST.equals(priceSrc)) {
            md.setText("");
            return;
        }
        // 供给对象存储的是利润中心基础资料id，需要转换成供给组织的id，用于日志过滤
        Object supplyProfit = model.getValue("supply", row);
        // Stays 0 when supply is empty or not a base-data object, and 0 is treated as no
        // organization.
        long quoteOrg = 0;
        if (supplyProfit instanceof DynamicObject) {
            quoteOrg = ((DynamicObject) supplyProfit).getLong("id");
        }
        if (quoteOrg == 0) {
            md.setText("");
            return;
        }
        // Reuses the variable: it now holds the business organization ID mapped from the profit
        // center, which is what quoteorg stores.
        quoteOrg = this.getOrgIdByProfitId(quoteOrg);
        if (quoteOrg == 0){
            md.setText("");
            return;
        }
        // srcid和srcentryid共同作为日志的logkey
        Object srcIdObj = model.getValue("srcid", row);
        Object srcEntryIdObj = model.getValue("srcentryid", row);
        // Only a Long value counts. Any other type or null becomes 0 and blanks the details.
        long srcId = (srcIdObj instanceof Long) ? (Long) srcIdObj : 0;
        long srcEntryId = (srcEntryIdObj instanceof Long) ? (Long) srcEntryIdObj : 0;
        if (srcId == 0 || srcEntryId == 0) {
            md.setText("");
            return;
        }
        // The key joins the two IDs with a double underscore; for example srcid 5 and srcentryid 7
        // give "5__7".
        String logKey = srcId + "__" + srcEntryId;
        QFilter orgFilter = new QFilter(QUOTE_LOG_QUOTEORG, "=", quoteOrg);
        QFilter keyFilter = new QFilter(QUOTE_LOG_LOGKEY , "=", logKey);
        // The organization and log key filters are passed together, so a record must match both.
        DynamicObjectCollection logCol = QueryServiceHelper.query(QUOTE_LOG_ENTITY, QUOTE_LOG_LOGJSON, new QFilter[]{orgFilter, keyFilter});
        if (logCol == null || logCol.isEmpty()) {
            md.setText("");
            return;
        }
        this.getView().setVisible(true, LOGDETAILS_FLEX);
        // If several log records match, only the first one returned is displayed. No sort order is
        // given.
        DynamicObject firstLog = logCol.get(0);
        String logJson = firstLog.getString(QUOTE_LOG_LOGJSON);
        if (StringUtils.isNotEmpty(logJson)) {
            md.setText(logJson);
        }else {
            md.setText("");
        }
    }

    /**
     * 通过利润中心的基础资料ID，查询获得利润中心对应的供给组织ID
     */
    private long getOrgIdByProfitId(long profitCenterId) {
        // When a profit center has several mapping rows, the bizorg of the first row returned is
        // used. With no mapping the result is 0, which the caller treats as no log.
        QFilter filter = new QFilter("profitcenter", "=", profitCenterId);
        DynamicObjectCollection mappings = QueryServiceHelper.query(
                "bd_profitcentermapping",
                "profitcenter,bizorg",
                new QFilter[]{filter});
        if (mappings != null && !mappings.isEmpty()) {
            return mappings.get(0).getLong("bizorg");
        }
        return 0;
    }

    /**
     * 执行查询：
     * <ol>
     *   <li>校验 billtypebiz / billno；</li>
     *   <li>在 ism_settlepricedetail 中按单据类型与编号查询取价明细；</li>
     *   <li>替换下游单据，并过滤源单分录不存在或不满足物料条件的数据；</li>
     *   <li>填充分录。</li>
     * </ol>
     */
    private void doQuery() {
        // Steps run in a fixed order: validate the inputs, clear the grid, query, run the
        // downstream replacement, check source entries, then batch-fill the grid. The finally
        // block resets paging and refreshes the grid on every path past the clear, including the
        // empty-result returns.
        IDataModel model = this.getModel();
        String billTypeStr = (String) model.getValue("billtypebiz");
        Set<String> billTypeNums = ProfitSettlePriceHelper.parseMultiSelect(billTypeStr);
        // Returns before the grid is cleared, so a validation failure leaves the previous results
        // on screen.
        if (billTypeNums == null || billTypeNums.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择“取价单据名称”。", "ProfitSettlePriceLogFormPlugin_0",
                            "macc-pca-mservice-api"));
            return;
        }
        String billNo = (String) model.getValue("billno");
        String[] billNos = ProfitSettlePriceHelper.parseBillNos(billNo);
        if (billNos == null || billNos.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请输入“取价单据编号”。", "ProfitSettlePriceLogFormPlugin_1",
                            "macc-pca-mservice-api"));
            return;
        }
        DynamicObjectCollection materialCol = (DynamicObjectCollection) model.getValue("material_q");
        // The material filter is optional. An empty selection gives an empty or null set, and
        // querySrcBillEntries then skips the material condition.
        Set<Long> materialIds = ProfitSettlePriceHelper.getMultiBaseIds(materialCol);

        List<QFilter> filters = buildQueryFilters(billTypeNums, billNos);
        // Cleared before the try, so an empty result or an exception leaves the grid empty.
        model.deleteEntryData("entryentity");
        try {
            // Rows come newest bookdate first, ties broken by source type and then number
            // descending. validDetails keeps this order in the grid.
            DynamicObjectCollection priceDetails = QueryServiceHelper.query("ism_settlepricedetail",
                    PRICE_LOG_SELECT_FIELDS, filters.toArray(new QFilter[0]),
                    "bookdate desc,sourcetype desc,sourcenum desc");
            if (priceDetails == null || priceDetails.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("未查询到数据。",
                        "ProfitSettlePriceFormPlugin_2", "macc-pca-mservice-api"));
                return;
            }
            // 替换下游单据
            Set<Long> allSrcIds = new HashSet<>(priceDetails.size());
            // srcid values are collected before the helper calls, because those calls receive this
            // set together with the detail rows.
            for (DynamicObject d : priceDetails) {
                allSrcIds.add(d.getLong("srcid"));
            }
            Map<Long, Map<String, Object>> downstreamBillMap = ProfitSettlePriceHelper.queryDownstreamBills(priceDetails, allSrcIds, "srcid");
            // Runs before source entries are grouped, so the grouping below reads sourcetype and
            // srcentryid as they stand after replaceOrderWithDownstream.
            ProfitSettlePriceHelper.replaceOrderWithDownstream(priceDetails, allSrcIds, downstreamBillMap, "srcid");
            // 按源单类型分组查询源单分录，验证分录是否存在
            Map<String, Set<Long>> srcEntryIdsByType = new HashMap<>(16);
            for (DynamicObject detail : priceDetails) {
                long srcEntryId = detail.getLong("srcentryid");
                // Details with no source entry ID are not grouped. Because the later lookup map
                // only holds IDs that were queried, these details are always dropped.
                if (srcEntryId == 0) {
                    continue;
                }
                String typeNumber = detail.getString("sourcetype");
                srcEntryIdsByType.computeIfAbsent(typeNumber, k -> new HashSet<>()).add(srcEntryId);
            }
            // Built only for the source types that actually occur, so field mappings are resolved
            // for those bill types alone.
            PcaSettlePriceFieldMapCfg fieldMapCfg = PcaSettlePriceFieldMapCfg.build(srcEntryIdsByType.keySet());
            Map<Long, DynamicObject> srcEntryMap = querySrcBillEntries(srcEntryIdsByType, fieldMapCfg, materialIds);
            List<DynamicObject> validDetails = new ArrayList<>();
            for (DynamicObject detail : priceDetails) {
                long srcEntryId = detail.getLong("srcentryid");
                // Drops details whose source entry was not found or failed the material filter.
                // For example, with entries 101 and 102 where only 101 has a selected material,
                // only the detail for 101 is shown.
                if (!srcEntryMap.containsKey(srcEntryId)) {
                    continue;
                }
                // Rows the helper still flags for downstream replacement are left out of the grid.
                if (ProfitSettlePriceHelper.needDownstreamReplace(detail)) {
                    continue;
                }
                validDetails.add(detail);
            }
            if (validDetails.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("未查询到数据。",
                        "ProfitSettlePriceFormPlugin_2", "macc-pca-mservice-api"));
                return;
            }
            TableValueSetter vs = new TableValueSetter();
            for (DynamicObject detail : validDetails) {
                // Each call appends one row's values to the setter. batchCreateNewEntryRow then
                // creates all rows in a single step rather than one at a time.
                fillLogEntryRow(vs, detail, srcEntryMap);
            }
            ((AbstractFormDataModel) model).batchCreateNewEntryRow("entryentity", vs);
        }
        catch(KDBizException e){
            // Business errors keep their own message but are rethrown as a new exception. The
            // finally block still resets the grid.
            logger.error("queryPriceLogFailed:", e);
            throw new KDBizException(e.getMessage());
        }
        catch (Exception e) {
            // Any other failure is logged with its stack trace and shown to the user only as a
            // generic localized message.
            logger.error("queryPriceLogFailed:", e);
            throw new KDBizException(ResManager.loadKDString("查询失败。",
                    "ProfitSettlePriceFormPlugin_3", "macc-pca-mservice-api"));
        }
        finally {
            // 分页重置到第一页并刷新分录
            EntryGrid grid = this.getControl("entryentity");
            // Page 1 is forced so a new result set is not shown on a page number left over from
            // the previous query.
            AbstractGrid.GridState state = grid.getEntryState();
            state.setCurrentPageIndex(1);
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 构建取价明细查询过滤条件。
     */
    private List<QFilter> buildQueryFilters(Set<String> billTypeNums, String[] billNos) {
        List<QFilter> filters = new ArrayList<>();
        // The list entries are passed as one filter array, and the bill number condition below is
        // a single entry that holds the or-chain.
        filters.add(new QFilter("pricetype", "=", "1"));
        filters.add(new QFilter("sourcetype", "in", billTypeNums));
        // 单据编号可匹配来源、供给或需求单据编号
        QFilter billNoFilter = new QFilter("sourcenum", "in", billNos)
                .or(new QFilter("supplynum", "in", billNos))
                .or(new QFilter("demandnum", "in", billNos));
        // A detail matches if any one of its three numbers is in the list. For example, input "A"
        // matches a row with sourcenum "B" and supplynum "A".
        filters.add(billNoFilter);
        return filters;
    }

    /**
     * 按源单类型分组查询源单分录，用于验证分录是否存在及按物料过滤。
     */
    private Map<Long, DynamicObject> querySrcBillEntries(Map<String, Set<Long>> srcEntryIdsByType, PcaSettlePriceFieldMapCfg fieldMapCfg, Set<Long> materialIds) {
        // Keyed by source entry ID across all bill types, so the caller can look up any detail
        // with one map. Types whose ID set is empty are skipped without a query.
        Map<Long, DynamicObject> result = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> entry : srcEntryIdsByType.entrySet()) {
            String billType = entry.getKey();
            Set<Long> entryIds = entry.getValue();
            if (entryIds.isEmpty()) {
                continue;
            }
            // Called before any field key is read, so a bill type with no field mapping is caught
            // before its query runs.
            fieldMapCfg.requireBill(billType);
            String entryKey = fieldMapCfg.getRequiredFieldKey(billType, "billentry");
            String mappedFields = fieldMapCfg.buildSelectFields(billType, "material", "auxpty");
            // The entry ID is selected under the key entryKey + ".id", and the same string is used
            // to read it back when building the map.
            String selectFields = entryKey + ".id," + mappedFields;
            List<QFilter> qfs = new ArrayList<>();
            qfs.add(new QFilter(entryKey + ".id", "in", entryIds));
            if (materialIds != null && !materialIds.isEmpty()) {
                String materialField = fieldMapCfg.getRequiredFieldKey(billType, "material");
                // Matches on the material's masterid, so the IDs from getMultiBaseIds are compared
                // with master IDs, not version IDs.
                qfs.add(new QFilter(materialField + ".masterid", "in", materialIds));
            }
            DynamicObjectCollection bills = QueryServiceHelper.query(billType, selectFields, qfs.toArray(new QFilter[0]));
            if (bills != null) {
                for (DynamicObject bill : bills) {
                    // Only entries that satisfied every filter end up in the map. An ID seen again
                    // overwrites the earlier entry.
                    result.put(bill.getLong(entryKey + ".id"), bill);
                }
            }
        }
        return result;
    }

    /**
     * 填充取价日志明细分录：
     * 基础字段直接取取价明细值，物料/辅助属性取源单分录值，源单分录缺失时填 0。
     */
    private void fillLogEntryRow(TableValueSetter vs, DynamicObject detail, Map<Long, DynamicObject> srcEntryMap) {
        vs.addField("sourcetype", detail.get("sourcetype"));
        vs.addField("sourcenum", detail.getString("sourcenum"));
        vs.addField("bookdate", detail.getDate("bookdate"));
        vs.addField("pricemode", detail.get("pricemode"));
        // A null result adds no result value for this row. true becomes "S" and false becomes "F".
        Boolean result = (Boolean) detail.get("result");
        if (result != null) {
            vs.addField("result", result ? "S" : "F");
        }
        vs.addField("failreason", detail.getString("failreason"));
        vs.addField("failreason_tag", detail.getString("failreason_tag"));
        vs.addField("supply", detail.get("supply"));
        vs.addField("demand", detail.get("demand"));
        vs.addField("supplytype", detail.get("supplytype"));
        vs.addField("supplynum", detail.getString("supplynum"));
        vs.addField("demandtype", detail.get("demandtype"));
        vs.addField("demandnum", detail.getString("demandnum"));
        // A detail whose entry is missing from srcEntryMap gets 0 for material and auxpty, not an
        // empty value.
        long srcEntryId = detail.getLong("srcentryid");
        DynamicObject srcEntry = srcEntryMap.get(srcEntryId);
        // 物料/辅助属性取源单分录值，取不到时填 0
        if (srcEntry != null) {
            Object material = srcEntry.get("material");
            // Material and auxiliary property come from the source bill entry, not from the price
            // detail row. Null is replaced with 0L.
            vs.addField("material", material == null ? 0L : material);
            Object auxpty = srcEntry.get("auxpty");
            vs.addField("auxpty", auxpty == null ? 0L : auxpty);
        } else {
            vs.addField("material", 0L);
            vs.addField("auxpty", 0L);
        }
        vs.addField("pricerule", detail.get("pricerule"));
        vs.addField("settlepricesrc", detail.getString("settlepricesrc"));
        vs.addField("addnratio", detail.getBigDecimal("addnratio"));
        vs.addField("addnfixedprice", detail.getBigDecimal("addnfixedprice"));
        vs.addField("currency", detail.get("currency"));
        vs.addField("unit", detail.get("unit"));
        vs.addField("price", detail.getBigDecimal("price"));
        vs.addField("taxandprice", detail.getBigDecimal("taxandprice"));
        vs.addField("costamount", detail.getBigDecimal("costamount"));
        vs.addField("settlecurrency", detail.get("settlecurrency"));
        vs.addField("exratedate", detail.getDate("exratedate"));
        vs.addField("settleunit", detail.get("settleunit"));
        vs.addField("settleprice", detail.getBigDecimal("settleprice"));
        vs.addField("settletaxprice", detail.getBigDecimal("settletaxprice"));
        vs.addField("taxrate", detail.get("taxrate"));
        // The IDs are copied onto the row because showLogDetails later reads srcid and srcentryid
        // from the grid to build the log key.
        vs.addField("srcid", detail.getLong("srcid"));
        vs.addField("srcentryid", detail.getLong("srcentryid"));
        vs.addField("supplybillid", detail.getLong("supplybillid"));
        vs.addField("supplierentryid", detail.getLong("supplierentryid"));
        vs.addField("demandbillid", detail.getLong("demandbillid"));
        vs.addField("demandentryid", detail.getLong("demandentryid"));
        vs.addField("operator", detail.get("operator"));
        vs.addField("operatedate", detail.getDate("operatedate"));
    }

}
