/*
 * Before the save transaction commits, this code copies each bill's header profit center onto
 * every row of its "entryentity" collection. onPreparePropertys makes sure both profit-center
 * fields are loaded, because beginOperationTransaction then reads the header field and writes the
 * row field.
 */
package kd.macc.pca.opplugin.price;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class PcaPriceApplySavePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Without these keys the fields might not be loaded on the entities handed to
        // beginOperationTransaction.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("headprofitcenter");
        fieldKeys.add("profitcenter");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // A null batch returns early and no rows are touched.
        if(CommonUtils.isNull(dataEntities)){
            return;
        }

        this.synHeaderCommonInfo(dataEntities);
    }

    private void synHeaderCommonInfo(DynamicObject[] dataEntities) {
        // 取第一个单据
        DynamicObject dataEntity = dataEntities[0];
        // Only the first bill is checked here; if it or its entity type is null, no bill in the
        // batch is synced.
        if(CommonUtils.isNull(dataEntity) || CommonUtils.isNull(dataEntity.getDataEntityType())){
            return;
        }

        for (DynamicObject bill : dataEntities){
            // 获取单头数据
            DynamicObject headProfitCenter = bill.getDynamicObject("headprofitcenter");
            Long profitCenterId = headProfitCenter.getLong("id");

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject rowData : entrys){
                // The row's existing profit center is overwritten, so after saving, every row
                // carries the header's id.
                rowData.set("profitcenter",profitCenterId);
            }
        }
    }
}
