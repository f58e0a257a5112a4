/*
 * Checks each bill's entry rows and flags the bill when a row's settlement source includes the
 * custom-plugin option but no custom plugin is set.
 */
package kd.macc.pca.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.pca.common.consts.ProfitRuleConsts;

public class ProfitPriceRuleValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObjectCollection itemColl = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
			// A bill with a null or empty entry collection passes without any message.
			if(itemColl != null && itemColl.size() > 0) {
				for(int i = 0 ; i < itemColl.size() ; i++) {
					DynamicObject object = itemColl.get(i);
					String settleSrc = object.getString("settlesource");
					String customPlugin = object.getString("customplugin");
					// "contains" is used rather than equality, so a source value that holds the
					// custom marker among other values still needs a plugin. The message is added
					// once per offending row, so a bill with two such rows gets two messages.
					if(StringUtils.isNotBlank(settleSrc) && settleSrc.contains(ProfitRuleConsts.PRICE_PLUGIN_CUSTOM) && StringUtils.isBlank(customPlugin)) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("结算价来源为“自定义插件”，请配置自定义取价来源。", "ProfitPriceRuleValidator_1", "macc-pca-mservice-api", new Object[0]));
					}
				}
			}
		}
	}
}
