// Stand-in internals: an open form or list, built from its metadata, driving its plug-ins in the host's order.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.entity.property.ComboProp;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Opens forms and lists by metadata number and replays the host's event order for their plug-ins.
 * open loads or creates the record through Store and builds controls from the fields, entries and
 * "controls" section. It then creates the plug-ins by class name and calls registerListener. After
 * that it fires either beforeCreateListDataProvider, afterLoadData or afterCreateNewData, then
 * beforeBindData, updateView and afterBindData. Each view is pushed onto Screen.FORMS. The shell's
 * action methods (click, clickItem, invokeOperation, f7, clickRow, search) call the matching
 * plug-in or listener callbacks, and show prints the resulting state.
 */
public class FormView implements IListView {
    final Meta meta;
    final FormShowParameter param;
    final FormView parent;
    final boolean list;
    FormModel model;
    final Map<String, Control> controls = new LinkedHashMap<>();
    final List<AbstractFormPlugin> plugins = new ArrayList<>();
    final Map<String, String> cache = new HashMap<>();
    final Map<String, Boolean> visible = new HashMap<>();
    final Map<String, Boolean> enabled = new HashMap<>();
    final List<Long> mainOrgIds = new ArrayList<>();
    ListDataProvider provider;
    final List<QFilter> listFilters = new ArrayList<>();
    int listPage = 1;
    int[] listSelection = new int[0];
    private final IPageCache pageCache = new IPageCache() {
        public String get(String key) {
            return cache.get(key);
        }

        public void put(String key, String value) {
            cache.put(key, value);
        }

        public void remove(String key) {
            cache.remove(key);
        }
    };

    private FormView(FormShowParameter param, FormView parent, boolean list) {
        this.meta = Meta.find(param.getFormId());
        this.param = param;
        this.parent = parent;
        this.list = list;
    }

