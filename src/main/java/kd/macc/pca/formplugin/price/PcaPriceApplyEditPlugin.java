/*
 * Edit form for new price applications. New bills start with no org and no entry rows. The header
 * profit center stays editable until the bill has been saved or is opened from the database.
 */
package kd.macc.pca.formplugin.price;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;

/**
 * 利润中心结算价目表-新增申请单（单据）编辑页面插件
 *
 */
public class PcaPriceApplyEditPlugin extends PcaPriceTempEditPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = getModel().getDataEntity();
        boolean isFromDB = dataEntity.getDataEntityState().getFromDatabase();
        // Only records loaded from the database are locked; unsaved new bills stay editable.
        if (isFromDB) {
            this.getView().setEnable(false, "headprofitcenter");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Clears the org so that it is set again through the header profit center, which drives
        // org selection in the parent plugin.
        getModel().setValue("org",null);
        getModel().deleteEntryData("entryentity");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (operateKey) {
            case "save":
                // After a successful save the field is locked, matching the state of a bill
                // reopened from the database.
                if (operationResult != null && operationResult.isSuccess()) {
                    this.getView().setEnable(false, "headprofitcenter");
                }
                break;
            default:
                break;
        }
    }
}
