/*
 * Helps form plugins wire controls and resolve field captions. The listener helpers look up
 * controls by key on an AbstractFormPlugin and attach F7-select or click listeners, skipping keys
 * that match nothing usable. getEntityKeyWithLang turns dotted field keys into dotted display
 * names in a given language, resolving each segment on the main entity first and then on the base
 * data entity of the previous segment; getEntityKey does the same in the current request language.
 */
package kd.macc.pca.common.utils;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 表单工具类
 */
public class FormUtils {

    /**
     * 控件添加F7过滤的事件
     */
    public static void addF7Listener(BeforeF7SelectListener listener, AbstractFormPlugin form, String... f7Name) {

        BasedataEdit f7 = null;
        for (int i = 0, len = f7Name.length; i < len; i++) {
            // Each key must name a BasedataEdit control or nothing; a missing control is skipped,
            // while a control of another type fails the cast.
            f7 = (BasedataEdit) form.getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(listener);
            }
        }
    }

    /**
     * 控件添加F7过滤的事件
     */
    public static void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        // The single listener argument must also be the form plugin, since controls are looked up
        // through it; otherwise a localized KDBizException naming the plugin class is thrown.
        if (!(form instanceof AbstractFormPlugin)) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "%s插件不是kd.bos.form.plugin.AbstractFormPlugin子类，不能使用FormUtils.addF7Listener",
                    "FormUtils_0", "scmc-im-common", new Object[0]), form.getClass().getSimpleName()));
        }
        addF7Listener(form, (AbstractFormPlugin) form, f7Name);
    }

    /**
     * 设置F7过滤条件
     */
    public static void setF7Filter(BeforeF7SelectEvent e, QFilter filter) {
        // Assumes the F7 opens a list, and sets the given filter as that list's filter parameter.
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        param.getListFilterParameter().setFilter(filter);
    }


    /**
     * 获取触发控件事件的控件key
     */
    public static String getControlEventKey(EventObject e) {
        // The event source must be a Control; its key identifies which control fired.
        Control control = (Control) e.getSource();
        return control.getKey();
    }

    /**
     * 添加实现了kd.bos.form.control.events.ISuportClick的控件
     */
    public static void addClickListener(ClickListener form, String... f7Name) {
        if (!(form instanceof AbstractFormPlugin)) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "%s插件不是kd.bos.form.plugin.AbstractFormPlugin子类，不能使用FormUtils.addClickListener",
                    "FormUtils_1", "scmc-im-common", new Object[0]), form.getClass().getSimpleName()));
        }
        AbstractFormPlugin localForm = (AbstractFormPlugin) form;
        // 控件添加事件监听
        Control c = null;
        for (int i = 0, len = f7Name.length; i < len; i++) {
            c = localForm.getControl(f7Name[i]);
            // Controls that are missing or do not support clicks are skipped without error.
            if (c instanceof ISuportClick) {
                ((ISuportClick) c).addClickListener(form);
            }
        }
    }

    public static Map<String, String> getEntityKeyWithLang(String langName, MainEntityType dt, String... fieldKeys) {
        Map<String, String> maps = new HashMap<>(fieldKeys.length);
        for (String fieldKey : fieldKeys) {
            String[] splitKey = fieldKey.split("\\.");
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < splitKey.length; i++) {
                String curSplitKey = splitKey[i];
                String name = curSplitKey;
                if (builder.length() != 0) {
                    builder.append(".");
                }
                IDataEntityProperty property = dt.findProperty(curSplitKey);
                // A segment not found on the main entity is looked up on the base data entity
                // referenced by the previous segment, but only when that segment is a main-entity
                // BasedataProp. Example: for "customer.name", where name is not a main-entity
                // property, the result is customer's caption, a dot, then name's caption from the
                // base entity.
                if (property == null && i > 0) {
                    IDataEntityProperty preProperty = dt.findProperty(splitKey[i - 1]);
                    if (preProperty instanceof BasedataProp) {
                        BasedataProp prop = (BasedataProp) preProperty;
                        MainEntityType baseDt = EntityMetadataCache.getDataEntityType(prop.getBaseEntityId());
                        IDataEntityProperty baseProperty = baseDt.findProperty(curSplitKey);
                        if (baseProperty != null) {
                            name = baseProperty.getDisplayName().get(langName);
                        }
                    }
                } else if (property != null) {
                    name = property.getDisplayName().get(langName);
                }
                // Unresolved segments keep their raw key text, so they still appear in the path.
                builder.append(name);
            }
            // Duplicate field keys overwrite the same entry.
            maps.put(fieldKey, builder.toString());
        }
        return maps;
    }

    public static Map<String, String> getEntityKey(MainEntityType dt, String... fieldKeys) {
        // 获取当前语言
        String langName = RequestContext.get().getLang().name();
        return getEntityKeyWithLang(langName, dt, fieldKeys);
    }
}