    /** Opens a form (or a list) on top of the others and runs its plug-ins' opening events. */
    public static FormView open(FormShowParameter param, FormView parent, boolean list) {
        FormView view = new FormView(param, parent, list);
        if (param.getAppId() == null && view.meta != null) {
            param.setAppId(view.meta.json.getString("app"));
        }
        if (param.getCaption() == null) {
            param.setCaption(view.meta == null ? param.getFormId() : view.meta.type.getDisplayName().toString());
        }
        Screen.FORMS.push(view);
        Screen.print("opened " + (list ? "list " : "") + param.getFormId() + " \"" + param.getCaption() + "\" "
                + param.getOpenStyle().getShowType() + (param.getCustomParams().isEmpty() ? "" : " params " + JSON.toJSONString(param.getCustomParams())));
        if (view.meta == null) {
            return view;
        }
        DynamicObject data;
        if (param.getPkId() != null && !list) {
            data = Store.resolve(param.getFormId(), param.getPkId());
            if (data == null) {
                Screen.FORMS.pop();
                throw new IllegalArgumentException("no record " + param.getPkId() + " of " + param.getFormId());
            }
        } else {
            data = Store.newObject(param.getFormId());
        }
        view.model = new FormModel(view, view.meta.type, data);
        view.buildControls();
        for (String className : view.meta.plugins(list ? "listPlugins" : "plugins")) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin p : view.plugins) {
            p.registerListener(e);
        }
        if (list) {
            view.provider = new ListDataProvider();
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(view);
            args.setListDataProvider(view.provider);
            for (AbstractFormPlugin p : view.plugins) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
            }
            view.provider = args.getListDataProvider();
        } else if (data.getDataEntityState().getFromDatabase()) {
            for (AbstractFormPlugin p : view.plugins) {
                p.afterLoadData(e);
            }
        } else {
            for (AbstractFormPlugin p : view.plugins) {
                p.afterCreateNewData(e);
            }
        }
        for (AbstractFormPlugin p : view.plugins) {
            p.beforeBindData(e);
        }
        view.updateView();
        for (AbstractFormPlugin p : view.plugins) {
            p.afterBindData(e);
        }
        if (!data.getDataEntityState().getFromDatabase()) {
            view.model.setDataChanged(false);
        }
        return view;
    }

    private void buildControls() {
        for (IDataEntityProperty p : meta.type.getAllFields().values()) {
            String type = Values.typeOf(p);
            Control c = type.endsWith("basedata") ? new BasedataEdit()
                    : p instanceof ComboProp ? (((ComboProp) p).isMulti() ? new MulComboEdit() : new ComboEdit()) : new FieldEdit();
            add(p.getName(), c);
        }
        for (IDataEntityProperty p : meta.type.getProperties()) {
            if (p instanceof EntryProp) {
                EntryGrid grid = new EntryGrid();
                add(p.getName(), grid);
            }
        }
        JSONObject specs = meta.section("controls");
        for (String key : specs.keySet()) {
            Object spec = specs.get(key);
            String type = spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : spec.toString();
            Control c;
            switch (type) {
                case "label":
                    c = new Label();
                    break;
                case "button":
                    c = new Button();
                    break;
                case "progressbar":
                    c = new ProgressBar();
                    break;
                case "markdown":
                    c = new Markdown();
                    break;
                case "filtergrid":
                    c = new FilterGrid();
                    break;
                case "toolbar":
                    Toolbar bar = new Toolbar();
                    JSONObject items = ((JSONObject) spec).getJSONObject("items");
                    for (String item : items.keySet()) {
                        bar.getItems().put(item, items.getString(item));
                    }
                    c = bar;
                    break;
                default:
                    c = new Control();
            }
            add(key, c);
        }
    }

    private void add(String key, Control c) {
        c.bind(key, this);
        controls.put(key, c);
    }

    public String getFormId() {
        return param.getFormId();
    }

    // ---- IFormView ----

    public IDataModel getModel() {
        return model;
    }

    public FormModel model() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public FormShowParameter getFormShowParameter() {
        return param;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public IFormView getParentView() {
        return parent;
    }

    /**
     * Notifications only print a line to the Screen output; the platform shows them in the client
     * instead.
     */
    public void showTipNotification(String message) {
        Screen.print("tip: " + message);
    }

    public void showErrorNotification(String message) {
        Screen.print("error: " + message);
    }

    public void showSuccessNotification(String message) {
        Screen.print("success: " + message);
    }

    /**
     * The confirm is only printed and queued on Screen.CONFIRMS with its listener, which is not
     * called here; the platform shows a dialog and calls the listener when the user answers.
     */
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Screen.print("confirm: " + message + " [" + options + "]");
        Screen.CONFIRMS.push(new Object[]{this, options, listener});
    }

    /**
     * Always opens a form view, even when given a ListShowParameter, whereas the platform shows a
     * list for list parameters.
     */
    public void showForm(FormShowParameter parameter) {
        open(parameter, this, false);
    }

    /**
     * Only fires the bind listeners of entry grids; the platform sends every control's state to
     * the client.
     */
    public void updateView() {
        for (Control c : controls.values()) {
            if (c instanceof EntryGrid) {
                updateView(c.getKey());
            }
        }
    }

    public void updateView(String key) {
        Control c = controls.get(key);
        if (c instanceof EntryGrid) {
            for (EntryGridBindDataListener l : new ArrayList<>(((EntryGrid) c).getBindListeners())) {
                l.entryGridBindData(new EntryGridBindDataEvent(c));
            }
        }
    }

    /**
     * Has an empty body here, unlike the platform, which refreshes that row in the client.
     */
    public void updateView(String key, int row) {
    }

    /**
     * Visibility and enabled flags are only recorded for show to print; no client is updated.
     */
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    public void close() {
        close(null);
    }

    /** Closes the form unless a plug-in cancels; the opener's callback gets the return data. */
    public boolean close(Object returnData) {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeClosed(e);
        }
        if (e.isCancel() || !Screen.FORMS.contains(this)) {
            return false;
        }
        Screen.FORMS.remove(this);
        Screen.print("closed " + getFormId());
        if (parent != null && param.getCloseCallBack() != null) {
            Object plugin = param.getCloseCallBack().getPlugin();
            ((AbstractFormPlugin) plugin).closedCallBack(new ClosedCallBackEvent(this, param.getCloseCallBack().getActionId(), returnData));
        }
        return true;
    }

    // ---- IListView ----

    public List<Long> getSelectedMainOrgIds() {
        return mainOrgIds;
    }

    public String getBillFormId() {
        return list ? meta.number : parent == null ? null : parent.getBillFormId();
    }

    // ---- user actions, called by the shell ----

    void firePropertyChanged(PropertyChangedArgs args) {
        for (AbstractFormPlugin p : plugins) {
            p.propertyChanged(args);
        }
    }

    void fireAfterAddRow(AfterAddRowEventArgs args) {
        for (AbstractFormPlugin p : plugins) {
            p.afterAddRow(args);
        }
    }

    public void click(String key) {
        Control c = controls.get(key);
        List<ClickListener> listeners = c instanceof Button ? ((Button) c).getClickListeners()
                : c instanceof FieldEdit ? ((FieldEdit) c).getClickListeners() : new ArrayList<>();
        for (ClickListener l : new ArrayList<>(listeners)) {
            l.click(new EventObject(c));
        }
    }

    public void clickItem(String toolbar, String item) {
        Toolbar bar = (Toolbar) controls.get(toolbar);
        String op = bar.getItems().get(item);
        BeforeItemClickEvent before = new BeforeItemClickEvent(bar, item, op);
        for (AbstractFormPlugin p : plugins) {
            p.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        if (op != null && !op.isEmpty()) {
            invokeOperation(op);
        }
        for (AbstractFormPlugin p : plugins) {
            p.itemClick(new ItemClickEvent(bar, item, op));
        }
    }

    /** Runs a form operation: beforeDoOperation, the operation, afterDoOperation. */
    public OperationResult invokeOperation(String opKey) {
        Object spec = meta.section("ops").get(opKey);
        JSONObject op = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String type = spec instanceof String ? (String) spec : op.getString("type") == null ? "donothing" : op.getString("type");
        FormOperate operate = new FormOperate(opKey, type);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = new OperationResult();
        // Only save/enable, newentry and new have an effect in this stub; any other operation type
        // fires just the plug-in events and leaves the data as it is, unlike the platform, which
        // carries the operation out.
        switch (type) {
            case "save":
            case "enable":
                if (list) {
                    List<Object> ids = new ArrayList<>();
                    DynamicObjectCollection page = listPage();
                    for (int row : listSelection) {
                        ids.add(page.get(row).getPkValue());
                    }
                    result = OperationServiceHelper.executeOperate(opKey, meta.number, ids.toArray());
                } else {
                    try {
                        result = Operations.run(meta.number, opKey, new DynamicObject[]{model.getDataEntity()});
                    } catch (RuntimeException ex) { // a plug-in fault fails the operation (its saves are undone)
                        result.setSuccess(false);
                        result.getMessages().add(ex.getMessage() == null ? ex.toString() : ex.getMessage());
                    }
                    if (result.isSuccess()) {
                        model.setDataChanged(false);
                    }
                }
                Screen.print("operation " + opKey + (result.isSuccess() ? " succeeded" : " failed: " + String.join("; ", result.getMessages())));
                break;
            case "newentry":
                model.createNewEntryRow(op.getString("entry") == null ? "entryentity" : op.getString("entry"));
                break;
            case "new":
                FormShowParameter edit = new FormShowParameter();
                edit.setFormId(op.getString("form") == null ? meta.number : op.getString("form"));
                if (mainOrgIds.size() == 1) {
                    edit.setCustomParam("SELECT_ORG_ID", String.valueOf(mainOrgIds.get(0)));
                }
                showForm(edit);
                break;
            default:
                break;
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, opKey, result);
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** Opens the picker of a base data field: plug-ins add their filters, then the records they let through are printed. */
    public void f7(String key, int row) {
        // No picker window opens and nothing is selected; the records that pass the plug-ins'
        // filters are only printed.
        BasedataEdit edit = (BasedataEdit) controls.get(key);
        IDataEntityProperty prop = meta.type.findProperty(key);
        String base = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId()
                : ((MulBasedataProp) prop).getBaseEntityId();
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId(base);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, lsp, row);
        for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        List<QFilter> filters = new ArrayList<>(lsp.getListFilterParameter().getQFilters());
        if (lsp.getListFilterParameter().getFilter() != null) {
            filters.add(lsp.getListFilterParameter().getFilter());
        }
        filters.addAll(e.getCustomQFilters());
        Screen.print("picker " + base + " filters " + filters);
        for (DynamicObject rec : Store.load(base, filters.toArray(new QFilter[0]))) {
            Screen.print("  " + Values.format(rec));
        }
    }

    public void clickRow(String entry, int row) {
        model.setEntryCurrentRowIndex(entry, row);
        EntryGrid grid = (EntryGrid) controls.get(entry);
        for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
            l.entryRowClick(new RowClickEvent(grid, row));
        }
    }

    public void search(String field, String value) {
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, field, value);
        for (AbstractFormPlugin p : plugins) {
            ((AbstractListPlugin) p).filterContainerSearchClick(args);
        }
        listFilters.clear();
        if (value != null && !value.isEmpty()) {
            listFilters.add(new QFilter(field, "=", value));
        }
        listPage = 1;
    }

    int pageSize() {
        return meta.json.getIntValue("pageSize") > 0 ? meta.json.getIntValue("pageSize") : 20;
    }

    DynamicObjectCollection listPage() {
        provider.setQuery(meta.number, listFilters);
        return provider.getData((listPage - 1) * pageSize(), pageSize());
    }

    // ---- printing ----

    /** Prints what the form shows: fields, entries with their rows, and control states. */
    public void show(String only) {
        Screen.print((list ? "list " : "form ") + getFormId() + " \"" + param.getCaption() + "\"" + (model != null && model.getDataChanged() && !list ? " (changed)" : ""));
        if (model == null) {
            return;
        }
        if (list) {
            DynamicObjectCollection page = listPage();
            Screen.print("  page " + listPage + ", " + page.size() + " rows");
            for (int i = 0; i < page.size(); i++) {
                Screen.print("  [" + i + "] " + rowText(page.get(i), -1, null));
            }
            return;
        }
        for (IDataEntityProperty p : meta.type.getProperties()) {
            String key = p.getName();
            if (only != null && !only.equals(key) || "id".equals(key)) {
                continue;
            }
            if (p instanceof EntryProp) {
                EntryGrid grid = (EntryGrid) controls.get(key);
                DynamicObjectCollection rows = model.getEntryEntity(key);
                Screen.print("  " + key + ": " + rows.size() + " rows" + state(key)
                        + (grid.getSelectRows().length > 0 ? ", selected " + Arrays.toString(grid.getSelectRows()) : ""));
                for (int i = 0; i < rows.size(); i++) {
                    Screen.print("    [" + i + "] " + rowText(rows.get(i), i, grid));
                }
            } else {
                Screen.print("  " + key + " = " + Values.format(model.getValue(key)) + state(key) + items(key));
            }
        }
        for (Map.Entry<String, Control> c : controls.entrySet()) {
            String key = c.getKey();
            if (only != null && !only.equals(key) || meta.type.findProperty(key) != null) {
                continue;
            }
            Control control = c.getValue();
            String text = control instanceof Label ? " text \"" + ((Label) control).getText() + "\""
                    : control instanceof Markdown ? " text \"" + ((Markdown) control).getText() + "\""
                    : control instanceof ProgressBar ? " " + ((ProgressBar) control).getPercent() + "%" + (((ProgressBar) control).isRunning() ? " running" : "")
                    : control instanceof FilterGrid ? " entity " + ((FilterGrid) control).getEntityNumber() + " columns " + columns((FilterGrid) control)
                    + " condition " + JSON.toJSONString(((FilterGrid) control).getFilterGridState().getFilterCondition()) : "";
            Screen.print("  [" + key + "]" + text + state(key));
        }
    }

    private static String columns(FilterGrid grid) {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> col : grid.getFilterColumns()) {
            names.add(col.get("fieldName"));
        }
        return names.toString();
    }

    private String state(String key) {
        return (Boolean.FALSE.equals(visible.get(key)) ? " hidden" : Boolean.TRUE.equals(visible.get(key)) ? " visible" : "")
                + (Boolean.FALSE.equals(enabled.get(key)) ? " disabled" : Boolean.TRUE.equals(enabled.get(key)) ? " enabled" : "");
    }

    private String items(String key) {
        Control c = controls.get(key);
        if (!(c instanceof ComboEdit) || ((ComboEdit) c).getComboItems().isEmpty()) {
            return "";
        }
        List<String> items = new ArrayList<>();
        for (ComboItem item : ((ComboEdit) c).getComboItems()) {
            items.add(item.getValue() + "=" + item.getCaption());
        }
        return " items " + items;
    }

    private String rowText(DynamicObject row, int index, EntryGrid grid) {
        StringBuilder sb = new StringBuilder();
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object v = row.get(p.getName());
            String text = Values.format(v);
            if (v == null || "".equals(v) || v instanceof Number && "0".equals(text) || Boolean.FALSE.equals(v) || "[]".equals(text)
                    || (index >= 0 && ("id".equals(p.getName()) || "seq".equals(p.getName())))) {
                continue;
            }
            sb.append(p.getName()).append('=').append(text).append(' ');
        }
        if (index >= 0) {
            for (Map.Entry<String, Boolean> e : enabled.entrySet()) {
                if (e.getKey().endsWith("#" + index)) {
                    sb.append(e.getKey(), 0, e.getKey().indexOf('#')).append(e.getValue() ? " enabled " : " disabled ");
                }
            }
            JSONObject specs = meta.section("controls");
            for (String col : specs.keySet()) {
                if (specs.get(col) instanceof JSONObject && grid.getKey().equals(specs.getJSONObject(col).getString("entry"))) {
                    int pageRow = index - (grid.getEntryState().getCurrentPageIndex() - 1) * grid.getPageRow();
                    for (Object item : specs.getJSONObject(col).getJSONArray("items")) {
                        if (pageRow >= 0 && pageRow < grid.getPageRow() && !grid.isOperateItemHidden(col, pageRow, item.toString())) {
                            sb.append(col).append(':').append(item).append(' ');
                        }
                    }
                }
            }
        }
        return sb.toString().trim();
    }
}
