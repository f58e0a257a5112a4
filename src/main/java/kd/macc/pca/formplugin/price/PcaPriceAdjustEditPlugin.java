/*
 * Pre-fills a new adjustment bill's header profit center from the price list that the caller named
 * in custom params, then locks that field. BILLFORMID names the form to load, and
 * ADJUST_PRIMARY_KEY holds the record ids.
 */
package kd.macc.pca.formplugin.price;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 利润中心结算价目表-调整单（单据）编辑页面插件
 *
 */
public class PcaPriceAdjustEditPlugin extends PcaPriceTempEditPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String priceListFormID = (String) formShowParameter.getCustomParam("BILLFORMID");
        JSONArray primaryKeyJson =  (JSONArray)formShowParameter.getCustomParam("ADJUST_PRIMARY_KEY");
        // Only the first primary key is used to pick the source price list.
        Object[] primaryKeyValues = primaryKeyJson.stream().toArray();

        DynamicObject data = BusinessDataServiceHelper.loadSingle(priceListFormID, "headprofitcenter",new QFilter("id","=",primaryKeyValues[0]).toArray());

        // If no price list record is found, the header profit center stays empty.
        if(data != null){
            DynamicObject profitCenter = data.getDynamicObject("headprofitcenter");
            DynamicObject adjustBill =  this.getModel().getDataEntity(true);
            adjustBill.set("headprofitcenter",profitCenter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setEnable(false, "headprofitcenter");
        // Marks the model unchanged, so values filled in while the bill was being created are not
        // reported as pending edits.
        getModel().setDataChanged(false);
    }
}
