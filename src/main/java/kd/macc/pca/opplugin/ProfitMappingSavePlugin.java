package kd.macc.pca.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 利润中心映射关系
 */
public class ProfitMappingSavePlugin extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		//保存前将同一单据已启用的映射设置为不启用
		DynamicObject[] dataEntities = e.getDataEntities();
		Set<String> billObj = new HashSet<>(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			// Every saved mapping must have a bill. Bills that repeat are queried once. A mapping
			// saved disabled leaves the enabled one of its bill as it is.
			if ("1".equals(dataEntity.getString("enable"))) {
				billObj.add(dataEntity.getDynamicObject("bill").getString("number"));
			}
		}
		QFilter[] filter = {new QFilter("bill", "in", billObj), new QFilter("enable", "=", "1")};
		DynamicObject[] data = BusinessDataServiceHelper.load("pca_profitmapping", "id, enable", filter);
		if (data != null && data.length > 0) {
			for (DynamicObject dynamicObject : data) {
				dynamicObject.set("enable", "0");
			}
			// This is saved inside the save transaction, so the change is undone if the save
			// fails.
			SaveServiceHelper.save(data);
		}
	}
}
