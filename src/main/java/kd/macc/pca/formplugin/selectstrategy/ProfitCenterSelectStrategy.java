/*
 * Decides which fields a column-selection tree may offer. filterPro accepts a property only when
 * it is a profit-center property whose name is not in the exclusion set, and filterEntryPro
 * accepts every entry. Callers fill the exclusion set through addExcludeFields before handing the
 * strategy on.
 */
package kd.macc.pca.formplugin.selectstrategy;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.ext.bd.entity.property.ProfitCenterProp;
import kd.macc.cad.business.strategy.SimpleStrategy;

/**
 * @description <pre>
 *     字段选择策略：只保留盈利中心字段，并排除指定的字段
 * </pre>
 **/
public class ProfitCenterSelectStrategy extends SimpleStrategy {

    private Set<String> excludeFields = new HashSet<>();

    @Override
    public boolean filterPro(IDataEntityProperty pro) {

        return pro instanceof ProfitCenterProp && !excludeFields.contains(pro.getName());
    }

    public void addExcludeFields(Set<String> fieldName) {
        this.excludeFields.addAll(fieldName);
    }

    @Override
    public boolean filterEntryPro(EntryType pro) {
        return true;
    }
}
