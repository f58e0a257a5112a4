/*
 * Rejects enabling profit-center mappings when two or more entities in the same batch point to the
 * same bill object number. Every entity in such a group gets the error, not just the extra ones.
 */
package kd.macc.pca.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * [PCA单据对象相同的利润中心单据转换映射同时启用时的校验]
 */
public class ProfitMappingEnableValidator
        extends AbstractValidator {
    public void validate() {
        // Groups entities by bill number; for example, entities with numbers A, A and B give
        // A→[e1, e2] and B→[e3].
        final Map<String, List<ExtendedDataEntity>> entityNumber = new HashMap<String, List<ExtendedDataEntity>>(this.dataEntities.length);
        for (final ExtendedDataEntity entity : this.dataEntities) {
            final String number = entity.getDataEntity().getDynamicObject("bill").getString("number");
            entityNumber.computeIfAbsent(number, k -> new ArrayList<ExtendedDataEntity>()).add(entity);
        }
        for (final List<ExtendedDataEntity> entities : entityNumber.values()) {
            // In that example, both e1 and e2 receive the message and e3 passes. Duplicates are
            // only compared within this batch.
            if (entities.size() > 1) {
                entities.forEach(entity -> this.addErrorMessage(entity, ResManager.loadKDString("不能同时启用多条“单据对象”相同的数据。",
                        "ProfitMappingEnableValidator_1", "macc-pca-mservice-api", new Object[0])));
            }
        }
    }
}
