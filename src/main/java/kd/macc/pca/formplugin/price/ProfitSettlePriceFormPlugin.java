/*
 * Loads internal-trade settle price details into the entryentity grid, reprices them and confirms
 * the results. A query, run by the queryap or dorefresh operation, filters ism_settlepricedetail
 * by the header fields. It then keeps only details whose source-bill entry passes the charge-off
 * and date checks, sorts them and bulk-creates grid rows. Pricing and confirming group rows by
 * srcid and run them through BizBatchProcessor with a pricing, confirm or price-and-confirm
 * executor, then write each result back by row index. The page-cache key "confirmed" and each
 * row's priceinfo_tag are shared state: a non-empty tag marks a row as priced, shows its log
 * operation and holds back closing until a confirm sets "confirmed" to "true".
 */
package kd.macc.pca.formplugin.price;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.pca.common.helper.ControlResultHelper;
import kd.macc.pca.common.helper.DataChangeHelper;
import kd.macc.pca.common.helper.PcaOrgPermissionHelper;
import kd.macc.pca.common.helper.PcaSettlePriceFieldMapCfg;
import kd.macc.pca.common.helper.ProfitSettlePriceHelper;
import kd.macc.pca.common.model.BizBatchProcessor;
import kd.macc.pca.common.model.PcaCoupleInfo;
import kd.macc.pca.common.model.PcaSettlePriceRowInfo;
import kd.macc.pca.common.model.PcaValidateResult;
import kd.macc.pca.common.model.RePriceResult;
import kd.macc.pca.common.model.handle.impl.PcaRePriceBatchExecutor;
import kd.macc.pca.common.model.handle.impl.PcaSettlePriceConfirmAndPriceExecutor;
import kd.macc.pca.common.model.handle.impl.PcaSettlePriceConfirmExecutor;
import kd.macc.pca.common.utils.CommonUtils;
import kd.macc.pca.common.utils.FormUtils;
import kd.macc.pca.common.utils.PcaParamsHelper;
import kd.macc.pca.lang.FormLang;

/**
 * 利润中心结算价表单插件
 */
public class ProfitSettlePriceFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, EntryGridBindDataListener {
    private static final Log logger = LogFactory.getLog(ProfitSettlePriceFormPlugin.class);
    /**
     * Largest allowed date span in whole days. validateDateRange blocks the query once the span
     * reaches 31, and adjustDateRangeIfExceed shows the same tip while the dates are being edited.
     */
    private static final int MAX_DATE_RANGE_DAYS = 31;
    /**
     * Charge-off flags on the source bills. filterAndQuerySrcBills keeps only bills where both
     * flags are false.
     */
    private static final String IS_CHARGE_OFF = "ischargeoff";
    private static final String IS_CHARGE_OFFED = "ischargeoffed";

    /**
     * Operation keys that afterDoOperation dispatches on. queryap and dorefresh both run doQuery.
     */
    private static final String QUERY_OP_COLUMN = "queryap";
    private static final String REFRESH_OP_COLUMN = "dorefresh";
    private static final String BATCHPRICE_OP_COLUMN = "batchprice";
    private static final String CONFIRM_OP_COLUMN = "confirm";
    private static final String PRICECONFIRM_OP_COLUMN = "priceconfirm";
    private static final String BATCHPRICECONFIRM_OP_COLUMN = "batchpriceconfirm";
    /**
     * Grid operation column that holds the querylog item. hidePriceLogOp shows or hides that item
     * row by row.
     */
    private static final String PRICELOG_OP_COLUMN = "pricelog";
    private static final String PRICELOG_VIEW_OP = "querylog";
    /**
     * Cap on the failure entries passed to the result dialogs, applied through truncateList.
     */
    private static final int MAX_DISPLAY_LIST_SIZE = 100;

    /**
     * Row ceiling of 100,000. Each query asks for one more row than this, so an oversized result
     * can be detected and rejected instead of being cut off silently.
     */
    private static final int MAX_SIZE = 10_0000;
    /**
     * Price source that every detail query excludes through buildCommonQueryFilters.
     */
    private static final String PRICE_SRC_ACTUAL_COST = "acp";
    /**
     * Fields doQuery copies from each price detail into a grid row. settlepricesrc and pricerule
     * are redirected into their _old columns. The list also forms the base of the detail select
     * list.
     */
    private static final String[] INTERNAL_TRADE_PRICE_FIELDS = {
            "id", "sourcenum", "sourcetype", "srcid", "srcentryid",
            "supply", "demand", "supplytype", "demandtype",
            "supplynum", "demandnum", "supplybillid", "supplierentryid",
            "demandbillid", "demandentryid", "groupnumber", "groupseq",
            "settlepricesrc", "pricerule", "settlecurrency"
    };

    /**
     * Select list for the detail query: the copied fields plus settletaxprice, which doQuery
     * stores in settleprice_old.
     */
    private static final String PRICE_DETAIL_SELECT_FIELDS =
            String.join(",", INTERNAL_TRADE_PRICE_FIELDS) + "," + "settletaxprice";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A click on billno opens a bill-number input dialog. click opens it and closedCallBack
        // receives its result.
        this.addClickListeners("billno");
        // These F7 fields route to beforeF7Select, which narrows the orgs and profit centers that
        // can be picked.
        FormUtils.addF7Listener(this,  "balanceorg_q","oppositeorg_q", "supprofit_q", "demprofit_q");
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Each grid data bind calls entryGridBindData, so the log-operation visibility is
        // recomputed for whatever page is rendered.
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        MulComboEdit billType = this.getView().getControl("billtypebiz");
        // Fills the billtypebiz multi-select with the bill types the helper supplies, before the
        // first bind.
        ProfitSettlePriceHelper.fillBillTypeCombo(billType);

        // 默认查询条件
        long currentOrgId = RequestContext.get().getOrgId();
        // An org id of 0 means the request has no current org, so the settlement-org filter is
        // left empty.
        if (currentOrgId != 0L) {
            getModel().setValue("balanceorg_q", new Long[] {currentOrgId});
        }

