/*
 * Edit form for mapping two profit-center fields of a chosen bill entity. Clicking profitcenter or
 * cpprofitcenter opens a column-tree picker that lists only the profit-center fields of that bill,
 * minus the one already picked for the other side. The picked id goes into the matching *key field
 * and the display text into the field itself. The filter grid is bound to the chosen bill: its
 * text is written to billfilterstr_tag just before save and read back into the grid after binding.
 * Changing the bill clears both mappings and the filter.
 */
package kd.macc.pca.formplugin.setting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.bd.entity.property.ProfitCenterProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.cad.business.strategy.IColsSelectStrategy;
import kd.macc.cad.business.strategy.MetaHelper;
import kd.macc.cad.business.strategy.SelectParams;
import kd.macc.pca.common.lang.FormLang;
import kd.macc.pca.common.utils.DynamicObjectUtil;
import kd.macc.pca.common.utils.FilterGridUtils;
import kd.macc.pca.common.utils.FormUtils;
import kd.macc.pca.formplugin.selectstrategy.ProfitCenterSelectStrategy;

/**
 * 盈利中心映射编辑界面插件
 */
public class ProfitMappingEditPlugin extends AbstractFormPlugin implements IBillPlugin {
    /**
     * Key of the filter grid control. It is enabled and disabled together with the two selector
     * fields.
     */
    private static final String FILTERGRIDAP = "filtergridap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two display fields are reached by clicking, and the click opens the field picker
        // instead of editing the text.
        this.addClickListeners(new String[]{"profitcenter", "cpprofitcenter"});
    }


    @Override
    public void afterLoadData(EventObject e) {
        //显示字段清单
        this.setFieldKeyContent();
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置过滤控件
        this.setFilterGridFromText();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        //显示字段清单
        this.setFieldKeyContent();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read; the cases below use its new value.
        ChangeData changeData = e.getChangeSet()[0];
        switch (key) {
            //切换单据时重置字段及过滤条件
            case "bill":
                this.changeBill();
                break;
            case "profitcenter":
                // Blanking a display field also blanks its key, so a stored key never stays behind
                // without a name.
                this.clearFieldByChange((String) changeData.getNewValue(), "profitcenterkey");
                break;
            case "cpprofitcenter":
                this.clearFieldByChange((String) changeData.getNewValue(), "cpprofitcenterkey");
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "profitcenter":
            case "cpprofitcenter":
                this.doClick(key);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        if ("save".equals(key)) {
            // The grid's filter lives only in the control, so it has to be copied into the model
            // field before save reads the model.
            this.beforeSave();
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The action id is the control key that doClick passed into CloseCallBack, which tells the
        // handler which field pair to fill.
        String sourceFldKey = closedCallBackEvent.getActionId();
        switch (sourceFldKey) {
            case "profitcenter":
                selectColsPageCloseCallBack("profitcenterkey", "profitcenter", closedCallBackEvent);
                break;
            case "cpprofitcenter":
                selectColsPageCloseCallBack("cpprofitcenterkey", "cpprofitcenter", closedCallBackEvent);
                break;
            default:
                break;
        }
    }

    /**
     * 清空字段内容
     */
    private void changeBill() {
        this.getModel().setValue("profitcenter", null);
        this.getModel().setValue("profitcenterkey", null);
        this.getModel().setValue("cpprofitcenter", null);
        this.getModel().setValue("cpprofitcenterkey", null);
        DynamicObject bill = (DynamicObject) this.getModel().getValue("bill");
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);
        //清空过滤条件
        filterGrid.SetValue(new FilterCondition());
        if (bill != null) {
            String entityNumber = bill.getString("number");
            FilterGridUtils.setFilterControlType(filterGrid, entityNumber);
            // The selectors and the filter are usable only while a bill is chosen.
            this.getView().setEnable(Boolean.TRUE, FILTERGRIDAP, "profitcenter", "cpprofitcenter");
        } else {
            this.getView().setEnable(Boolean.FALSE, FILTERGRIDAP, "profitcenter", "cpprofitcenter");
        }
        this.getView().updateView(FILTERGRIDAP);
    }

    private void clearFieldByChange(String newValue, String fieldkey) {
        if (StringUtils.isEmpty(newValue)) {
            this.getModel().setValue(fieldkey, null);
        }
    }

    private void setFieldKeyContent() {
        DynamicObject bill = (DynamicObject) this.getModel().getValue("bill");
        if (bill == null) {
            return;
        }
        // Keys are resolved against the chosen bill's metadata. Setting the data-changed flag to
        // false afterwards stops these derived values from marking the record as modified.
        MainEntityType dt = EntityMetadataCache.getDataEntityType(bill.getString("number"));
        this.transLangSetValue(dt, "profitcenterkey", "profitcenter");
        this.transLangSetValue(dt, "cpprofitcenterkey", "cpprofitcenter");
        this.getModel().setDataChanged(false);
    }

    private void selectColsPageCloseCallBack(String fieldKey, String fieldNameKey, ClosedCallBackEvent closedCallBackEvent) {
        JSONArray data = parseReturnData(closedCallBackEvent);
        if (data == null || data.isEmpty()) {
            return;
        }
        // Only the first selected node is used: its "id" is the field key and its "text" is the
        // display name.
        JSONObject jsonObject = data.getJSONObject(0);
        Object sourceFieldKey = jsonObject.get("id");
        Object sourceFieldName = jsonObject.get("text");

        // The picked field is checked again against the bill's metadata, and a non-profit-center
        // choice is refused with a tip.
        boolean validateReturnData = this.validateReturnData(sourceFieldKey.toString());
        if (!validateReturnData) {
            this.getView().showTipNotification(FormLang.noMatchSelectField());
            return;
        }
        IDataModel model = this.getModel();
        model.setValue(fieldNameKey, sourceFieldName);
        model.setValue(fieldKey, sourceFieldKey);
    }

    /**
     * 校验回传数据
     * 必须为盈利中心字段
     *
     * @param fieldValue 回传的字段标识
     * @return 是否为盈利中心字段
     */
    private boolean validateReturnData(String fieldValue) {
        IDataModel model = this.getModel();
        DynamicObject bill = (DynamicObject) model.getValue("bill");
        // Assumes a bill is set; the picker that leads here is only opened when one is.
        String entityName = bill.getString("number");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        // Only the last segment of the returned key, as given by getLastKey, is looked up as a
        // property of the bill.
        IDataEntityProperty property = entityType.findProperty(DynamicObjectUtil.getLastKey(fieldValue));
        return property instanceof ProfitCenterProp;
    }

    private void doClick(String key) {
        //已选单据
        DynamicObject currentEntity = this.getModel().getDataEntity().getDynamicObject("bill");
        if (currentEntity == null) {
            return;
        }
        String entityNumber = currentEntity.getString("number");
        //控件对应的盈利中心策略
        ProfitCenterSelectStrategy strategy = null;
        switch (key) {
            case "profitcenter":
            case "cpprofitcenter":
                // Both keys use the same strategy builder, which decides by key which side to
                // exclude.
                strategy = this.buildProfitCenterStrategy(key);
                break;
            default:
                break;
        }
        // The field's localized display name is used in the picker's caption.
        IDataEntityProperty property = ((BasedataEntityType) this.getModel().getDataEntityType()).findProperty(key);
        String localeValue = property.getDisplayName().getLocaleValue();
        String pageName = FormLang.plsSelectField(localeValue);
        showSelectColsPage(this.getView(), entityNumber, strategy, pageName, new CloseCallBack(this, key));
    }

    private void setFilterGridFromText() {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);
        DynamicObject currentEntity = this.getModel().getDataEntity().getDynamicObject("bill");
        if (currentEntity != null) {
            String entityNumber = currentEntity.getString("number");
            FilterGridUtils.setFilterControlType(filterGrid, entityNumber);
            // A blank stored filter leaves the grid empty after it has been bound to the bill
            // entity.
            String billfilterstr = (String) this.getModel().getDataEntity().get("billfilterstr_tag");
            if (StringUtils.isNotBlank(billfilterstr)) {
                FilterGridUtils.setFilterControlValue(filterGrid, billfilterstr);
            }
            this.getView().setEnable(Boolean.TRUE, FILTERGRIDAP, "profitcenter", "cpprofitcenter");
        } else {
            FilterGridUtils.setFilterControlValue(filterGrid, null);
            this.getView().setEnable(Boolean.FALSE, FILTERGRIDAP, "profitcenter", "cpprofitcenter");
        }
        this.getView().updateView(FILTERGRIDAP);
    }

    private void transLangSetValue(MainEntityType dt, String keyFieldName, String transKeyFieldName) {
        String value = (String) this.getModel().getValue(keyFieldName);
        if (StringUtils.isEmpty(value)) {
            return;
        }
        // When the key resolves to no field, nothing is changed. Otherwise the first value in the
        // map is used as the display text.
        Map<String, String> field = FormUtils.getEntityKey(dt, value);
        if (field == null || field.isEmpty()) {
            return;
        }
        // 取第一个字段名称
        String transLang = field.values().iterator().next();
        this.getModel().setValue(transKeyFieldName, transLang);
    }

    private void beforeSave() {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);
        String filterString = FilterGridUtils.getFilterTextByControl(filterGrid);
        this.getModel().setValue("billfilterstr_tag", filterString);
    }

    private ProfitCenterSelectStrategy buildProfitCenterStrategy(String key) {
        ProfitCenterSelectStrategy strategy = new ProfitCenterSelectStrategy();
        Set<String> selectedFields = new HashSet<>();
        if ("profitcenter".equals(key)) {
            //排除cpprofitcenter已选择的字段
            String fieldKey = (String) this.getModel().getValue("cpprofitcenterkey");
            if (StringUtils.isNotEmpty(fieldKey)) {
                selectedFields.add(DynamicObjectUtil.getLastKey(fieldKey));
            }
        } else if ("cpprofitcenter".equals(key)) {
            //排除profitcenter已选择的字段
            String fieldKey = (String) this.getModel().getValue("profitcenterkey");
            if (StringUtils.isNotEmpty(fieldKey)) {
                selectedFields.add(DynamicObjectUtil.getLastKey(fieldKey));
            }
        }
        strategy.addExcludeFields(selectedFields);
        return strategy;
    }


    /**
     * 展示字段过滤窗口
     *
     * @param view          表单视图
     * @param entityName    单据实体标识
     * @param strategy      选择字段策略
     * @param pageName      选择字段页面名称
     * @param closeCallBack 回调参数
     */
    private void showSelectColsPage(IFormView view, String entityName, IColsSelectStrategy strategy, String pageName, CloseCallBack closeCallBack) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        //字段过滤
        MetaHelper metaHelper = new MetaHelper(strategy, mainEntityType);
        // The strategy has already narrowed the properties, and the tree is then pruned again
        // below before it is serialized for the picker.
        TreeNode treeNode = metaHelper.buildTree();
        //移除非盈利中心字段及空节点
        removeNode(treeNode, (BillEntityType) mainEntityType);
        SelectParams params = new SelectParams();
        params.setJsonTree(SerializationUtils.toJsonString(treeNode));
        FormShowParameter showParameter = new FormShowParameter();
        // The picker receives the tree as JSON through its custom params and opens modally. On
        // close, its return data comes back to closedCallBack under the given action id.
        showParameter.setFormId("mscommon_colstree_select");
        showParameter.setCaption(pageName);
        showParameter.getCustomParams().putAll(params.toMap());
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }


    /**
     * Prunes the tree in place. Leaves whose last key segment is not a profit-center property of
     * the bill are removed, and a branch is dropped when the recursive pass has emptied its child
     * list.
     */
    private void removeNode(TreeNode node, BillEntityType billEntityType) {
        List<TreeNode> child = node.getChildren();
        if (child == null || child.isEmpty()) {
            return;
        }
        Iterator<TreeNode> iterator = child.iterator();
        while (iterator.hasNext()) {
            TreeNode next = iterator.next();
            //非叶子节点
            List<TreeNode> grandson = next.getChildren();
            if (grandson != null && !grandson.isEmpty()) {
                removeNode(next, billEntityType);
                // The child list is checked again after recursion, so that branches left without
                // any profit-center leaf disappear from the picker.
                if (grandson.isEmpty()) {
                    iterator.remove();
                }
                continue;
            }
            //叶子节点
            IDataEntityProperty property = billEntityType.findProperty(DynamicObjectUtil.getLastKey(next.getId()));
            if (!(property instanceof ProfitCenterProp)) {
                iterator.remove();
            }
        }
    }


    /**
     * 解析回传字符串， 转换为JSONArray
     *
     * @return 返回字段的名称与标识
     */
    private JSONArray parseReturnData(ClosedCallBackEvent evt) {
        Object data = evt.getReturnData();
        try {
            // The return data is expected to be a JSON array string. A cast or parse failure is
            // rethrown as a business exception that carries the raw data.
            return JSON.parseArray((String) data);
        } catch (Exception e) {
            throw new KDBizException(FormLang.getMsgReturnDataFail(e.getMessage(), data));
        }
    }

}
