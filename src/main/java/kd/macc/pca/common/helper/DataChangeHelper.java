package kd.macc.pca.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 *   控制数据模型更新完成后是否要执行数据变更事件处理器beyondDataChanged的方法，以便防止重复执行标记单据列表数据及手工单据数据修改后事件执行操作
 *   防止重复调用beyondDataChanged事件方法执行数据变更后的更新，导致数据刷过去刷回来的问题
 *
 */
public class DataChangeHelper {

    // 表示当前是否触发修改事件的控制变量，确定是否要执行beyondDataChanged方法
    public static final ThreadLocal<Boolean> triggerChangeEventLocal = new ThreadLocal<>();

    /**
     * 如果采用model.setValue方法为字段赋值，同后续想采用model.beginUpdate，firePropertyChanged方法
     * 来主动触发更新相关事件则可利用该方法封装setValue操作
     *
     * @param model 数据模型
     * @param key 更新的字段key
     * @param value 赋的新值 （主要针对基础资料类型，如果value是基础资料对象，则获取对象的pkValue后赋值）
     * @param isTriggerChangeEvent beyondDataChanged事件方法中代码进行setValue后是否需要执行后面的代码，增加该参数是为了统一一个方法入口
     */
    public static void setValue(IDataModel model, String key, Object value, boolean isTriggerChangeEvent){
        // The flag is set before setValue so that change handlers running inside that call can
        // read it. It is cleared right after, so it does not stay on the thread once this call
        // returns, even when setValue throws.
        triggerChangeEventLocal.set(isTriggerChangeEvent);
        try {
            // A base data object is written by its primary key, not as the object itself.
            model.setValue(key, value instanceof DynamicObject ? ((DynamicObject)value).getPkValue() : value);
        } finally {
            triggerChangeEventLocal.remove();
        }
    }

    /**
     *  如果采用model.setValue方法为字段赋值，同后续想采用model.beginUpdate，firePropertyChanged方法
     * 来主动触发更新相关事件则可利用该方法封装setValue操作
     *
     * @param model 数据模型
     * @param key 更新的字段key
     * @param value 赋的新值 （主要针对基础资料类型，如果value是基础资料对象，则获取对象的pkValue后赋值）
     * @param rowIndex 行号
     * @param isTriggerChangeEvent beyondDataChanged事件方法中代码进行setValue后是否需要执行后面的代码，增加该参数是为了统一一个方法入口
     */
    public static void setValue(IDataModel model, String key, Object value, int rowIndex, boolean isTriggerChangeEvent){
        // This follows the same order as the single-value overload: set the flag, write the row
        // value, then remove the flag.
        triggerChangeEventLocal.set(isTriggerChangeEvent);
        try {
            if (value == null) {
                model.setValue(key, null, rowIndex);
            } else {
                model.setValue(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value, rowIndex);
            }
        } finally {
            triggerChangeEventLocal.remove();
        }
    }

}