        Calendar cal = Calendar.getInstance();
        Date endDate = cal.getTime();
        // The default range is the last 30 days ending now. That span is 30 whole days, so it
        // passes the 31-day limit on the first query.
        cal.add(Calendar.DAY_OF_MONTH, -30);
        getModel().setValue("daterange_startdate", cal.getTime());
        getModel().setValue("daterange_enddate", endDate);
    }

    /**
     * Runs on every grid bind, including page changes, so the log item follows the page that is
     * now shown.
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        hidePriceLogOp();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("billno".equals(((Control) evt.getSource()).getKey())) {
            ProfitSettlePriceHelper.openBillNoInputDialog(this.getView(), this.getModel(), this, "billno");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Every returning dialog is passed to the helper together with the billno field key and
        // the view.
        ProfitSettlePriceHelper.handleClosedCallBack(event, this.getModel(), "billno", this.getView());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String opKey = event.getOperateKey();
        // Dispatches on the operation key after the platform has run the operation.
        // batchpriceconfirm and unknown keys do nothing here. The price-and-confirm-all path is
        // reached through confirmCallBack instead.
        switch (opKey) {
            case QUERY_OP_COLUMN:
            case REFRESH_OP_COLUMN:
                doQuery(event);
                break;
            case BATCHPRICE_OP_COLUMN:
                doBatchPrice();
                break;
            case CONFIRM_OP_COLUMN:
                doConfirm();
                break;
            case PRICECONFIRM_OP_COLUMN:
                doPriceAndConfirm();
                break;
            case PRICELOG_VIEW_OP:
                doQueryLog();
                break;
            case BATCHPRICECONFIRM_OP_COLUMN:
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String confirmed = this.getView().getPageCache().get("confirmed");
        // Closing is held back only when the page is not marked confirmed and at least one row
        // still carries priceinfo_tag. The user then decides in confirmCallBack under the
        // closeConfirm id.
        if (!"true".equals(confirmed)) {
            if (hasPricedRows()) {
                e.setCancel(true);
                this.getView().showConfirm(FormLang.unconfirmedPriceDataExit(), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("closeConfirm", this));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        switch (evt.getCallBackId()) {
            case "closeConfirm":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // Setting confirmed before close lets the second beforeClosed pass straight
                    // through without asking again.
                    this.getView().getPageCache().put("confirmed", "true");
                    this.getView().close();
                }
                break;
            case "priceConfirmAll":
                // Yes on the price-all prompt from doPriceAndConfirm reprices and confirms every
                // row in the grid.
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    doBatchPriceAndConfirm();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true at the first row with a non-empty priceinfo_tag. An empty grid gives false.
     */
    private boolean hasPricedRows() {
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount("entryentity");
        for (int i = 0; i < rowCount; i ++) {
            String priceInfoTag = (String) model.getValue("priceinfo_tag", i);
            if (StringUtils.isNotEmpty(priceInfoTag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears priceinfo and priceinfo_tag on the rows the confirm executor passed. Those rows then
     * stop counting as priced for the close check and for log display.
     */
    private void clearPriceInfoForPassedRows(List<PcaValidateResult> validateResults) {
        IDataModel model = this.getModel();
        for (PcaValidateResult vr : validateResults) {
            for (PcaCoupleInfo couple : vr.getPassedRows()) {
                // The row index is the one recorded in PcaSettlePriceRowInfo when the rows were
                // grouped, so the grid must not have been re-queried in between.
                int rowIndex = couple.getRowInfo().getIndex();
                model.setValue("priceinfo", null, rowIndex);
                model.setValue("priceinfo_tag", null, rowIndex);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // An explicit false in DataChangeHelper's thread-local flag skips all handling below,
        // including the repricing on settleprice. A null or true value proceeds.
        Boolean trigger = DataChangeHelper.triggerChangeEventLocal.get();
        if (trigger != null && !trigger) {
            return;
        }
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "daterange_startdate":
            case "daterange_enddate":
                adjustDateRangeIfExceed();
                break;
            // Changing an org side clears that side's profit-center filter, because
            // beforeSelectProfitCenter offers only the centers of the chosen orgs.
            case "balanceorg_q":
                getModel().setValue("supprofit_q", null);
                break;
            case "oppositeorg_q":
                getModel().setValue("demprofit_q", null);
                break;
            case "settleprice": // 结算单价/含税单价变化，触发模拟重新取价
                onSettlePriceChanged(e);
                break;
            case "settlecurrency": // 结算币别变化，更新priceinfo JSON中的币别
                onSettleCurrencyChanged(e);
                break;
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        // Each org picker excludes the orgs already chosen on the opposite side. Each
        // profit-center picker is limited to its own side's orgs and excludes the centers chosen
        // on the other side.
        switch (key) {
            case "balanceorg_q":
                beforeSelectOrg(event, "oppositeorg_q");
                break;
            case "oppositeorg_q":
                beforeSelectOrg(event, "balanceorg_q");
                break;
            case "supprofit_q":
                beforeSelectProfitCenter(event, "balanceorg_q", "demprofit_q");
                break;
            case "demprofit_q":
                beforeSelectProfitCenter(event, "oppositeorg_q", "supprofit_q");
                break;
            default:
                break;
        }
    }

    /**
     * Row fields that doQueryLog copies into the log form's row data. Base-data values are sent as
     * their primary keys.
     */
    private static final String[] LOG_CARRY_FIELDS = {
        "sourcetype", "sourcenum", "srcid", "srcentryid",
        "supply", "demand", "supplytype", "supplynum", "demandtype",
        "demandnum", "material", "auxpty",
        "supplybillid", "supplierentryid", "demandbillid", "demandentryid"
    };

    private void doQueryLog() {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectedRows = entryGrid.getSelectRows();
        // Only the first selected row is logged. With no selection nothing happens and no tip is
        // shown.
        if (selectedRows == null || selectedRows.length == 0) {
            return;
        }
        int rowIndex = selectedRows[0];
        IDataModel model = getModel();
        Map<String, Object> rowMap = new HashMap<>(32);
        for (String field : LOG_CARRY_FIELDS) {
            Object value = model.getValue(field, rowIndex);
            // Base-data objects are reduced to their primary key so that the map serializes to
            // plain JSON values.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            rowMap.put(field, value);
        }
        String priceInfoTag = (String) model.getValue("priceinfo_tag", rowIndex);
        // The price fields come from the JSON stored in priceinfo_tag. A row that has not been
        // priced sends only the carried fields.
        if (StringUtils.isNotEmpty(priceInfoTag)) {
            RePriceResult pr = JSONObject.parseObject(priceInfoTag, RePriceResult.class);
            if (pr != null) {
                rowMap.put("pricerule", pr.getPriceRuleId());
                rowMap.put("settlepricesrc", pr.getPriceSrc());
                rowMap.put("currency", pr.getPriceCurrency());
                rowMap.put("unit", pr.getPriceUnit());
                rowMap.put("price", pr.getPrice());
                rowMap.put("taxandprice", pr.getTaxPrice());
                rowMap.put("settlecurrency", pr.getSettleCurrencyId());
                rowMap.put("exratedate", pr.getExrateDate());
                rowMap.put("settleunit", pr.getSettleUnit());
                rowMap.put("settleprice", pr.getSettlePrice());
                rowMap.put("settletaxprice", pr.getSettleTaxPrice());
                rowMap.put("taxrate", pr.getTaxRate());
                rowMap.put("pricemode", pr.getPriceMode());
                // The success flag is encoded as S or F, the same values fillPriceResult writes
                // into the result column.
                rowMap.put("result", pr.isSuccess() ? "S" : "F");
                rowMap.put("failreason", pr.getFailReason());
                rowMap.put("addnratio", pr.getAddnRatio());
                rowMap.put("addnfixedprice", pr.getAddnFixedPrice());
                rowMap.put("operator", pr.getOperatorId());
                // The operate date is the moment the log is opened, not the moment pricing ran.
                rowMap.put("operatedate", new Date());
            }
        }
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("pca_profitpricelog");
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // fromLink and the serialized row are passed as custom parameters to pca_profitpricelog,
        // opened in a new main tab.
        showParam.getCustomParams().put("fromLink", true);
        showParam.getCustomParams().put("rowData", SerializationUtils.toJsonString(rowMap));
        this.getView().showForm(showParam);
    }


    private void beforeSelectOrg(BeforeF7SelectEvent event, String excludeOrgKey) {
        ListShowParameter lsp = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(lsp.getListFilterParameter().getQFilters());
        filters.removeIf(f -> "id = -1".equals(f.toString())); // 移除默认的空过滤条件

        // Starts from the orgs the user is permitted for pca_profitsettleprice and removes those
        // already picked on the opposite side. For example, permitted {1,2,3} with {2} chosen
        // opposite leaves {1,3}.
        List<Long> permissionOrgIds = PcaOrgPermissionHelper.getPermissionOrg("pca_profitsettleprice");
        Set<Long> excludeOrgIds = ControlResultHelper
            .getMultiBaseIds((DynamicObjectCollection) this.getModel().getValue(excludeOrgKey));
        if (CommonUtils.collectionIsNotEmpty(excludeOrgIds)) {
            permissionOrgIds.removeAll(excludeOrgIds);
        }
        filters.add(new QFilter("id", "in", permissionOrgIds));
        lsp.getListFilterParameter().setQFilters(filters);
    }

    private void beforeSelectProfitCenter(BeforeF7SelectEvent event, String orgFieldKey, String excludePcKey) {
        ListShowParameter lsp = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(lsp.getListFilterParameter().getQFilters());
        filters.removeIf(f -> "id = -1".equals(f.toString()));

        Set<Long> orgIds = ControlResultHelper
            .getMultiBaseIds((DynamicObjectCollection) this.getModel().getValue(orgFieldKey));
        // With no org chosen on this side, the current request org is used instead, so the list
        // shows that org's profit centers.
        if (CommonUtils.collectionIsEmpty(orgIds)) {
            orgIds = new HashSet<>(1);
            orgIds.add(RequestContext.get().getOrgId());
        }
        Set<Long> profitCenterIds = ProfitCenterHelper.getProfitCenterIds(orgIds);
        filters.add(new QFilter("id", "in", profitCenterIds));

        // Centers already chosen on the opposite side are excluded, so a center cannot be picked
        // as both supplier and demander.
        Set<Long> excludeIds = ControlResultHelper
            .getMultiBaseIds((DynamicObjectCollection) this.getModel().getValue(excludePcKey));
        if (CommonUtils.collectionIsNotEmpty(excludeIds)) {
            filters.add(new QFilter("id", "not in", excludeIds));
        }

        lsp.getListFilterParameter().setQFilters(filters);
    }

    private void doQuery(AfterDoOperationEventArgs event) {
        IDataModel model = getModel();
        Set<Long> supProfitQ = ControlResultHelper
            .getMultiBaseIds((DynamicObjectCollection) model.getValue("supprofit_q"));
        Set<Long> demProfitQ = ControlResultHelper
            .getMultiBaseIds((DynamicObjectCollection) model.getValue("demprofit_q"));
        // A supplier profit center and at least one business object are required. The demand
        // center is optional.
        if (CommonUtils.collectionIsEmpty(supProfitQ)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“供应方利润中心”。",
                "ProfitSettlePriceFormPlugin_0", "macc-pca-mservice-api"));
            return;
        }
        Set<String> billTypeNums = ControlResultHelper
            .getMultiSelectSet((String) model.getValue("billtypebiz"));
        if (CommonUtils.collectionIsEmpty(billTypeNums)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“业务对象”。",
                "ProfitSettlePriceFormPlugin_1", "macc-pca-mservice-api"));
            return;
        }
        Date startDate = (Date) model.getValue("daterange_startdate");
        Date endDate = (Date) model.getValue("daterange_enddate");
        // A span of 31 days or more stops the query after validateDateRange has shown its tip.
        if (!validateDateRange(startDate, endDate)) {
            return;
        }
        String priceSrc = (String) model.getValue("pricesrc_q");
        String[] billNos = parseBillNos();
        boolean onlyEmptyPrice = (Boolean) model.getValue("onlyemptysettleprice");
        List<QFilter> filters = buildCommonQueryFilters(supProfitQ, demProfitQ, billTypeNums, priceSrc, billNos, onlyEmptyPrice);
        // Old rows and the confirmed flag are cleared before querying. A query that finds nothing
        // therefore leaves an empty, unconfirmed grid.
        model.deleteEntryData("entryentity");
        this.getView().getPageCache().put("confirmed", null); // 清除之前的确认状态
        try {
            DynamicObjectCollection priceDetails = QueryServiceHelper.query("ism_settlepricedetail",
                    PRICE_DETAIL_SELECT_FIELDS, filters.toArray(new QFilter[0]), null, MAX_SIZE + 1);
            if (priceDetails == null || priceDetails.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("未查询到数据。",
                        "ProfitSettlePriceFormPlugin_2", "macc-pca-mservice-api"));
                return;
            }
            if (priceDetails.size() > MAX_SIZE) {
                throw new KDBizException(FormLang.exceedMaxCount());
            }
            // 按单据类型收集srcId
            Map<String, Set<Long>> srcBillIdsByType = new HashMap<>(16);
            for (DynamicObject detail : priceDetails) {
                long supplyEntryId = detail.getLong("supplierentryid");
                long demandEntryId = detail.getLong("demandentryid");
                // Details with a demand entry but no supplier entry are skipped when source ids
                // are gathered. They survive the later filter only if another detail collected the
                // same source bill.
                if (supplyEntryId == 0L && demandEntryId != 0L) {
                    continue;
                }
                long srcId = detail.getLong("srcid");
                // A srcid of 0 is treated as having no source bill, so the detail later drops out.
                if (srcId != 0L) {
                    String typeNumber = detail.getString("sourcetype");
                    CommonUtils.mapGetSetValue(srcBillIdsByType, typeNumber).add(srcId);
                }
            }
            //执行查询源单数据
            PcaSettlePriceFieldMapCfg fieldMapCfg = PcaSettlePriceFieldMapCfg.build(srcBillIdsByType.keySet());
            Map<Long, DynamicObject> srcBillEntryMap = filterAndQuerySrcBills(srcBillIdsByType, startDate, endDate, fieldMapCfg);
            // 只保留源单分录查询到的明细
            List<DynamicObject> validDetails = new ArrayList<>();
            // Keeps only details whose source entry came back. Entries that were charged off, fell
            // outside the date range or were never queried drop out.
            for (DynamicObject detail : priceDetails) {
                long srcEntryId = detail.getLong("srcentryid");
                if (!srcBillEntryMap.containsKey(srcEntryId)) {
                    continue;
                }
                validDetails.add(detail);
            }

            if (validDetails.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("未查询到数据。",
                        "ProfitSettlePriceFormPlugin_2", "macc-pca-mservice-api"));
                return;
            }
            // 按单据日期倒序排
            validDetails.sort((a, b) -> {
                DynamicObject sa = srcBillEntryMap.get(a.getLong("srcentryid"));
                DynamicObject sb = srcBillEntryMap.get(b.getLong("srcentryid"));
                Date ta = sa != null ? (Date) ProfitSettlePriceHelper.safeGetValue(sa, "biztime", null) : null;
                Date tb = sb != null ? (Date) ProfitSettlePriceHelper.safeGetValue(sb, "biztime", null) : null;
                if (ta != null || tb != null) {
                    // 至少有一个日期不为空，空值放到最后
                    if (ta == null) {
                        return 1;
                    }
                    if (tb == null) {
                        return -1;
                    }
                    // 日期降序（忽略时间部分，转换为天数比较）
                    long dayA = ta.getTime() / (24 * 60 * 60 * 1000);
                    long dayB = tb.getTime() / (24 * 60 * 60 * 1000);
                    if (dayB != dayA) {
                        return Long.compare(dayB, dayA);
                    }
                }
                // 日期相同(或都为空)，按单据编号逆序
                String billNoA = a.getString("sourcenum");
                String billNoB = b.getString("sourcenum");
                if (billNoA == null) {
                    billNoA = "";
                }
                if (billNoB == null) {
                    billNoB = "";
                }
                // A null bill number compares as the empty string. Comparing b to a gives
                // descending order, for example B002 before B001.
                return billNoB.compareTo(billNoA);
            });

            //执行创建entry
            TableValueSetter vs = new TableValueSetter();
            // Builds one grid row per valid detail in sorted order inside a TableValueSetter. All
            // rows are then created in a single batch call.
            for (DynamicObject detail : validDetails) {
                // 复制内部交易结算价明细字段到单据体
                for (String field : INTERNAL_TRADE_PRICE_FIELDS) {
                    Object value = detail.get(field);
                    // Null detail values are not added, so those columns keep their defaults.
                    if (value != null) {
                        // 价格来源和取价规则写入原值字段，避免覆盖本次取价结果
                        if ("settlepricesrc".equals(field)) {
                            vs.addField("settlepricesrc_old", value);
                        } else if ("pricerule".equals(field)) {
                            vs.addField("pricerule_old", value);
                        } else {
                            vs.addField(field, value);
                        }
                    }
                }
                // 取源单分录数据，回填业务日期
                long srcEntryId = detail.getLong("srcentryid");
                DynamicObject srcEntry = srcBillEntryMap.get(srcEntryId);
                // srcEntry is always found here, because validDetails holds only details with a
                // mapped source entry.
                vs.addField("biztime", ProfitSettlePriceHelper.safeGetValue(srcEntry, "biztime", null));

                // 结算价明细的含税结算单价保存到原结算单价字段中
                vs.addField("settleprice_old", detail.get("settletaxprice"));
                //加载源单分录上的其他字段
                loadSrcBillEntryFields(vs, srcEntry);
            }
            ((AbstractFormDataModel) model).batchCreateNewEntryRow("entryentity", vs);
        } catch (KDBizException e) {
            logger.error("queryFailed:", e);
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            logger.error("queryFailed:", e);
            throw new KDBizException(ResManager.loadKDString("查询失败。",
                    "ProfitSettlePriceFormPlugin_3", "macc-pca-mservice-api"));
        } finally {
            // Runs on every outcome, including the early returns. The grid goes back to page one
            // and is refreshed, so later page-based work starts from the first page.
            EntryGrid grid = this.getControl("entryentity");
            AbstractGrid.GridState state = grid.getEntryState();
            state.setCurrentPageIndex(1);
            this.getView().updateView("entryentity");
        }
    }

    private List<QFilter> buildCommonQueryFilters(Set<Long> supProfitQ, Set<Long> demProfitQ, Set<String> billTypeNums, String priceSrc, String[] billNos, boolean onlyEmptyPrice) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("pricetype", "=", "1"));//只取结算价明细的记录
        if (CommonUtils.collectionIsNotEmpty(supProfitQ)) {
            filters.add(new QFilter("supply", "in", supProfitQ));
        }
        if (CommonUtils.collectionIsNotEmpty(demProfitQ)) {
            filters.add(new QFilter("demand", "in", demProfitQ));
        }
        // The multi-select text is split into a set of price-source values.
        Set<String> priceSrcSet = ControlResultHelper.getMultiSelectSet(priceSrc);
        if (CommonUtils.collectionIsEmpty(priceSrcSet)) {
            // 未选择时取全部价格来源
            priceSrcSet = getAllPriceSrcComboValues();
            priceSrcSet.add("");//包含价格来源缺失的记录
        }
        // The set is never empty at this point, because the fallback adds the empty string, so the
        // price-source filter is always applied.
        if (CommonUtils.collectionIsNotEmpty(priceSrcSet)) {
            filters.add(new QFilter("settlepricesrc", "in", priceSrcSet));
        }
        if (billNos != null && billNos.length > 0) {
            filters.add(new QFilter("sourcenum", "in", billNos));
        }
        // The caller has already rejected an empty bill-type set, so this filter is always present
        // when called from doQuery.
        if (CommonUtils.collectionIsNotEmpty(billTypeNums)) {
            filters.add(new QFilter("sourcetype", "in", billTypeNums));
        }

        // 源单类型
        Set<String> allowedBillObjects = new HashSet<>(Arrays.asList(
                "im_purinbill", "im_saloutbill", "im_transinbill", "im_transoutbill"));

        // supplytype 是合法值 或者是空
        filters.add(new QFilter("supplytype", "in", allowedBillObjects)
                .or(new QFilter("supplytype", "=", "")));

        // demandtype 是合法值 或者是空
        filters.add(new QFilter("demandtype", "in", allowedBillObjects)
                .or(new QFilter("demandtype", "=", "")));

        // settlepricesrc 不等于 "acp"
        filters.add(new QFilter("settlepricesrc", "!=", PRICE_SRC_ACTUAL_COST));

        if (onlyEmptyPrice) {
            //(settleprice == 0 || settleprice == null) && (settletaxprice == 0 || settletaxprice == null)
            //或者上一次失败的
            QFilter priceEmpty = new QFilter("settleprice", "=", BigDecimal.ZERO)
                    .or(new QFilter("settleprice", "=", null));
            QFilter taxPriceEmpty = new QFilter("settletaxprice", "=", BigDecimal.ZERO)
                    .or(new QFilter("settletaxprice", "=", null));

            QFilter resultFail = new QFilter("result", "=", false);

            // The grouping is (price empty AND tax price empty) OR result false. For example, a
            // detail with settleprice 0, settletaxprice 12 and result false still passes through
            // the failure branch.
            filters.add(priceEmpty.and(taxPriceEmpty).or(resultFail));
        }
        return filters;
    }

    /**
     * 获取 pricesrc_q 字段 ComboProp 的所有非空候选项值
     */
    private Set<String> getAllPriceSrcComboValues() {
        Set<String> allValues = new HashSet<>(8);
        try {
            ComboProp prop = (ComboProp) getModel().getDataEntityType().findProperty("pricesrc_q");
            if (prop != null) {
                List<ValueMapItem> comboItems = prop.getComboItems();
                if (comboItems != null) {
                    for (ValueMapItem item : comboItems) {
                        String value = (String) item.getValue();
                        // Blank combo values are skipped here. The caller adds the empty string
                        // itself to match details with no price source.
                        if (value != null && !value.isEmpty()) {
                            allValues.add(value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // 异常时返回已收集的值
        }
        return allValues;
    }

    private boolean validateDateRange(Date startDate, Date endDate) {
        // A missing start or end date skips the check and returns true.
        if (startDate != null && endDate != null) {
            // Whole days, truncated. For example, the 1st to the 31st at the same time is 30 and
            // passes, while a span of 30 days and 23 hours also counts as 30. The 1st to the same
            // time 31 days later is 31 and fails.
            long diffDays = (endDate.getTime() - startDate.getTime()) / (24 * 60 * 60 * 1000);
            if (diffDays >= MAX_DATE_RANGE_DAYS) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("日期范围不允许超过31天，请调整日期范围。",
                        "ProfitSettlePriceFormPlugin_4", "macc-pca-mservice-api"));
                return false;
            }
        }
        return true;
    }

    private Map<Long, DynamicObject> filterAndQuerySrcBills(Map<String, Set<Long>> srcBillIdsByType, Date startDate,
            Date endDate, PcaSettlePriceFieldMapCfg fieldMapCfg) {
        // Maps each source entry id to its flattened query row, which holds that entry's columns
        // together with the bill's date.
        Map<Long, DynamicObject> result = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> entry : srcBillIdsByType.entrySet()) {
            String billType = entry.getKey();
            Set<Long> billIds = entry.getValue();
            // A bill type with no collected ids is not queried.
            if (billIds.isEmpty()) {
                continue;
            }

            //只查询必要字段，不要查出全单
            fieldMapCfg.requireBill(billType);
            // The entry key must be mapped for the bill type. The date field is optional, and
            // without it no date filter is applied for that type.
            String entryKey = fieldMapCfg.getRequiredFieldKey(billType,"billentry");
            String biztimeField = fieldMapCfg.getFieldKey(billType, "biztime");//可能为空

            String mappedFields = fieldMapCfg.buildSelectFields(billType,"material","unit","qty","auxpty");

            // 分录上
            StringBuilder selectBuilder = new StringBuilder();
            // The entry id and entry seq are always selected. The seq is aliased as entryseq, the
            // name loadSrcBillEntryFields reads.
            selectBuilder.append(entryKey).append(".id");
            selectBuilder.append(",").append(entryKey).append(".seq").append(" as " + "entryseq");
            if (StringUtils.isNotEmpty(biztimeField)) {
                selectBuilder.append(",").append(biztimeField).append(" as " + "biztime");
            }
            // material/auxpty/unit/qty — fieldMapCfg 返回的带前缀路径
            if (StringUtils.isNotEmpty(mappedFields)) {
                selectBuilder.append(",").append(mappedFields);
            }

            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("id", "in", billIds));
            // 过滤冲销
            filters.add(new QFilter(IS_CHARGE_OFF, "=", false));
            filters.add(new QFilter(IS_CHARGE_OFFED, "=", false));
            // 单据日期范围
            if (startDate != null && StringUtils.isNotEmpty(biztimeField)) {
                filters.add(new QFilter(biztimeField, ">=", startDate));
            }
            if (endDate != null && StringUtils.isNotEmpty(biztimeField)) {
                filters.add(new QFilter(biztimeField, "<=", endDate));
            }

            DynamicObjectCollection bills = QueryServiceHelper.query(billType,
                    selectBuilder.toString(), filters.toArray(new QFilter[0]), null, MAX_SIZE + 1);
            if (bills != null) {
                if (bills.size() > MAX_SIZE) {
                    throw new KDBizException(FormLang.exceedMaxCount());
                }
                // 按源单分录id建立索引（用于后续取单据日期 + 单据体字段）
                for (DynamicObject bill : bills) {
                    // The query returns one row per entry, so keying by entry id keeps every entry
                    // of every bill.
                    long entryId = bill.getLong(entryKey + ".id");
                    result.put(entryId, bill);
                }
            }
        }
        return result;
    }

    /**
     * Copies material, auxpty, unit, qty and entryseq from the source entry into the row being
     * built.
     */
    private void loadSrcBillEntryFields(TableValueSetter batchPatchVS, DynamicObject srcEntry) {
        // With no source entry, these columns are left unset.
        if (srcEntry == null) {
            return;
        }
        Object material = srcEntry.get("material");
        // A null material or unit becomes 0 and a null qty becomes zero, so the grid fields get a
        // defined value.
        batchPatchVS.addField("material", material == null ? 0L : material);
        batchPatchVS.addField("auxpty", ProfitSettlePriceHelper.safeGetValue(srcEntry, "auxpty", 0L));
        Object unit = srcEntry.get("unit");
        batchPatchVS.addField("unit", unit == null ? 0L : unit);
        BigDecimal qty = srcEntry.getBigDecimal("qty");
        batchPatchVS.addField("qty", qty == null ? BigDecimal.ZERO : qty);
        batchPatchVS.addField("entryseq", srcEntry.getInt("entryseq"));
    }

    private String[] parseBillNos() {
        String billNo = (String) this.getModel().getValue("billno");
        // Splitting the billno text is left to the helper. A null or empty array means no
        // bill-number filter in buildCommonQueryFilters.
        return ProfitSettlePriceHelper.parseBillNos(billNo);
    }

    /**
     * Runs the same 31-day check as validateDateRange on each date edit. It only shows a tip and
     * leaves both dates as entered.
     */
    private void adjustDateRangeIfExceed() {
        Date startDate = (Date) getModel().getValue("daterange_startdate");
        Date endDate = (Date) getModel().getValue("daterange_enddate");
        if (startDate != null && endDate != null) {
            long diffDays = (endDate.getTime() - startDate.getTime()) / (24 * 60 * 60 * 1000);
            if (diffDays >= MAX_DATE_RANGE_DAYS) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("日期范围不允许超过31天，请调整日期范围。",
                        "ProfitSettlePriceFormPlugin_4", "macc-pca-mservice-api"));
            }
        }
    }

    private void doBatchPrice() {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectedRows = entryGrid.getSelectRows();

        // Manual pricing needs an explicit selection, unlike confirm, which falls back to the rows
        // already priced.
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                "ProfitSettlePriceFormPlugin_6", "macc-pca-mservice-api"));
            return;
        }
        doPrice(selectedRows, false);
    }

    private void doPrice(int[] selectedRows, boolean isRecomputed) {
        // 取价后清除确认标记
        this.getView().getPageCache().put("confirmed", null);
        IDataModel model = getModel();
        Map<Long, List<PcaSettlePriceRowInfo>> pricedDataMap = new HashMap<>(16);
        // Counts distinct source bill numbers for the total shown in the failure dialog.
        Set<String> allSourceNums = new HashSet<>(selectedRows.length);
        for (int rowIndex : selectedRows) {
            DynamicObject rowEntry = model.getEntryRowEntity("entryentity", rowIndex);
            long srcId = rowEntry.getLong("srcid");
            // Rows are grouped by srcid, so each batch item carries all selected entries of one
            // source bill.
            pricedDataMap.computeIfAbsent(srcId, k -> new ArrayList<>(16)).add(new PcaSettlePriceRowInfo(rowIndex, rowEntry));
            allSourceNums.add(rowEntry.getString("sourcenum"));
        }

        // isRecomputed is true when called from a settleprice edit and false for the batch price
        // operation. It is passed to the executor and also picks the success message.
        BizBatchProcessor<List<PcaSettlePriceRowInfo>, PcaValidateResult> batchProcessor =
            new BizBatchProcessor<>(new PcaRePriceBatchExecutor(isRecomputed), getBatchSize());
        batchProcessor.addAllAndExec(pricedDataMap.values());
        List<PcaValidateResult> validateResults = batchProcessor.doProcess();
        // Merges all batches so that one dialog and one fill pass cover the whole selection.
        PcaValidateResult mergedValidateResult = mergeValidateResults(validateResults);

        // Failures open a pca_settleinfo modal with counts and up to 100 bill and entry failures
        // each. Passed rows are still written back below.
        if (mergedValidateResult.hasErrors()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pca_settleinfo");
            showParameter.getCustomParams().put("totalCount", allSourceNums.size());
            showParameter.getCustomParams().put("failCount", mergedValidateResult.getFailCount());
            showParameter.getCustomParams().put("billFailList",
                SerializationUtils.toJsonString(truncateList(mergedValidateResult.getBillFailList())));
            showParameter.getCustomParams().put("entryFailList",
                SerializationUtils.toJsonString(truncateList(mergedValidateResult.getEntryFailList())));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("取价结果", "ProfitSettlePriceFormPlugin_7",
                "macc-pca-mservice-api"));
            getView().showForm(showParameter);
        }

        List<PcaCoupleInfo> passedRows = mergedValidateResult.getPassedRows();
        // Nothing was priced, so the grid and the log items stay as they were.
        if (passedRows.isEmpty()) {
            return;
        }

        // 回填取价结果
        fillPriceResult(passedRows);

        // Visibility is recomputed after priceinfo_tag is written, so newly priced rows show the
        // log item.
        hidePriceLogOp();
        this.getView().updateView("entryentity");
        // A success tip appears only when no batch reported an error. Otherwise the failure dialog
        // is the only feedback.
        if (!mergedValidateResult.hasErrors()) {
            if (!isRecomputed) {
                this.getView().showSuccessNotification(ResManager.loadKDString(
                    "取价完成，取价结果详情可操作“查看”联查取价日志。",
                    "ProfitSettlePriceFormPlugin_8", "macc-pca-mservice-api"));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString(
                    "手工取价完成，取价结果详情可操作“查看”联查取价日志。",
                    "ProfitSettlePriceFormPlugin_10", "macc-pca-mservice-api"));
            }
        }
    }

    /**
     * Concatenates the passed rows, failed rows and both failure lists from every batch, in batch
     * order, into a new result.
     */
    private static PcaValidateResult mergeValidateResults(List<PcaValidateResult> validateResults) {
        PcaValidateResult merged = new PcaValidateResult();
        for (PcaValidateResult vr : validateResults) {
            merged.getPassedRows().addAll(vr.getPassedRows());
            merged.getFailedRows().addAll(vr.getFailedRows());
            merged.getBillFailList().addAll(vr.getBillFailList());
            merged.getEntryFailList().addAll(vr.getEntryFailList());
        }
        return merged;
    }

    private void fillPriceResult(List<PcaCoupleInfo> passedRows) {
        IDataModel model = getModel();
        for (PcaCoupleInfo coupleInfo : passedRows) {
            int rowIndex = coupleInfo.getRowInfo().getIndex();
            RePriceResult pr = coupleInfo.getPriceResult();
            if (pr == null) {
                continue; // 正常不会
            }
            //会变更的字段，要走这里，而不是直接回填
            DataChangeHelper.setValue(model, "settlecurrency", pr.getSettleCurrencyId() != 0L ? pr.getSettleCurrencyId() : null, rowIndex, false);
            // The tax-inclusive settle price is what goes into settleprice.
            DataChangeHelper.setValue(model, "settleprice", pr.getSettleTaxPrice(), rowIndex, false);

            model.setValue("pricemode", pr.getPriceMode(), rowIndex);
            model.setValue("settlepricesrc", pr.getPriceSrc(), rowIndex);
            model.setValue("pricerule", pr.getPriceRuleId() != 0L ? pr.getPriceRuleId() : null, rowIndex);
            model.setValue("result", pr.isSuccess() ? "S" : "F", rowIndex);
            //冗余一个JSON存储
            String priceInfoJson = JSONObject.toJSONString(pr);
            model.setValue("priceinfo", priceInfoJson, rowIndex);
            model.setValue("priceinfo_tag", priceInfoJson, rowIndex);
        }

    }

    private void doConfirm() {
        IDataModel model = getModel();
        int rowCount = model.getEntryRowCount("entryentity");
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectedRows = entryGrid.getSelectRows();

        Set<Integer> targetRows;
        // Selected rows take priority. Without a selection, every row carrying priceinfo_tag is a
        // candidate.
        if (selectedRows != null && selectedRows.length > 0) {
            targetRows = new HashSet<>(selectedRows.length);
            for (int row : selectedRows) {
                targetRows.add(row);
            }
        } else {
            targetRows = loadPricedRows();
        }

        if (targetRows.isEmpty()) {
            this.getView().showTipNotification(FormLang.pcaNoConfirmPriceData());
            return;
        }

        Map<Long, List<PcaSettlePriceRowInfo>> pricedDataMap = new HashMap<>(16);
        // Indexes at or past the current row count are dropped.
        int[] pricedIndexes = targetRows.stream().mapToInt(Integer::intValue).filter(i -> i < rowCount).toArray();
        for (int rowIndex : pricedIndexes) {
            DynamicObject rowEntry = model.getEntryRowEntity("entryentity", rowIndex);
            // Only rows whose last pricing succeeded (result S) and that still carry priceinfo_tag
            // are confirmed. Other rows are skipped without notice.
            if ("S".equals(rowEntry.getString("result")) && !StringUtils.isEmpty(rowEntry.getString("priceinfo_tag"))) {
                long srcId = rowEntry.getLong("srcid");
                pricedDataMap.computeIfAbsent(srcId, k -> new ArrayList<>(16)).add(new PcaSettlePriceRowInfo(rowIndex, rowEntry));
            }
        }
        if (pricedDataMap.isEmpty()) {
            this.getView().showTipNotification(FormLang.pcaNoConfirmPriceData());
            return;
        }
        try {
            // A fresh ism_tasklog id ties all batches of this confirm together and is handed to
            // the progress dialog.
            long batchId = DB.genLongId("ism_tasklog");
            BizBatchProcessor<List<PcaSettlePriceRowInfo>, PcaValidateResult> batchProcessor =
                new BizBatchProcessor<>(new PcaSettlePriceConfirmExecutor(batchId), getBatchSize());
            batchProcessor.addAllAndExec(pricedDataMap.values());
            List<PcaValidateResult> validateResults = batchProcessor.doProcess();
            showMergedConfirmResult(validateResults, batchId);
            // After a run without exceptions the page counts as confirmed, and the passed rows
            // lose their price info, so closing no longer asks.
            getView().getPageCache().put("confirmed", "true");
            clearPriceInfoForPassedRows(validateResults);
            this.getView().updateView("entryentity");
        } catch (Exception e) {
            logger.error("利润中心结算取价确认失败:", e);
            this.getView().showErrorNotification(ResManager.loadKDString("确认失败，请重试。",
                "ProfitSettlePriceFormPlugin_11", "macc-pca-mservice-api"));
        }
    }

    private void doPriceAndConfirm() {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectedRows = entryGrid.getSelectRows();
        // With no selection the user is asked first. Yes continues in confirmCallBack with
        // doBatchPriceAndConfirm over all rows.
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().showConfirm(ResManager.loadKDString(
                    "当前操作将对所有数据进行取价并确认，是否执行？",
                    "ProfitSettlePriceFormPlugin_12", "macc-pca-mservice-api"),
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("priceConfirmAll", this));
            return;
        }
        IDataModel model = getModel();
        Map<Long, List<PcaSettlePriceRowInfo>> pricedDataMap = new HashMap<>(16);
        // Unlike doConfirm, rows need not be priced already or have result S, because this
        // executor prices and confirms in one pass.
        for (int rowIndex : selectedRows) {
            DynamicObject rowEntry = model.getEntryRowEntity("entryentity", rowIndex);
            long srcId = rowEntry.getLong("srcid");
            pricedDataMap.computeIfAbsent(srcId, k -> new ArrayList<>(16)).add(new PcaSettlePriceRowInfo(rowIndex, rowEntry));
        }
        doPriceAndConfirmInternal(pricedDataMap);
    }

    private void doBatchPriceAndConfirm() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (entryEntity == null || entryEntity.isEmpty()) {
            return;
        }
        Map<Long, List<PcaSettlePriceRowInfo>> pricedDataMap = new HashMap<>(16);
        // The row index is the position in the entry collection, counted from 0 in iteration
        // order.
        int rowIndex = 0;
        for (DynamicObject rowEntry : entryEntity) {
            long srcId = rowEntry.getLong("srcid");
            pricedDataMap.computeIfAbsent(srcId, k -> new ArrayList<>(16)).add(new PcaSettlePriceRowInfo(rowIndex, rowEntry));
            rowIndex++;
        }
        doPriceAndConfirmInternal(pricedDataMap);
    }

    private void doPriceAndConfirmInternal(Map<Long, List<PcaSettlePriceRowInfo>> pricedDataMap) {
        // The confirmed flag is cleared first, so a failure leaves the page unconfirmed.
        this.getView().getPageCache().put("confirmed", null);
        try {
            long batchId = DB.genLongId("ism_tasklog");
            BizBatchProcessor<List<PcaSettlePriceRowInfo>, PcaValidateResult> batchProcessor =
                new BizBatchProcessor<>(new PcaSettlePriceConfirmAndPriceExecutor(batchId), getBatchSize());
            batchProcessor.addAllAndExec(pricedDataMap.values());
            List<PcaValidateResult> validateResults = batchProcessor.doProcess();

            // Results are written inside the model's beginInit/endInit bracket instead of as
            // ordinary field edits.
            getModel().beginInit();
            fillPriceConfirmResultToModel(validateResults);
            getModel().endInit();

            // The dialog is shown after the fill, so the grid already holds the new values when
            // the result appears.
            showMergedConfirmResult(validateResults, batchId);
            this.getView().getPageCache().put("confirmed", "true");
            hidePriceLogOp();
            this.getView().updateView("entryentity");
        } catch (Exception e) {
            logger.error("利润中心取价并确认失败:", e);
            this.getView().showErrorNotification(ResManager.loadKDString("确认失败，请重试。",
                "ProfitSettlePriceFormPlugin_11", "macc-pca-mservice-api"));
        }
    }

    /**
     * 将 doPriceAndConfirm 模式下的取价结果按行索引回填到 Model
     */
    private void fillPriceConfirmResultToModel(List<PcaValidateResult> validateResults) {
        IDataModel model = getModel();
        for (PcaValidateResult result : validateResults) {
            // Reads each batch's getRowCoupleMap list rather than getPassedRows, and skips entries
            // without a price result.
            List<PcaCoupleInfo> rowCoupleMap = result.getRowCoupleMap();
            for (PcaCoupleInfo coupleInfo : rowCoupleMap) {
                int rowIndex = coupleInfo.getRowInfo().getIndex();
                RePriceResult pr = coupleInfo.getPriceResult();
                if (pr == null) {
                    continue;
                }
                //会变更的字段，要走这里，而不是直接回填
                DataChangeHelper.setValue(model, "settlecurrency", pr.getSettleCurrencyId() != 0L ? pr.getSettleCurrencyId() : null, rowIndex, false);
                DataChangeHelper.setValue(model, "settleprice", pr.getSettleTaxPrice(), rowIndex, false);

                model.setValue("pricemode", pr.getPriceMode(), rowIndex);
                model.setValue("settlepricesrc", pr.getPriceSrc(), rowIndex);
                model.setValue("pricerule", pr.getPriceRuleId() != 0L ? pr.getPriceRuleId() : null, rowIndex);
                model.setValue("result", pr.isSuccess() ? "S" : "F", rowIndex);

                // 错误行保留priceinfo json（用于查看失败原因），成功行置空
                String priceInfoJson = !pr.isSuccess() ? JSONObject.toJSONString(pr) : null;

                // A null tag on success means confirmed rows no longer count as priced or show the
                // log item, while failed rows keep their reason for the log.
                model.setValue("priceinfo", priceInfoJson, rowIndex);
                model.setValue("priceinfo_tag", priceInfoJson, rowIndex);
            }
        }
    }

    /**
     * 合并展示多批次的确认结果
     */
    private void showMergedConfirmResult(List<PcaValidateResult> validateResults, long batchId) {
        // With no batches, no dialog is shown.
        if (validateResults.isEmpty()) {
            return;
        }
        List<Map<String, String>> allBillFailList = new ArrayList<>();
        List<Map<String, String>> allEntryFailList = new ArrayList<>();
        for (PcaValidateResult vr : validateResults) {
            allBillFailList.addAll(vr.getBillFailList());
            allEntryFailList.addAll(vr.getEntryFailList());
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pca_confirmprogress");
        showParameter.getCustomParams().put("confirmBillFailList",
            SerializationUtils.toJsonString(truncateList(allBillFailList)));
        showParameter.getCustomParams().put("confirmEntryFailList",
            SerializationUtils.toJsonString(truncateList(allEntryFailList)));
        // The batch id from DB.genLongId is passed to the progress form as a string.
        showParameter.getCustomParams().put("batchid", String.valueOf(batchId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(FormLang.confirmValidateCaption());
        getView().showForm(showParameter);
    }

    /**
     * Returns the list itself when it has 100 or fewer items, otherwise a new list of the first
     * 100. For example, 250 failures show the first 100.
     */
    private static <T> List<T> truncateList(List<T> list) {
        if (list.size() <= MAX_DISPLAY_LIST_SIZE) {
            return list;
        }
        return new ArrayList<>(list.subList(0, MAX_DISPLAY_LIST_SIZE));
    }

    private void onSettlePriceChanged(PropertyChangedArgs e) {
        // 结算单价/含税单价变化，触发模拟重新取价
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        doPrice(new int[]{rowIndex}, true);
    }

    private void onSettleCurrencyChanged(PropertyChangedArgs e) {
        // 结算币别变化，更新priceinfo JSON中的币别信息
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        IDataModel model = getModel();
        String priceInfoTag = (String) model.getValue("priceinfo_tag", rowIndex);
        // A row that was never priced, or whose tag was cleared by a confirm, has no JSON to
        // update.
        if (StringUtils.isEmpty(priceInfoTag)) {
            return;
        }
        RePriceResult pr = JSONObject.parseObject(priceInfoTag, RePriceResult.class);
        if (pr == null) {
            return;
        }
        // 更新priceinfo中的结算币别
        Object currencyVal = model.getValue("settlecurrency", rowIndex);
        // A cleared currency, or a value that is not a DynamicObject, becomes id 0 in the JSON.
        long newCurrencyId = 0L;
        if (currencyVal instanceof DynamicObject) {
            newCurrencyId = ((DynamicObject) currencyVal).getLong("id");
        }
        pr.setSettleCurrencyId(newCurrencyId);

        // Both priceinfo and priceinfo_tag get the updated JSON, so the log view and the confirm
        // see the new currency.
        String updatedJson = JSONObject.toJSONString(pr);
        model.setValue("priceinfo", updatedJson, rowIndex);
        model.setValue("priceinfo_tag", updatedJson, rowIndex);
    }

    private void hidePriceLogOp() {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        List<String> opIds = Collections.singletonList(PRICELOG_VIEW_OP);
        Set<Integer> priced = loadPricedRows();
        int totalRowCount = getModel().getEntryRowCount("entryentity");
        int pageSize = entryGrid.getPageRow();
        int currentPage = entryGrid.getEntryState().getCurrentPageIndex();
        // Only rows on the current page are touched, using page-relative indexes. For example,
        // page 3 with 20 rows per page covers global rows 40 to 59, addressed as 0 to 19. The last
        // page stops at the row count.
        int startIndex = (currentPage - 1) * pageSize;
        int endIndex = Math.min(startIndex + pageSize, totalRowCount);
        for (int globalIndex = startIndex; globalIndex < endIndex; globalIndex++) {
            int pageRowIndex = globalIndex - startIndex;
            // Priced rows show the querylog item and every other row on the page hides it.
            if (priced.contains(globalIndex)) {
                entryGrid.showOperateItems(PRICELOG_OP_COLUMN, pageRowIndex, opIds);
            } else {
                entryGrid.hideOperateItems(PRICELOG_OP_COLUMN, pageRowIndex, opIds);
            }
        }
    }

    /** 遍历所有行，找出 priceinfo tag 非空的行索引 */
    private Set<Integer> loadPricedRows() {
        // An empty grid gives an empty set. The result is used by the confirm fallback and by log
        // visibility.
        Set<Integer> result = new HashSet<>();
        IDataModel model = getModel();
        int rowCount = model.getEntryRowCount("entryentity");
        for (int i = 0; i < rowCount; i ++) {
            String priceInfoTag = (String) model.getValue("priceinfo_tag", i);
            if (StringUtils.isNotEmpty(priceInfoTag)) {
                result.add(i);
            }
        }
        return result;
    }

    private int getBatchSize() {
        // Every BizBatchProcessor here is built with this size from PcaParamsHelper.
        return PcaParamsHelper.getBatchSize();
    }
}
