/*
 * Configures a FilterGrid for an entity and moves its condition to and from JSON text.
 * setFilterControlType builds filter columns from the entity's own fields, prunes them using a map
 * of the entry property names of each referenced base data entity, then binds the columns to the
 * grid. setFilterControlValue loads a condition from JSON, and getFilterTextByControl writes the
 * grid's current condition back as JSON, so the two round-trip stored filter text.
 */
package kd.macc.pca.common.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.FilterGrid;

public class FilterGridUtils {

    /**
     * 设置过滤控件类型
     */
    public static void setFilterControlType(FilterGrid filterGrid, String entityNumber) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        GetFilterFieldsParameter para = new GetFilterFieldsParameter(mainEntityType);
        // Restricting to main-entity fields keeps entry fields out of the column list.
        para.setOnlyMainEntityField(true);
        // 不构造特殊字段（仓库.名称等）
        para.setbCompatibleProductMode(false);
        // 不构造分录和基础资料多级字段
        para.setNeedAliasEmptyFieldProp(false);
        List<Map<String, Object>> createFilterColumns = EntityTypeUtil.createFilterColumns(para);
        // Pruning runs on the column list before it is handed to the grid, so removed columns
        // never appear.
        removeIllegalField(mainEntityType, createFilterColumns);

        filterGrid.setEntityNumber(mainEntityType.getName());
        filterGrid.setFilterColumns(createFilterColumns);
    }

    /**
     * 移除不合法的字段
     * <ul>
     * <li>3级及以上的字段</li>
     * <li>二级的基础资料分录字段</li>
     * </ul>
     */
    private static void removeIllegalField(MainEntityType mainEntityType, List<Map<String, Object>> createFilterColumns) {
        Map<String, Set<String>> removeProps = getEntityBaseDataEntryField(mainEntityType);
        Iterator<Map<String, Object>> iterator = createFilterColumns.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> map = iterator.next();

            String entityId = (String) map.get("entityId");
            // Columns without an entityId are kept untouched, skipping both depth checks.
            if (entityId == null) {
                continue;
            }
            String fieldName = (String) map.get("fieldName");
            // Example: "customer.name" splits into two segments and reaches the entry check, while
            // "customer.group.name" has three and is removed.
            String[] split = fieldName.split("\\.");
            // 过滤超过2级的数据
            if (split.length >= 3) {
                iterator.remove();
                continue;
            }
            // 基础资料里面的行过滤掉
            if (split.length > 1) {
                // The lookup uses the column's entityId, matched against the base data entity ids
                // collected in getEntityBaseDataEntryField. A column like "x.y" is dropped when y
                // is a property of an entry of that base data entity.
                Set<String> removePropSet = removeProps.get(entityId);
                if (removePropSet != null && removePropSet.contains(split[1])) {
                    iterator.remove();
                }
            }
        }

    }

    /**
     * 获取二级的基础资料分录的名称集合
     *
     * @return {@code Map<String, Set<String>>}
     */
    private static Map<String, Set<String>> getEntityBaseDataEntryField(MainEntityType mainEntityType) {
        Map<String, Set<String>> removeProps = new HashMap<>();
        for (IDataEntityProperty fieldProp : mainEntityType.getAllFields().values()) {
            // Only base data fields declared directly on the main entity are considered, not those
            // inside its entries.
            if (fieldProp instanceof BasedataProp && fieldProp.getParent() == mainEntityType) {
                String baseEntityId = ((BasedataProp) fieldProp).getBaseEntityId();
                // Each base entity is loaded once even when several fields reference it; null ids
                // are skipped.
                if (removeProps.containsKey(baseEntityId) || baseEntityId == null) {
                    continue;
                }
                Set<String> removeEntity = new HashSet<>(16);
                // The loaded type is cast to BasedataEntityType, so the referenced id must name a
                // base data entity.
                BasedataEntityType baseDataEntity = (BasedataEntityType) EntityMetadataCache.getDataEntityType(baseEntityId);
                for (EntityType entityType : baseDataEntity.getAllEntities().values()) {
                    if (entityType instanceof EntryType) {
                        Collection<IDataEntityProperty> values =
                                ((EntryType) entityType).getProperties();
                        for (IDataEntityProperty entryProp : values) {
                            removeEntity.add(entryProp.getName());
                        }
                    }
                }
                // A base entity without entries still gets an empty set, which removes nothing.
                removeProps.put(baseEntityId, removeEntity);
            }
        }
        return removeProps;
    }

    /**
     * 设置过滤控件和过滤条件
     */
    public static void setFilterControlValue(FilterGrid filterGrid, String filterText) {
        FilterCondition filterCondition = null;
        // Non-empty text must be the JSON of a FilterCondition; empty or null text gives a blank
        // condition, so the grid is always given a non-null value.
        if (StringUtils.isNotEmpty(filterText)) {
            filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterText, FilterCondition.class);
        } else {
            filterCondition = new FilterCondition();
        }
        filterGrid.SetValue(filterCondition);
    }


    /**
     * 获取过滤条件
     */
    public static String getFilterTextByControl(FilterGrid filterGrid) {

        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();

        // Reads the condition from the grid's current state, in the JSON form that
        // setFilterControlValue accepts.
        return SerializationUtils.toJsonString(filterGridState.getFilterCondition());
    }

}
