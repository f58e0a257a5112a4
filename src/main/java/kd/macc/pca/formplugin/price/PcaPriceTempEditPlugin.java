/*
 * Shared edit-form logic for settlement price bills, all driven by the header profit center. Its
 * F7 list only offers profit centers that belong to the target org and have a business-org
 * mapping. Choosing one maps it to a business org, checks new permission, clears the entries and
 * seeds an empty row. If entries already exist, a Yes/No confirm is shown, and confirmCallBack
 * then either runs that reset or restores the old value from the page cache. PropertyChangeHelper
 * stop/release wraps the plugin's own setValue calls so that propertyChanged ignores them. Adding
 * entry rows is blocked until a header profit center is set, and new rows copy it.
 */
package kd.macc.pca.formplugin.price;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.pca.common.utils.FormUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.PropertyChangeHelper;

/**
 * 利润中心结算价目表-模版（单据）编辑页面插件
 *
 */
public class PcaPriceTempEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * 为基础资料字段注册F7事件监听
     * @param e EventObject
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both fields send their F7 opening to beforeF7Select, which tells them apart by property
        // name.
        FormUtils.addF7Listener(this, "headprofitcenter", "cprofitcenter");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        // With no operation source the key is empty, so nothing is blocked.
        String key = op != null ? op.getOperateKey() : "";
        if("newentry".equals(key) || "importentry".equals(key)){
            //新增分录行时，如果表头利润中心未录入，不允许新增分录行
            if(getModel().getValue("headprofitcenter") != null){
                return;
            }
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“利润中心”。", "PCA-W-536852", "macc-pca", new Object[0]));
            // Cancelling stops both manual row adding and entry import until a profit center is
            // chosen.
            args.setCancel(true);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "entryentity":
                if (rowDataEntities != null && rowDataEntities.length > 0) {
                    // 更新对应的利润中心
                    for (RowDataEntity rowDataEntity : rowDataEntities) {
                        // Each new row copies whatever header profit center is set when the row is
                        // added.
                        rowDataEntity.getDataEntity().set("profitcenter", getModel().getValue("headprofitcenter"));
                        // 为提升性能，分录大于100时，采用更新表格的方式优化性能
                        if(rowDataEntities.length <= 100){
                            // With 100 rows or fewer, each row's cell is refreshed one at a time.
                            this.getView().updateView("profitcenter", rowDataEntity.getRowIndex());
                        }
                    }
                    if(rowDataEntities.length > 100){
                        // Above 100 rows the whole grid is refreshed once; for example, 150
                        // imported rows give one updateView("entryentity") instead of 150 cell
                        // refreshes.
                        this.getView().updateView("entryentity");
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // While stopChange is in effect, every property change is ignored, super included; this is
        // how the plugin's own setValue calls avoid starting another reset or confirm.
        if (PropertyChangeHelper.isStopChange(this.getPageCache())) {
            return;
        }
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry's old value is used; it is read before the switch so it can
        // be cached.
        Object oldValue = changeSet[0].getOldValue();
        switch (key) {
            // 利润中心
            case "headprofitcenter":
                // 缓存旧的值
                this.getPageCache().put("headprofitcenter", oldValue ==null?"null":((DynamicObject)oldValue).getPkValue().toString());
                // 若利润中心发生切换，单据表体相应内容也需让用户重新维护 a.存在分录时，需要提示；b.不存在分录时，需要根据利润中心，更新业务组织字段
                if (!this.confirmProfitCenterChange()) {
                    // When no confirm was needed, the reset runs at once; otherwise
                    // confirmCallBack runs it after the user answers, and the new value stays in
                    // the model until then.
                    this.initEntryInfo();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 若在切换利润中心时，已经录入过表体分录，则提示用户<利润中心切换，将清除单据信息，是否确认切换？>，
     * 用户确认切换后，将清除表体分录内容信息；若不切换，则还原旧的利润中心信息。
     * @return boolean
     */
    private boolean confirmProfitCenterChange() {
        DynamicObjectCollection priceListEntry = this.getModel().getEntryEntity("entryentity");
        // The callback id "headprofitcenter" sends the answer to confirmCallBack; returning true
        // tells propertyChanged to defer the reset.
        if (priceListEntry.size() > 0) {
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("headprofitcenter", this);
            this.getView().showConfirm(ResManager.loadKDString(
                    "利润中心切换，将清除单据信息，是否确认切换？", "PCA-C-848073",
                    "macc-pca", new Object[0]), MessageBoxOptions.YesNo, confirmCallBack);
            return true;
        }
        return false;
    }

    /**
     * 根据表头利润中心更新业务组织，清空表体分录，并在维度、利润中心、业务组织都有值时新增一行空分录
     */
    private void initEntryInfo() {
        IDataModel model = this.getModel();
        // The new profit center and the dimension are read before changeOrg, which may clear the
        // header field.
        DynamicObject newProfitCenter = (DynamicObject) model.getValue("headprofitcenter");
        //获取维度的值
        DynamicObject dimension = (DynamicObject) model.getValue("dimension");
        // Stops change handling so that changeOrg's writes to org and headprofitcenter do not run
        // propertyChanged again.
        PropertyChangeHelper.stopChange(this.getPageCache());
        //更换表头字段-业务组织
        this.changeOrg(newProfitCenter);
        PropertyChangeHelper.release(this.getPageCache());
        //删除所有表体行
        model.deleteEntryData("entryentity");
        //判断是否带有三个重要参数
        DynamicObject org = (DynamicObject) model.getValue("org");
        // The local newProfitCenter is still set even if changeOrg cleared the field, so a denied
        // permission shows up here as a null org, and no row is created.
        if(dimension != null && newProfitCenter != null && org != null){
            // 初始化价目表行，方便用户录入需要的价目表（只生成分录格式，不参与逻辑运算） 新增一行空的利润中心结算价目表（追加方式新增）
            model.createNewEntryRow("entryentity");
        }
    }

    /**
     * Maps the profit center to its business org through bd_profitcentermapping and sets org only
     * if the user may create bills for that org. Denied permission shows an error and clears both
     * org and profit center. A missing mapping clears only org. A missing parent list view or a
     * null profit center clears both.
     */
    private void changeOrg(DynamicObject newValue) {
        IDataModel model = this.getModel();
        String appId = this.getView().getFormShowParameter().getAppId();
        IListView parentView = (IListView) this.getView().getParentView();
        if (parentView != null && newValue != null) {
            // The permission check uses the parent list's bill form ID, so this only runs when the
            // form was opened from a list.
            String billFormID = parentView.getBillFormId();
            QFilter filter = new QFilter("profitcenter", "=", newValue.getPkValue());
            DynamicObject profitToOrgMapping = BusinessDataServiceHelper.loadSingleFromCache("bd_profitcentermapping", "id,bizorg", new QFilter[]{filter});
            if (profitToOrgMapping != null) {
                DynamicObject org = profitToOrgMapping.getDynamicObject("bizorg");
                Long orgId = (Long) org.getPkValue();
                if (OrgPermissionHelper.isExistNewPermission("15", appId, billFormID, orgId)) {
                    model.setValue("org", orgId);
                } else {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("业务组织“%1$s”无“利润中心结算价目表”的“新增”权限，请联系管理员。", "PCA-E-830884", "macc-pca", new Object[0]), org.getString("name")));
                    model.setValue("org", null);
                    model.setValue("headprofitcenter", null);
                }
            } else {
                model.setValue("org", null);
            }
        } else {
            model.setValue("headprofitcenter", null);
            model.setValue("org", null);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // The answer arrives here because confirmProfitCenterChange used this callback id.
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch (key) {
            case "headprofitcenter":
                // "Yes" runs the reset; any other answer restores the value cached in
                // propertyChanged.
                if ("Yes".equals(evt.getResultValue())) {
                    this.initEntryInfo();
                } else {
                    String oldValue = this.getPageCache().get(key);
                    //停止切换
                    PropertyChangeHelper.stopChange(this.getPageCache());
                    // "null" is the marker propertyChanged caches when there was no previous
                    // profit center; any other value is the old primary key string.
                    if ("null".equals(oldValue)) {
                        this.getModel().setValue(key, null);
                    } else {
                        this.getModel().setValue(key, oldValue);
                    }
                    //恢复切换
                    PropertyChangeHelper.release(this.getPageCache());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String property = e.getProperty().getName();
        switch (property) {
            case "headprofitcenter":
                this.beforeSelectHeadProfitCenter(e);
                break;
            case "cprofitcenter":
                this.beforeSelectDemand(e);
                break;
            default:
                break;
        }
    }

    /**
     * 需求利润中心过滤，不能选择与表头同样的利润中心
     * @param e BeforeF7SelectEvent
     */
    private void beforeSelectDemand(BeforeF7SelectEvent e) {
        DynamicObject headProfitCenter = (DynamicObject)getModel().getValue("headprofitcenter");
        if(headProfitCenter != null){
            // Excludes the header's own profit center by id; with no header chosen, no filter is
            // added.
            QFilter idFilter = new QFilter("id","!=",headProfitCenter.getPkValue());
            e.addCustomQFilter(idFilter);
        }
    }

    /**
     * 过滤表头利润中心：只能选择指定组织（未指定时为当前登录组织）下、且已维护业务组织对应关系的利润中心
     * @param e BeforeF7SelectEvent
     */
    private void beforeSelectHeadProfitCenter(BeforeF7SelectEvent e) {

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Set<Long> orgIds = new HashSet<>(1);
        // SELECT_ORG_ID is read as a String and parsed to Long; without it, the current login org
        // is used.
        if(customParams != null && customParams.get("SELECT_ORG_ID") != null ){
            orgIds.add(Long.valueOf((String) customParams.get("SELECT_ORG_ID")));
        }else {
            RequestContext requestContext = RequestContext.get();
            long orgId = requestContext.getOrgId();
            orgIds.add(orgId);
        }
        // Gets every profit center that belongs to the chosen org.
        Set<Long> profitCenterIds = ProfitCenterHelper.getProfitCenterIds(orgIds);
        QFilter filter = new QFilter("profitcenter", "in", profitCenterIds);
        // Keeps only those profit centers that have a row in bd_profitcentermapping, so a later
        // changeOrg can find their business org.
        DynamicObjectCollection profitToOrgMapping = QueryServiceHelper.query("bd_profitcentermapping", "id,profitcenter,bizorg", new QFilter[]{filter});
        Set<Long> resultProfitCenterIds = new HashSet<>(16);
        if(profitToOrgMapping != null && !profitToOrgMapping.isEmpty()) {
            profitToOrgMapping.forEach(rowData ->{
                resultProfitCenterIds.add((Long)rowData.get("profitcenter"));
            });
        }
        // Restricts the F7 list to the ids that survived the mapping check.
        QFilter profitQfilter = new QFilter("id", "in", resultProfitCenterIds);
        e.addCustomQFilter(profitQfilter);

    }

}
