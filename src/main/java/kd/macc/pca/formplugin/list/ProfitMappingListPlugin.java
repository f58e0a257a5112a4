/*
 * Replaces the list's data provider so that each page of rows is rewritten in place before it is
 * shown. For each row that references a bill, the bill's number selects that entity's metadata.
 * The two profit-center key fields are then swapped for the value that FormUtils.getEntityKey maps
 * them to. Rows without a bill, and keys that map to nothing, keep their stored values.
 */
package kd.macc.pca.formplugin.list;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.macc.pca.common.utils.FormUtils;

public class ProfitMappingListPlugin extends AbstractListPlugin {

    /**
     * Both keys on a row are resolved against the same bill entity's metadata.
     */
    private static final String[] needTransfieldKeys={"profitcenterkey","cpprofitcenterkey"};

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // super.getData loads the page as usual, and dealRows then edits and returns that
                // same collection.
                return dealRows(super.getData(start, limit));
            }
        });
    }

    /**
     * 处理列表单据行
     * @param rows 待处理行
     * @return DynamicObjectCollection
     */
    private DynamicObjectCollection dealRows(DynamicObjectCollection rows){
        for(DynamicObject row:rows){
            DynamicObject bill=row.getDynamicObject("bill");
            if(null==bill) {
                continue;
            }
            // The bill's number is used as the entity key for the metadata lookup.
            String entity=bill.getString("number");
            MainEntityType dt=EntityMetadataCache.getDataEntityType(entity);

            this.transField(row,dt);

        }
        return rows;
    }

    /**
     * 处理行中指定字段的显示
     * @param row DynamicObject 待处理行
     * @param dt MainEntityType 实体元数据
     */
    private void transField(DynamicObject row, MainEntityType dt){
        for(String fieldKey:needTransfieldKeys){
            String value=row.getString(fieldKey);
            Map<String,String> transResult= FormUtils.getEntityKey(dt,value);
            // Only the first value in the map is used; an empty map leaves the raw key visible.
            if(!transResult.isEmpty()){
                row.set(fieldKey,transResult.values().iterator().next());
            }

        }
    }

}
