/*
 * Builds localized user messages from resource strings in the macc-pca-mservice-api project. Two
 * of them fill placeholders with String.format: one takes a field name, the other a message and
 * its data.
 */
package kd.macc.pca.common.lang;

import kd.bos.dataentity.resource.ResManager;

public class FormLang {

    public static String noMatchSelectField() {
        return ResManager.loadKDString("选定的字段类型不符合要求。", "SelectFieldNotMatch", "macc-pca-mservice-api");
    }

    public static String plsSelectField(String localeValue) {
        return String.format(ResManager.loadKDString("请选择%s", "plsSelectField", "macc-pca-mservice-api"), localeValue);
    }

    public static String getMsgReturnDataFail(String message, Object data) {
        return String.format(ResManager.loadKDString("返回的数据解析失败：%1$s 参数：%2$s", "parseDataError", "macc-pca-mservice-api"), message, data);
    }
}
