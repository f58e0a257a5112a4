/*
 * Runs the enable operation on profit center mappings: it loads the bill field, adds
 * ProfitMappingEnableValidator, and in the transaction step sets every enabled pca_profitmapping
 * record for the same bills to disabled.
 */
package kd.macc.pca.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.pca.opplugin.validator.ProfitMappingEnableValidator;

/**
 * 利润中心映射关系 - 启用，同一单据已启用的映射先置为不启用
 * 
 */
public class ProfitMappingEnablePlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// beginOperationTransaction reads bill, so it must be loaded with the entities.
		e.getFieldKeys().add("bill");
	}
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ProfitMappingEnableValidator());
	}
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// A set keeps each bill number once, so several mappings on one bill give one query value.
		Set<String> entityNumber = new HashSet<>(e.getDataEntities().length);
		for (DynamicObject dataEntity : e.getDataEntities()) {
			entityNumber.add(dataEntity.getDynamicObject("bill").getString("number"));
		}
		QFilter[] filters = {new QFilter("bill", "in" , entityNumber),new QFilter("enable", "=" , "1")};
		DynamicObject[] data = BusinessDataServiceHelper.load("pca_profitmapping", "id, enable", filters);
		// With no enabled mapping on those bills nothing is saved.
		if (data != null && data.length > 0) {
			for (DynamicObject dynamicObject : data) {
				dynamicObject.set("enable","0");
			}
			SaveServiceHelper.save(data);
		}
	}
}
